// Stand-in for the device's dmiservice (com.drametix.dmiservice/.DmiService, action
// com.drametix.dmiservice.action.bind). One binding serves com.drametix.dmiservice.IDmiAidl,
// com.drametix.dmi.IDmiAidl and com.drametix.dmi.IDmilAidl. It keeps the state each module is
// set to (a module never set has Status 2, not supported) and the lock-screen type and password.
package com.drametix.dmiservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.drametix.dmi.IDmilAidl;

import java.util.HashMap;
import java.util.Map;

public class DmiService extends Service {
    private final Map<String, Integer> mModules= new HashMap<>();
    private String mLockType= "None";
    private String mLockPassword= "";

    private static Bundle result(String module, int result, String message) {
        Bundle bundle= new Bundle();
        if (module != null) {
            bundle.putString("Module", module);
        }
        bundle.putInt("Result", result);
        bundle.putString("Message", message);
        return bundle;
    }

    private synchronized Bundle status(String module) {
        Integer status= mModules.get(module);
        Bundle bundle= result(module, 0, "");
        bundle.putInt("Status", status == null ? 2 : status);
        return bundle;
    }

    private synchronized Bundle set(String module, int status) {
        mModules.put(module, status);
        return result(module, 0, "");
    }

    private final com.drametix.dmi.IDmiAidl.Stub mDmi= new com.drametix.dmi.IDmiAidl.Stub() {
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

    private final IDmilAidl.Stub mDmil= new IDmilAidl.Stub() {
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

    private final IDmiAidl.Stub mBinder= new IDmiAidl.Stub() {
        /** Callers in this process get the object for whichever of the three interfaces they ask. */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (mDmi.getInterfaceDescriptor().equals(descriptor)) {
                return mDmi;
            }
            if (mDmil.getInterfaceDescriptor().equals(descriptor)) {
                return mDmil;
            }
            return super.queryLocalInterface(descriptor);
        }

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

        @Override
        public Bundle LockscreenGetType() {
            synchronized (DmiService.this) {
                Bundle bundle= result(null, 0, "");
                bundle.putString("Type", mLockType);
                return bundle;
            }
        }

        /** The current type and password must match the kept ones. */
        @Override
        public Bundle LockscreenSetType(String newType, String newPassword, String curType, String curPassword) {
            synchronized (DmiService.this) {
                if (!mLockType.equals(curType) || !mLockPassword.equals(curPassword == null ? "" : curPassword)) {
                    return result(null, 1, "current type or password does not match");
                }
                mLockType= newType;
                mLockPassword= newPassword == null ? "" : newPassword;
                return result(null, 0, "");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
