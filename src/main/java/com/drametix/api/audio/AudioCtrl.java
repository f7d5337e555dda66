/*
 * Gives apps a client for audio settings kept by a separate service package: notification and
 * ringtone sounds, dial-pad tones, touch sounds, vibrate-on-touch and per-stream volume. The
 * constructor stores the application context, creates one ServiceHandler for the whole process and
 * checks once whether the service package is installed. Each public setter checks its input, asks
 * the handler to bind (this is skipped on the main thread), takes a ticket, calls the AIDL proxy
 * if onServiceConnected has set it, and then releases the ticket. Failures from input checks, a
 * missing proxy or remote calls are returned as a Bundle with errorCode and errorMsg keys instead
 * of being thrown.
 */
package com.drametix.api.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IAudioCtrlAidl;

import java.util.List;

public class AudioCtrl {
    /**
     * Values stored under errorCode; the local checks only ever produce RESULT_CODE_ERROR, and any
     * other code is copied from the service's reply.
     */
    public static final int RESULT_CODE_ERROR   = 1;
    public static final int RESULT_CODE_SUCCESS = 0;

    /**
     * The same keys are read from the service's reply Bundle and written into the Bundle returned
     * to callers.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";

    /**
     * The package is used both to bind and in the installed-package scan; the action selects the
     * audio binding.
     */
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.audio";
    private static final String TAG = "DrametixSDK";

    /**
     * Static, so all instances share it; each constructor overwrites it with the caller's
     * application context.
     */
    private static Context mContext = null;
    /**
     * Only the first constructor in the process creates this, so later instances reuse the same
     * handler and connection callback.
     */
    private static ServiceHandler mServiceHandler = null;
    /**
     * Set by onServiceConnected and cleared on disconnect or binding death; every call path tests
     * it for null before using it.
     */
    private static IAudioCtrlAidl AudioCtrlAidl = null;
    /**
     * -1 means not yet checked, 1 means installed and 0 means not installed; because it is static,
     * the package scan runs at most once per process.
     */
    private static int mServiceChecked = -1;

    /**
     * Looks through every installed application for an exact package-name match and stops at the
     * first hit; the result is only logged and stored, and the setters do not read it.
     */
    private void checkAudioCtrlService() {
        if(mServiceChecked!=-1) return;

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
            Log.i(TAG, "AudioCtrl, package "+ PKG_API_SERVICE +" is found.");
            mServiceChecked = 1;
        }
        else {
            Log.e(TAG, "AudioCtrl, package "+ PKG_API_SERVICE +" is not found");
            mServiceChecked = 0;
        }
    }

    public AudioCtrl(Context context){
        mContext = context.getApplicationContext(); // avoid using activity context
        if(null == mServiceHandler){
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        if(mServiceChecked ==-1)
        {
            checkAudioCtrlService();
        }
    }

    /**
     * Builds a new Bundle that holds only the two result keys; errMsg can be null when a service
     * reply has no message.
     */
    private Bundle setBundleResult(int errCode, String errMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errCode);
        bundle.putString(BUNDLE_ERROR_MSG, errMsg);
        return bundle;
    }

    /**
     * The callback's only job is to keep the static proxy in step with the connection state, so
     * any instance sees the latest binding.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("AudioCtrl, Service %s is connected", name.getShortClassName()));
                // asInterface wraps the raw binder in the generated proxy that the setters call.
                AudioCtrlAidl = IAudioCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("AudioCtrl, Service %s is disconnected", name.getShortClassName()));
                AudioCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Clears the proxy without logging; every later setter still calls
                // tryToBindService before it checks the proxy.
                AudioCtrlAidl = null;
            }

        };
    }

    /**
     * Compares the current thread's looper with the main looper; a background thread without a
     * looper gets null and passes.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = android.os.Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Returns false without binding when called on the main thread. The setters do not check the
     * return value, so on the main thread they go on with whatever proxy is already set.
     */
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
     * TextUtils.isEmpty rejects both null and "", and it does so before any bind or ticket.
     */
    public Bundle setDefaultNotificationSound(String data) {
        Log.i(TAG, "AudioCtrl, setDefaultNotificationSound(), data: "+data);
        Bundle bundle;

        if (TextUtils.isEmpty(data)){
            bundle = setBundleResult(RESULT_CODE_ERROR,"AudioCtrl, setDefaultNotificationSound failed: data cannot be empty.");
        }
        else {
            tryToBindService();
            // The ticket brackets the remote call. It is released on every path of this branch,
            // because the catch turns exceptions into a result instead of letting them escape.
            long id = mServiceHandler.getTicket();
            if(null != AudioCtrlAidl) {
                try {
                    Bundle result = AudioCtrlAidl.setDefaultNotificationSound(data);
                    // Only errorCode and errorMsg are copied. getInt returns 0 when the key is
                    // missing, which equals RESULT_CODE_SUCCESS; a null reply throws here and is
                    // caught below.
                    bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setDefaultNotificationSound exception: %s", e.getMessage()));
                }

            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(id);
        }

        return bundle;
    }

    /**
     * Same bind, ticket, call and release flow as setDefaultNotificationSound, sending data to the
     * service's setRingtoneSound.
     */
    public Bundle setRingtoneSound(String data) {
        Log.i(TAG, "AudioCtrl, setRingtoneSound(), data: "+data);
        Bundle bundle;

        if (TextUtils.isEmpty(data)) {
            bundle = setBundleResult(RESULT_CODE_ERROR,"AudioCtrl, setRingtoneSound failed: data cannot be empty.");
        } else {
            tryToBindService();
            long id = mServiceHandler.getTicket();
            if(null != AudioCtrlAidl) {
                try {
                    Bundle result = AudioCtrlAidl.setRingtoneSound(data);
                    bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setRingtoneSound exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(id);
        }
        return bundle;
    }


    /**
     * A boolean needs no check, so this goes straight to binding; the log line comes after the
     * ticket is taken.
     */
    public Bundle setDialPadTouchTones(boolean enabled) {
        Bundle bundle;
        tryToBindService();
        long id = mServiceHandler.getTicket();
        Log.i(TAG, "AudioCtrl, setDialPadTouchTones(), enabled: "+enabled);
        if(null != AudioCtrlAidl) {
            try {
                Bundle result = AudioCtrlAidl.setDialPadTouchTones(enabled);
                bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setDialPadTouchTones exception: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
        }
        mServiceHandler.releaseTicket(id);
        return bundle;
    }

    /**
     * Same flow as setDialPadTouchTones, calling the service's setTouchSound.
     */
    public Bundle setTouchSound(boolean enabled) {
        Bundle bundle;
        tryToBindService();
        long id = mServiceHandler.getTicket();
        Log.i(TAG, "AudioCtrl, setTouchSound(), enabled: "+enabled);
        if(null != AudioCtrlAidl) {
            try {
                Bundle result = AudioCtrlAidl.setTouchSound(enabled);
                bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setTouchSound exception: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
        }
        mServiceHandler.releaseTicket(id);
        return bundle;
    }

    /**
     * Same flow as setDialPadTouchTones, calling the service's setVibrateOnTouch.
     */
    public Bundle setVibrateOnTouch(boolean enabled) {
        Bundle bundle;
        tryToBindService();
        long id = mServiceHandler.getTicket();
        Log.i(TAG, "AudioCtrl, setVibrateOnTouch(), enabled: "+enabled);
        if(null != AudioCtrlAidl) {
            try {
                Bundle result = AudioCtrlAidl.setVibrateOnTouch(enabled);
                bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setVibrateOnTouch exception: %s", e.getMessage()));
            }
        } else {
            bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
        }
        mServiceHandler.releaseTicket(id);
        return bundle;
    }

    /**
     * Sets the audio volume of a particular stream. 0% = Zero volume, 100% = Full volume.
     * @param type must be 2, 3 or 4. AudioManager.STREAM_ALARM = 4,
     *                    AudioManager.STREAM_MUSIC = 3, AudioManager.STREAM_RING = 2
     * @param volumeValue can be 0-100%
     * @return a Bundle with the error code and error message
     */
    public Bundle setVolume(int type, int volumeValue) {
        Bundle bundle;
        Log.i(TAG, "AudioCtrl, setVolume(), type: "+type +", "+ "volumeValue="+volumeValue);

        // Type is checked first and both bounds are inclusive. For example, type 1 with volume 150
        // reports only the type error, while type 3 with volume 100 reaches the service.
        if(type <2 || type>4) {
            bundle = setBundleResult(RESULT_CODE_ERROR,"AudioCtrl, setVolume failed: type is out of range (2, 3, 4).");
        }
        else if(volumeValue <0 || volumeValue>100) {
            bundle = setBundleResult(RESULT_CODE_ERROR,"AudioCtrl, setVolume failed: volumeValue is out of range (0-100).");
        }
        else {
            tryToBindService();
            long id = mServiceHandler.getTicket();
            if(null != AudioCtrlAidl) {
                try {
                    // Both values are passed as given, so the volume is still a 0–100 percentage
                    // here.
                    Bundle result = AudioCtrlAidl.setVolume(type, volumeValue);
                    bundle = setBundleResult(result.getInt(BUNDLE_ERROR_CODE), result.getString(BUNDLE_ERROR_MSG));
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, String.format("AudioCtrlAidl.setVolume exception: %s", e.getMessage()));
                }
            } else {
                bundle = setBundleResult(RESULT_CODE_ERROR, "AudioCtrlAidl is null.");
            }
            mServiceHandler.releaseTicket(id);
        }
        return bundle;
    }
}
