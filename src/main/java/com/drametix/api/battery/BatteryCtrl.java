/*
 * Reads battery details over AIDL from a separate service: charge level, plug and charging state,
 * cycle count, health, technology, temperature, voltage, serial number and manufacture date. Each
 * public getter passes a command name to execAidl, which binds through ServiceHandler, takes a
 * ticket, maps the name to the matching proxy call and releases the ticket. The proxy is static
 * and filled in by the connection callback, so all instances share it, while each instance builds
 * its own ServiceHandler. Results come back as a Bundle holding errorCode, errorMsg and any other
 * keys the service returned.
 */
package com.drametix.api.battery;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IBatteryCtrlAidl;

import java.util.List;

public class BatteryCtrl {

    public static final int RESULT_CODE_ERROR   = 1;
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * Static and written only by the connection callback, so a connection made through one
     * instance's handler is visible to all instances.
     */
    private static IBatteryCtrlAidl iBatteryCtrlAidl = null;

    private final String BUNDLE_ERROR_CODE = "errorCode";
    private final String BUNDLE_ERROR_MSG = "errorMsg";
    private final String PKG_API_SERVICE = "com.drametix.dmservice";
    private final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.battery";
    private final String TAG = "BatteryCtrl";

    private final Context mContext;
    /**
     * An instance field that is still null when the constructor runs, so every new BatteryCtrl
     * creates its own handler.
     */
    ServiceHandler mServiceHandler;
    /**
     * -1 means not yet checked, 1 means installed and 0 means not installed; because it is static,
     * the scan runs at most once per process.
     */
    private static int mServiceChecked = -1;


    public BatteryCtrl(Context context){

        mContext = context.getApplicationContext(); // avoid using activity context
        if(null == mServiceHandler){
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        if(mServiceChecked ==-1)
        {
            checkService();
        }
    }

    private Bundle setBundleResult(int errCode, String errMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errCode);
        bundle.putString(BUNDLE_ERROR_MSG, errMsg);
        return bundle;
    }

    /**
     * Same installed-package scan as the audio client: an exact name match, stopping at the first
     * hit, with the result only logged and stored.
     */
    private void checkService()
    {
        if(mServiceChecked!=-1)return;

        List<ApplicationInfo> infoList = mContext.getPackageManager().getInstalledApplications(0);
        boolean pkgFound = false;
        for (ApplicationInfo info : infoList) {
            if (info.packageName.equals(PKG_API_SERVICE))
            {
                pkgFound = true;
                break;
            }
        }

        if(pkgFound)
        {
            Log.i(TAG, "BatteryCtrl, package "+ PKG_API_SERVICE +" is found.");
            mServiceChecked = 1;
        }
        else {
            Log.e(TAG, "BatteryCtrl, package "+ PKG_API_SERVICE +" is not found");
            mServiceChecked = 0;
        }
    }

    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {

        return new ServiceHandler.ServiceConnectionCallback() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("BatteryCtrl, Service %s is connected", name.getShortClassName()));
                iBatteryCtrlAidl = IBatteryCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("BatteryCtrl, Service %s is disconnected", name.getShortClassName()));
                iBatteryCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Clears the proxy without logging, so the next execAidl finds it null unless a
                // new connection has been made by then.
                iBatteryCtrlAidl =null;
            }

        };
    }

    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = android.os.Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return (mServiceHandler.bindService());
    }

    /**
     * Dispatches on the command string, which must match a case label exactly. A non-empty name
     * with no match leaves result null, so result.getInt throws and the catch returns an error
     * Bundle.
     */
    private Bundle execAidl(String command) {
        if (TextUtils.isEmpty(command)){
            return setBundleResult(RESULT_CODE_ERROR,"BatteryCtrl, execAidl failed: command cannot be empty.");
        }
        tryToBindService();
        long id = mServiceHandler.getTicket();
        Bundle bundle;
        if(null != iBatteryCtrlAidl) {
            try {
                Bundle result = null;
                switch (command) {
                    case "getCycleCount":
                        result = iBatteryCtrlAidl.getCycleCount();
                        break;
                    case "getDateOfManufacture":
                        result = iBatteryCtrlAidl.getDateOfManufacture();
                        break;
                    case "getBatteryLevel":
                        result = iBatteryCtrlAidl.getBatteryLevel();
                        break;
                    case "getPluggedInStatus":
                        result = iBatteryCtrlAidl.getPluggedInStatus();
                        break;
                    case "getSerialNumber":
                        result = iBatteryCtrlAidl.getSerialNumber();
                        break;
                    case "getStateOfHealth":
                        result = iBatteryCtrlAidl.getStateOfHealth();
                        break;
                    case "getTechnology":
                        result = iBatteryCtrlAidl.getTechnology();
                        break;
                    case "getChargingStatus":
                        result = iBatteryCtrlAidl.getChargingStatus();
                        break;
                    case "getTemperature":
                        result = iBatteryCtrlAidl.getTemperature();
                        break;
                    case "getVoltage":
                        result = iBatteryCtrlAidl.getVoltage();
                        break;
                }
                // After copying the code and message, putAll overlays the whole reply, so the
                // service's data keys survive. For example, a reply with errorCode 0, a message
                // and one data key comes back with all three keys; a reply without errorCode reads
                // as 0.
                bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
                bundle.putAll(result);
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("BatteryCtrl." + command + " exception: %s", e.getMessage()));
            }

        } else {
            // A null proxy is reported without making any remote call, but the ticket taken above
            // is still released below.
            bundle = setBundleResult(RESULT_CODE_ERROR, "BatteryCtrl is null.");
        }
        mServiceHandler.releaseTicket(id);
        return bundle;
    }


    /**
     * Each getter is a one-line wrapper whose string must match a case label in execAidl; adding a
     * query needs both a new getter and a new case.
     */
    public Bundle getChargingStatus() {
        return execAidl("getChargingStatus");
    }

    public Bundle getCycleCount() {
        return execAidl("getCycleCount");
    }

    public Bundle getDateOfManufacture() {
        return execAidl("getDateOfManufacture");
    }

    public Bundle getBatteryLevel() {
        return execAidl("getBatteryLevel");
    }

    public Bundle getPluggedInStatus() {
        return execAidl("getPluggedInStatus");
    }

    public Bundle getSerialNumber() {
        return execAidl("getSerialNumber");
    }

    public Bundle getStateOfHealth() {
        return execAidl("getStateOfHealth");
    }

    public Bundle getTechnology() {
        return execAidl("getTechnology");
    }

    public Bundle getTemperature() {
        return execAidl("getTemperature");
    }

    public Bundle getVoltage() {
        return execAidl("getVoltage");
    }
}
