/*
 * Wraps a remote system service behind four calls that each return a Bundle holding an error code
 * and a message. It reaches the service through a ServiceHandler built for a fixed package and
 * action. The application context, the handler, the service proxy and a package-check flag are all
 * static, so every instance shares them, and the constructor fills them once. Each public call
 * checks its input, tries to bind, and takes a ticket from the handler. It then reads the proxy
 * that the connection callback set, copies the service's reply into a fresh Bundle, and releases
 * the ticket. The callback sets the proxy on connect and clears it on disconnect or when the
 * binding dies.
 */
package com.drametix.api.general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IGeneralCtrlAidl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * General API contains common functions
 * 1. Change system language.
 * 2. Change system Current Keyboard.
 * 3. Get device serial number.
 * 4. Get device build number.
 */

public class GeneralCtrl {
    private static final String TAG = "DrametixSDK";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE =
            "com.drametix.dmservice.action.general";

    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    /**
     * Has three states: -1 means the package scan has not run yet, 1 means the service package was
     * found, and 0 means it was not found. Only checkGeneralCtrlService changes it, and only away
     * from -1.
     */
    private static int mServiceChecked = -1;
    /**
     * Holds the application context rather than the caller's context. Because it is static, each
     * new instance overwrites it for all instances.
     */
    private static Context mContext = null;
    private static ServiceHandler mServiceHandler = null;

    /**
     * Written by the connection callback and cleared on disconnect or binding death. Each public
     * call reads it once into a local variable, so a disconnect that lands mid-call cannot null it
     * under that call.
     */
    private static IGeneralCtrlAidl GeneralCtrlAidl = null;

    /**
     * Builds the handler only the first time any instance is created; later instances reuse it.
     * The package scan also runs at most once, while the flag is still -1.
     */
    public GeneralCtrl(Context context) {
        mContext = context.getApplicationContext();
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext,
                    PKG_API_SERVICE,
                    ACTION_BIND_SERVICE,
                    createServiceConnectionCallback());
        }
        if (mServiceChecked == -1) {
            checkGeneralCtrlService();
        }
    }

    /**
     * Walks the list of installed applications, looking for an exact match on the service package
     * name, and stores the outcome in the shared flag. The early return makes any repeat call
     * free.
     */
    private void checkGeneralCtrlService() {
        if (mServiceChecked != -1) {
            return;
        }
        /* Check if general service package exists or not. */
        boolean pkgFound = false;
        final PackageManager pkgManager = mContext.getPackageManager();
        List<ApplicationInfo> pkgList = pkgManager.getInstalledApplications(0);
        for (ApplicationInfo pkgInfo : pkgList) {
            if (pkgInfo.packageName.equals(PKG_API_SERVICE)) {
                pkgFound = true;
                break;
            }
        }
        if (pkgFound) {
            Log.i(TAG, "GeneralCtrl, package " + PKG_API_SERVICE + " is found.");
            mServiceChecked = 1;
        } else {
            Log.e(TAG, "GeneralCtrl, package " + PKG_API_SERVICE + " is not found");
            mServiceChecked = 0;
        }
    }

    /**
     * Builds the two-key result shape shared by every public method here, such as {errorCode=1,
     * errorMsg="GeneralCtrlAidl is null."}.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle result = new Bundle();
        result.putInt(BUNDLE_ERROR_CODE, errorCode);
        result.putString(BUNDLE_ERROR_MSG, errorMsg);
        return result;
    }

    /**
     * Swaps the shared proxy as the binding changes. The binder is turned into the typed interface
     * with asInterface when it connects.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, String.format("GeneralCtrl, Service %s is connected", name.getShortClassName()));
                GeneralCtrlAidl = IGeneralCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("GeneralCtrl, Service %s is disconnected", name.getShortClassName()));
                GeneralCtrlAidl = null;

            }
            @Override
            public void onBindingDied(ComponentName name) {
                GeneralCtrlAidl = null;
            }

        };
    }

    /**
     * Throws only when the current thread's looper is the main looper; a worker thread without a
     * looper passes the check.
     */
    private void ensureNotOnMainThread(final Context context) throws IllegalStateException {
        final Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            String msg = "calling this from your main thread can lead to deadlock";
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Returns false without binding on the main thread. The public callers ignore this result, so
     * they still go on and use a proxy that is already connected. If none is connected, they
     * report "GeneralCtrlAidl is null.".
     */
    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return mServiceHandler.bindService();
    }

    /**
     * Set system language.
     * @param language
     * @return Bundle
     * Key: BUNDLE_ERROR_CODE
     * Value:
     * RESULT_CODE_SUCCESS: Succeeded.
     * RESULT_CODE_ERROR: Failed with errors.
     * Key: BUNDLE_ERROR_MSG
     * Value:
     * Succeeded or detail error message of the failure reason.
     */
    public Bundle setLanguage(final String language) {
        Log.i(TAG, "GeneralCtrl, setLanguage(), language: " + language);
        if (TextUtils.isEmpty(language)) {
            String msg = "GeneralCtrl, setLanguage failed: language cannot be empty.";
            return setBundleResult(RESULT_CODE_ERROR, msg);
        }
        // An empty or null language returns above without binding or taking a ticket. From here
        // on, every path reaches the releaseTicket call below exactly once.
        tryToBindService();
        // The ticket is taken before the proxy is read and released only after the reply is
        // copied, so each call holds exactly one ticket.
        long tk = mServiceHandler.getTicket();
        IGeneralCtrlAidl aidl = GeneralCtrlAidl;
        Bundle result = null;
        if (aidl != null) {
            try {
                // A null reply or a RemoteException falls into the catch below and becomes
                // RESULT_CODE_ERROR, with the exception message in the text.
                Bundle output = aidl.setLanguage(language);
                result = setBundleResult(
                        output.getInt(BUNDLE_ERROR_CODE),
                        output.getString(BUNDLE_ERROR_MSG));
            } catch (Exception e) {
                e.printStackTrace();
                String msg = String.format("GeneralCtrlAidl.setLanguage exception: %s", e.getMessage());
                result = setBundleResult(RESULT_CODE_ERROR, msg);
            }
        } else {
            String msg = "GeneralCtrlAidl is null.";
            result = setBundleResult(RESULT_CODE_ERROR, msg);
        }
        mServiceHandler.releaseTicket(tk);
        return result;
    }

    /**
     * Set system Current Keyboard.
     * @param data   If there is no "/" character, incoming data would be a package name.
     *               Otherwise, it should be the full name of Input Method.
     * @return Bundle
     * Key: BUNDLE_ERROR_CODE
     * Value:
     * RESULT_CODE_SUCCESS: Succeeded.
     * RESULT_CODE_ERROR: Failed with errors.
     * Key: BUNDLE_ERROR_MSG
     * Value:
     * Succeeded or detail error message of the failure reason.
     */
    public Bundle setImeCurrentKeyboard(final String data) {
        Log.i(TAG, "GeneralCtrl, setImeCurrentKeyboard(), data: " + data);
        if (TextUtils.isEmpty(data)) {
            String msg = "GeneralCtrl, setImeCurrentKeyboard failed: data cannot be empty.";
            return setBundleResult(RESULT_CODE_ERROR, msg);
        }
        tryToBindService();
        long tk = mServiceHandler.getTicket();

        Bundle result = null;
        IGeneralCtrlAidl aidl = GeneralCtrlAidl;
        if (aidl != null) {
            String _data = data;
            // Input without a slash is taken as a package name and expanded to package/service
            // form. If no input-method service is found, the expanded value is null, and null is
            // what gets sent to the service.
            if (!data.contains("/")) {
                _data = getFullInputMethodString(_data);
            }

            try {
                Bundle output = aidl.setImeCurrentKeyboard(_data);
                result = setBundleResult(
                        output.getInt(BUNDLE_ERROR_CODE),
                        output.getString(BUNDLE_ERROR_MSG));
            } catch (Exception e) {
                e.printStackTrace();
                String msg = String.format("GeneralCtrlAidl.setImeCurrentKeyboard exception: %s", e.getMessage());
                result = setBundleResult(RESULT_CODE_ERROR, msg);
            }
        } else {
            String msg = "GeneralCtrlAidl is null.";
            result = setBundleResult(RESULT_CODE_ERROR, msg);
        }
        mServiceHandler.releaseTicket(tk);
        return result;
    }

    /**
     * Finds an input-method service in the given package. It queries services for the
     * "android.view.InputMethod" action, limited to that package, and returns null for null or
     * empty input or when none has service info.
     */
    private String getFullInputMethodString(final String pkgName) {
        if(pkgName == null) return null;

        if(pkgName.length() < 1) return null;

        String cmp = null;
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent("android.view.InputMethod", null);
        intent.setPackage(pkgName);

        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
        // When the package has several input-method services, sorting by display label makes the
        // choice stable: the first one in label order wins.
        Collections.sort(services, new ResolveInfo.DisplayNameComparator(pm));

        for(ResolveInfo service : services) {
            if(service.serviceInfo != null) {
                // Strips every match of the package name from the class name; the replacement is a
                // regular expression. For example, package "com.example.ime" with service
                // "com.example.ime.SoftKeyboard" gives "com.example.ime/.SoftKeyboard".
                cmp = pkgName + "/" + service.serviceInfo.name.replaceAll(pkgName, "");
                Log.v(TAG, "getFullInputMethodString: cmp = " + cmp);
                break;
            }
        }
        return cmp;
    }

    /**
     * Get device serial number.
     * @return Bundle
     * Key: BUNDLE_ERROR_CODE
     * Value:
     * RESULT_CODE_SUCCESS: Succeeded.
     * RESULT_CODE_ERROR: Failed with errors.
     * Key: BUNDLE_ERROR_MSG
     * Value:
     * Succeeded or detail error message of the failure reason.
     * All other entries returned by the service are included as well.
     */
    public Bundle getDeviceSerialNumber() {
        Log.i(TAG, "GeneralCtrl, getDeviceSerialNumber()");
        tryToBindService();
        long tk = mServiceHandler.getTicket();
        IGeneralCtrlAidl aidl = GeneralCtrlAidl;
        Bundle result = null;
        if (aidl != null) {
            try {
                Bundle output = aidl.getDeviceSerialNumber();
                result = setBundleResult(
                        output.getInt(BUNDLE_ERROR_CODE),
                        output.getString(BUNDLE_ERROR_MSG));
                // Copies every entry from the service reply, such as the serial value. The
                // errorCode and errorMsg keys are overwritten with the same values just read from
                // that reply.
                result.putAll(output);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = String.format("GeneralCtrlAidl.getDeviceSerialNumber exception: %s", e.getMessage());
                result = setBundleResult(RESULT_CODE_ERROR, msg);
            }
        } else {
            String msg = "GeneralCtrlAidl is null.";
            result = setBundleResult(RESULT_CODE_ERROR, msg);
        }
        mServiceHandler.releaseTicket(tk);
        return result;
    }

    /**
     * Get device build number.
     * @return Bundle
     * Key: BUNDLE_ERROR_CODE
     * Value:
     * RESULT_CODE_SUCCESS: Succeeded.
     * RESULT_CODE_ERROR: Failed with errors.
     * Key: BUNDLE_ERROR_MSG
     * Value:
     * Succeeded or detail error message of the failure reason.
     * All other entries returned by the service are included as well.
     */
    public Bundle getDeviceBuildNumber() {
        Log.i(TAG, "GeneralCtrl, getDeviceBuildNumber()");
        tryToBindService();
        long tk = mServiceHandler.getTicket();
        IGeneralCtrlAidl aidl = GeneralCtrlAidl;
        Bundle result = null;
        if (aidl != null) {
            try {
                Bundle output = aidl.getDeviceBuildNumber();
                result = setBundleResult(
                        output.getInt(BUNDLE_ERROR_CODE),
                        output.getString(BUNDLE_ERROR_MSG));
                // As in getDeviceSerialNumber, the caller gets the error keys plus whatever extra
                // entries the service returned.
                result.putAll(output);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = String.format("GeneralCtrlAidl.getDeviceBuildNumber exception: %s", e.getMessage());
                result = setBundleResult(RESULT_CODE_ERROR, msg);
            }
        } else {
            String msg = "GeneralCtrlAidl is null.";
            result = setBundleResult(RESULT_CODE_ERROR, msg);
        }
        mServiceHandler.releaseTicket(tk);
        return result;
    }

}
