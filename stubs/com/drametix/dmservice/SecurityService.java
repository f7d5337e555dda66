// Stand-in for the device's security service (com.drametix.dmservice, action
// com.drametix.dmservice.action.security). It sets ADB in Android's global settings.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

public class SecurityService extends Service {
    private final ISecurityCtrlAidl.Stub mBinder= new ISecurityCtrlAidl.Stub() {
        @Override
        public Bundle setAdbDebugging(boolean enabled) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED, enabled ? 1 : 0);
            Bundle bundle= new Bundle();
            bundle.putInt("errorCode", 0);
            bundle.putString("errorMsg", "");
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
