// Stand-in for the device's scanner settings service (com.drametix.dmservice, action
// com.drametix.dmservice.action.scanner). It keeps the settings last imported and exports them:
// a folder holds them in ScannerSettings.txt, the EA series calls take the file itself.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ScannerService extends Service {
    public static final String SETTINGS_FILE= "ScannerSettings.txt";
    /** The settings last imported (empty at first). */
    public volatile byte[] settings= new byte[0];

    private static Bundle result(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        return bundle;
    }

    private Bundle importFrom(File file) {
        try {
            settings= Files.readAllBytes(file.toPath());
            return result(0, "");
        } catch (IOException e) {
            return result(1, "cannot read " + file);
        }
    }

    private Bundle exportTo(File file) {
        try {
            Files.write(file.toPath(), settings);
            return result(0, "");
        } catch (IOException e) {
            return result(1, "cannot write " + file);
        }
    }

    private final IScannerCtrlAidl.Stub mBinder= new IScannerCtrlAidl.Stub() {
        @Override
        public Bundle importSettings(String folderPath) {
            return importFrom(new File(folderPath, SETTINGS_FILE));
        }

        @Override
        public Bundle exportSettings(String folderPath) {
            return exportTo(new File(folderPath, SETTINGS_FILE));
        }

        @Override
        public Bundle importEaSeriesSettings(String filePath) {
            return importFrom(new File(filePath));
        }

        @Override
        public Bundle exportEaSeriesSettings(String filePath) {
            return exportTo(new File(filePath));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
