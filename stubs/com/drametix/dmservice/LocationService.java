// Stand-in for the device's location service (com.drametix.dmservice, action
// com.drametix.dmservice.action.location). It keeps the location mode it is set to and answers
// the readings from Android's LocationManager (last known GPS location).
package com.drametix.dmservice;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class LocationService extends Service {
    private volatile int mMode;
    /** True once addGpsStatusListener was called. */
    public volatile boolean listening;

    private static Bundle result(int errorCode, String errorMsg) {
        Bundle bundle= new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        return bundle;
    }

    private Location location() {
        return getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** key holds the reading, or errorCode 1 without a location. */
    private Bundle reading(String key) {
        Location location= location();
        if (location == null) {
            return result(1, "no GPS location");
        }
        Bundle bundle= result(0, "");
        switch (key) {
            case "Altitude": bundle.putDouble(key, location.getAltitude()); break;
            case "Accuracy": bundle.putFloat(key, location.getAccuracy()); break;
            case "Latitude": bundle.putDouble(key, location.getLatitude()); break;
            case "Longitude": bundle.putDouble(key, location.getLongitude()); break;
            case "Provider": bundle.putString(key, location.getProvider()); break;
            case "Speed": bundle.putFloat(key, location.getSpeed()); break;
            case "UTCTime": bundle.putLong(key, location.getTime()); break;
        }
        return bundle;
    }

    private final ILocationCtrlAidl.Stub mBinder= new ILocationCtrlAidl.Stub() {
        @Override
        public Bundle setLocationMode(int mode) {
            mMode= mode;
            return result(0, "");
        }

        @Override
        public Bundle getGpsOpenStatus() {
            Bundle bundle= result(0, "");
            bundle.putInt("enable", mMode != 0 ? 1 : 0);
            bundle.putInt("mode", mMode);
            return bundle;
        }

        @Override
        public Bundle getAltitude() {
            return reading("Altitude");
        }

        @Override
        public Bundle getAccuracy() {
            return reading("Accuracy");
        }

        @Override
        public Bundle getLatitude() {
            return reading("Latitude");
        }

        @Override
        public Bundle getLongitude() {
            return reading("Longitude");
        }

        @Override
        public Bundle getProvider() {
            return reading("Provider");
        }

        @Override
        public Bundle getSpeed() {
            return reading("Speed");
        }

        @Override
        public Bundle getUTCTime() {
            return reading("UTCTime");
        }

        @Override
        public Bundle addGpsStatusListener() {
            listening= true;
            return result(0, "");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
