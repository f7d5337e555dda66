// Stand-in for the device's logger service (com.drametix.logger/.LoggerAPIAIDLService). It keeps
// whether it is logging and the settings last imported; the settings live in
// <folder>/LoggerSetting.txt for import and export.
package com.drametix.logger;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LoggerAPIAIDLService extends Service {
    private static final String CONFIG_FILE= "LoggerSetting.txt";
    public volatile boolean logging;
    /** The settings last imported (empty at first and after a reset). */
    public volatile byte[] settings= new byte[0];

    private static Bundle result(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        return bundle;
    }

    private final ILoggerAPI.Stub mBinder= new ILoggerAPI.Stub() {
        @Override
        public Bundle importSettings(String folder) {
            try {
                settings= Files.readAllBytes(new File(folder, CONFIG_FILE).toPath());
                return result(0, "");
            } catch (IOException e) {
                return result(1, "cannot read " + CONFIG_FILE + " in " + folder);
            }
        }

        @Override
        public Bundle exportSettings(String folder) {
            try {
                Files.write(new File(folder, CONFIG_FILE).toPath(), settings);
                return result(0, "");
            } catch (IOException e) {
                return result(1, "cannot write " + CONFIG_FILE + " in " + folder);
            }
        }

        @Override
        public Bundle resetSettings() {
            settings= new byte[0];
            return result(0, "");
        }

        @Override
        public Bundle startLogging() {
            logging= true;
            return result(0, "");
        }

        @Override
        public Bundle stopLogging() {
            logging= false;
            return result(0, "");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
