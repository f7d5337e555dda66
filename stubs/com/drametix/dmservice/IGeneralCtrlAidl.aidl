// Device interface (client copy) of com.drametix.dmservice, action com.drametix.dmservice.action.general.
package com.drametix.dmservice;

import android.os.Bundle;

interface IGeneralCtrlAidl {
    Bundle setLanguage(String language);
    Bundle setImeCurrentKeyboard(String data);
    Bundle getDeviceSerialNumber();
    Bundle getDeviceBuildNumber();
}
