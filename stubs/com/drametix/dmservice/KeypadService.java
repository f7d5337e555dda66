// Stand-in for the device's keypad service (com.drametix.dmservice, action
// com.drametix.dmservice.action.keypadctrl). It keeps what it is set to and answers from that:
// "enable" (1/0) for the switches, "mode" for the mode. A negative mode is refused.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class KeypadService extends Service {
    private boolean mSound, mVibration, mBacklight, mFunctionMode;
    private int mMode;

    private static Bundle result(String key, int value) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", 0);
        bundle.putString("errorMsg", "");
        if (key != null) {
            bundle.putInt(key, value);
        }
        return bundle;
    }

    private static Bundle enable(boolean enable) {
        return result("enable", enable ? 1 : 0);
    }

    private final IKeypadCtrlAidl.Stub mBinder= new IKeypadCtrlAidl.Stub() {
        @Override
        public synchronized Bundle setSound(boolean enable) {
            mSound= enable;
            return result(null, 0);
        }

        @Override
        public synchronized Bundle getSound() {
            return enable(mSound);
        }

        @Override
        public synchronized Bundle setVibration(boolean enable) {
            mVibration= enable;
            return result(null, 0);
        }

        @Override
        public synchronized Bundle getVibration() {
            return enable(mVibration);
        }

        @Override
        public synchronized Bundle setBacklight(boolean enable) {
            mBacklight= enable;
            return result(null, 0);
        }

        @Override
        public synchronized Bundle getBacklight() {
            return enable(mBacklight);
        }

        @Override
        public synchronized Bundle setMode(int mode) {
            if (mode < 0) {
                throw new IllegalArgumentException("mode " + mode + " is out of range");
            }
            mMode= mode;
            return result(null, 0);
        }

        @Override
        public synchronized Bundle getMode() {
            return result("mode", mMode);
        }

        @Override
        public synchronized Bundle setFunctionMode(boolean enable) {
            mFunctionMode= enable;
            return result(null, 0);
        }

        @Override
        public synchronized Bundle getFunctionMode() {
            return enable(mFunctionMode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
