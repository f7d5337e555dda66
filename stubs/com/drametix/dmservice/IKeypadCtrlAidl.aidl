// Device interface (client copy) of com.drametix.dmservice, action com.drametix.dmservice.action.keypadctrl.
package com.drametix.dmservice;

import android.os.Bundle;

interface IKeypadCtrlAidl {
    Bundle setSound(boolean enable);
    Bundle getSound();
    Bundle setVibration(boolean enable);
    Bundle getVibration();
    Bundle setBacklight(boolean enable);
    Bundle getBacklight();
    Bundle setMode(int mode);
    Bundle getMode();
    Bundle setFunctionMode(boolean enable);
    Bundle getFunctionMode();
}
