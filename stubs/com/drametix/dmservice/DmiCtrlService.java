// Stand-in for the device's module control service (com.drametix.dmservice, actions
// com.drametix.dmservice.action.dmi and .action.Dcmo). It keeps the state each module is set to;
// a module never set is reported as not supported (Status 2).
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class DmiCtrlService extends Service {
    private final Map<String, Integer> mModules= new HashMap<>();

    private Bundle status(String module) {
        Bundle bundle= new Bundle();
        synchronized (mModules) {
            Integer status= mModules.get(module);
            bundle.putBoolean("Result", true);
            bundle.putInt("Status", status == null ? 2 : status);
        }
        return bundle;
    }

    private Bundle set(String module, int status) {
        synchronized (mModules) {
            mModules.put(module, status);
        }
        return status(module);
    }

    private final IDmiCtrlAidl.Stub mBinder= new IDmiCtrlAidl.Stub() {
        @Override
        public Bundle GetModuleStatus(String module) {
            return status(module);
        }

        @Override
        public Bundle EnableModule(String module) {
            return set(module, 1);
        }

        @Override
        public Bundle DisableModule(String module) {
            return set(module, 0);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
