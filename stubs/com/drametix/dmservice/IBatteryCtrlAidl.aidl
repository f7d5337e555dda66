// Device interface (client copy) of com.drametix.dmservice, action com.drametix.dmservice.action.battery.
package com.drametix.dmservice;

import android.os.Bundle;

interface IBatteryCtrlAidl {
    Bundle getCycleCount();
    Bundle getDateOfManufacture();
    Bundle getBatteryLevel();
    Bundle getPluggedInStatus();
    Bundle getSerialNumber();
    Bundle getStateOfHealth();
    Bundle getTechnology();
    Bundle getChargingStatus();
    Bundle getTemperature();
    Bundle getVoltage();
}
