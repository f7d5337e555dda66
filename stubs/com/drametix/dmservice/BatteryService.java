// Stand-in for the device's battery service (com.drametix.dmservice, action
// com.drametix.dmservice.action.battery). It answers from Android's BatteryManager and the sticky
// ACTION_BATTERY_CHANGED broadcast.
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;

public class BatteryService extends Service {
    private static Bundle result(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        return bundle;
    }

    private BatteryManager manager() {
        return getSystemService(BatteryManager.class);
    }

    /** The extra of the last ACTION_BATTERY_CHANGED under key. */
    private Bundle fromBatteryChanged(String key, String extra) {
        Intent status= registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null || !status.hasExtra(extra)) {
            return result(1, key + " is not available");
        }
        Bundle bundle= result(0, "");
        if (BatteryManager.EXTRA_TECHNOLOGY.equals(extra)) {
            bundle.putString(key, status.getStringExtra(extra));
        } else {
            bundle.putInt(key, status.getIntExtra(extra, 0));
        }
        return bundle;
    }

    private final IBatteryCtrlAidl.Stub mBinder= new IBatteryCtrlAidl.Stub() {
        @Override
        public Bundle getCycleCount() {
            return fromBatteryChanged("CycleCount", BatteryManager.EXTRA_CYCLE_COUNT);
        }

        @Override
        public Bundle getDateOfManufacture() {
            Bundle bundle= result(0, "");
            bundle.putLong("DateOfManufacture", manager().getLongProperty(BatteryManager.BATTERY_PROPERTY_MANUFACTURING_DATE));
            return bundle;
        }

        @Override
        public Bundle getBatteryLevel() {
            Bundle bundle= result(0, "");
            bundle.putInt("BatteryLevel", manager().getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            return bundle;
        }

        @Override
        public Bundle getPluggedInStatus() {
            return fromBatteryChanged("PluggedInStatus", BatteryManager.EXTRA_PLUGGED);
        }

        @Override
        public Bundle getSerialNumber() {
            Bundle bundle= result(0, "");
            bundle.putString("SerialNumber", manager().getStringProperty(BatteryManager.BATTERY_PROPERTY_SERIAL_NUMBER));
            return bundle;
        }

        @Override
        public Bundle getStateOfHealth() {
            Bundle bundle= result(0, "");
            bundle.putInt("StateOfHealth", manager().getIntProperty(BatteryManager.BATTERY_PROPERTY_STATE_OF_HEALTH));
            return bundle;
        }

        @Override
        public Bundle getTechnology() {
            return fromBatteryChanged("Technology", BatteryManager.EXTRA_TECHNOLOGY);
        }

        @Override
        public Bundle getChargingStatus() {
            Bundle bundle= result(0, "");
            bundle.putInt("ChargingStatus", manager().getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS));
            return bundle;
        }

        @Override
        public Bundle getTemperature() {
            return fromBatteryChanged("Temperature", BatteryManager.EXTRA_TEMPERATURE);
        }

        @Override
        public Bundle getVoltage() {
            return fromBatteryChanged("Voltage", BatteryManager.EXTRA_VOLTAGE);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
