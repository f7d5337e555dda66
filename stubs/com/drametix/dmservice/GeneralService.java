// Stand-in for the device's general settings service (com.drametix.dmservice, action
// com.drametix.dmservice.action.general). It keeps the language it is set to, sets the input
// method in Android's secure settings, and answers serial and build numbers from Build.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

public class GeneralService extends Service {
    /** The last language set, e.g. "ja-JP". */
    public String language;

    private static Bundle result(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        return bundle;
    }

    private final IGeneralCtrlAidl.Stub mBinder= new IGeneralCtrlAidl.Stub() {
        @Override
        public Bundle setLanguage(String language) {
            GeneralService.this.language= language;
            return result(0, "");
        }

        /** data is "package/class" of an input method. */
        @Override
        public Bundle setImeCurrentKeyboard(String data) {
            if (data == null || !data.contains("/")) {
                return result(1, "no input method: " + data);
            }
            Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, data);
            return result(0, "");
        }

        @Override
        public Bundle getDeviceSerialNumber() {
            Bundle bundle= result(0, "");
            bundle.putString("SerialNumber", Build.getSerial());
            return bundle;
        }

        @Override
        public Bundle getDeviceBuildNumber() {
            Bundle bundle= result(0, "");
            bundle.putString("BuildNumber", Build.DISPLAY);
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
