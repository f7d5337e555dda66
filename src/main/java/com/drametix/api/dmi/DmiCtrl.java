/*
 * Lets apps read and switch device modules such as GPS, USB or doze mode by calling one of several
 * bound device-management services, chosen by device model and by which service packages are
 * installed. The constructor builds static service handlers whose connection callbacks fill static
 * proxy fields, so every instance shares the same connections and flags. DCMO_Get and DCMO_Set
 * first map the module name with correctItemName and send doze mode to its own helpers. For other
 * modules they bind the handlers, take tickets, try the proxies in a fixed order and fall back to
 * a separate Dcmo binding. Each path returns a Bundle carrying errorCode and errorMsg, usually
 * added to the service's own reply with its Result and Status keys.
 */
package com.drametix.api.dmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmi.IDmiAidl;
import com.drametix.dmi.IDmilAidl;
import com.drametix.dmservice.IDmiCtrlAidl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-instance state except the application context; all connections, proxies and
 * package-check results are static, so a second instance reuses the handlers the first one built.
 */
public class DmiCtrl {
    private static final String TAG = "DrametixSDK";
    private Context mContext = null;
    //dmi aidl
    private static IDmiAidl dmiAidl = null;
    /**
     * Second view of the same dmiservice binder under another interface; the dmiAidl fallback
     * branches call this one while isdmiServiceAidl is true and dmiAidl otherwise.
     */
    private static com.drametix.dmiservice.IDmiAidl dmiServiceAidl = null;

    /**
     * Starts true and is cleared only by the dmiservice connection callback for certain models; no
     * shown code sets it back to true.
     */
    private static boolean isdmiServiceAidl = true;
    /**
     * Filled only by the callback built in the WD200 branch of the constructor, so it stays null
     * on other devices.
     */
    private static IDmilAidl wd200DmilAidl = null;

    /**
     * Dcmo action on the dmservice package, bound through mServiceHandlerOld as the last fallback.
     */
    private static final String ACTION_BIND_SERVICE_DCMO = "com.drametix.dmservice.action.Dcmo";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.dmi";//for dmservice
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE_NEW_DMI = "com.drametix.dmiservice.action.bind";//for dmiservice
    private static final String CLS_API_SERVICE_NEW_DMI = "com.drametix.dmiservice.DmiService";
    private static final String PKG_API_SERVICE_NEW_DMI = "com.drametix.dmiservice";

    private static final Object DmiCtrlLock = new Object();
    /**
     * Tri-state package check: -1 not yet checked, 0 package missing, 1 package present. Both
     * check methods do nothing unless it is -1.
     */
    private static int mServiceChecked = -1;
    /**
     * Main handler: bound to dmiservice on WD200, on HT730 and on other devices where that package
     * exists, otherwise to dmservice.
     */
    private static ServiceHandler mServiceHandler = null;
    private static ServiceHandler mServiceHandlerOld = null;


    /**
     * Handler for the dmservice action; on devices without dmiservice the constructor makes it the
     * same object as mServiceHandler.
     */
    private static ServiceHandler mDmServiceHandler = null;

    /**
     * Keys added to every result Bundle; errorCode holds RESULT_CODE_SUCCESS or RESULT_CODE_ERROR.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    /**
     * Keys read from, and written back into, the services' reply Bundles.
     */
    public static final String KEY_MESSAGE = "Message";
    public static final String KEY_MODULE = "Module";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_RESULT = "Result";

    /**
     * Proxy from the dmservice action binding; used for Scanner on HT730, for doze mode on every
     * device, and for all modules on devices that have neither model flag nor dmiservice.
     */
    private static IDmiCtrlAidl DmiCtrlAidl = null;
    /**
     * Proxy from the Dcmo binding, tried when the main dmservice proxy is not connected.
     */
    private static IDmiCtrlAidl DmiCtrlAidlOld = null;
    /**
     * True when dmiservice was installed at construction on a device that is neither WD200 nor
     * HT730; it also decides the mapping direction in correctItemName.
     */
    private static boolean NewPackageFlag = false;
    /**
     * Module names used by the newer services; callers may also pass the lowercase legacy names
     * below.
     */
    public static final String DMI_GPS = "GPS";
    public static final String DMI_PHYSICAL_KEYBOARD = "PhysicalKeyboard";
    public static final String DMI_DOZE_MODE = "DozeMode";
    public static final String DMI_BLUETOOTH = "Bluetooth";
    public static final String DMI_WLAN = "WLAN";
    public static final String DMI_WWAN = "WWAN";
    public static final String DMI_CAMERA = "Camera";
    public static final String DMI_TOUCH = "Touch";
    public static final String DMI_FLASHLIGHT = "Flashlight";
    public static final String DMI_USB = "USB";
    public static final String DMI_VIRTUAL_KEYBOARD = "VirtualKeyboard";
    public static final String DMI_USB_MTP_MODE = "UsbMtpMode";
    /**
     * Legacy module names; correctItemName maps between these and the names above.
     */
    private static final String DMI_GPS_OLD = "gps";
    private static final String DMI_USB_OLD = "usb";
    private static final String DMI_VIRTUAL_KEYBOARD_OLD = "ime";
    private static final String DMI_PHYSICAL_KEYBOARD_OLD = "keyboard";
    private static final String DMI_FLASHLIGHT_OLD = "flash";
    private static final String DMI_USB_MTP_MODE_OLD = "usb_mtp_mode";

    /**
     * Module states as reported under the Status key; DCMO_Set accepts only ENABLE or DISABLE as a
     * request.
     */
    public static final int ENABLE = 1;
    public static final int DISABLE = 0;
    public static final int NOT_SUPPORT = 2;

    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;


    public DmiCtrl(Context context) {
        // Uses the application context, which lives as long as the process, since it is handed to
        // handlers kept in static fields.
        mContext = context.getApplicationContext();
        // WD200 binds only dmiservice, through the WD200 callback that fills wd200DmilAidl.
        if (Machine.WD200) {
            if (mServiceHandler == null)
                mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE_NEW_DMI, ACTION_BIND_SERVICE_NEW_DMI, createWD200DMIServiceConnectionCallback());

            if (mServiceChecked == -1) {
                checkDMIService();
            }
        } else if (Machine.HT730) {
            // HT730 binds dmiservice for most modules and also dmservice, which DCMO_Get and
            // DCMO_Set use for the Scanner module.
            if (mServiceHandler == null)
                mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE_NEW_DMI, ACTION_BIND_SERVICE_NEW_DMI, createDMIServiceConnectionCallback());

            if (mServiceChecked == -1) {
                checkDMIService();
            }

            // Clears the dmiservice result so the next check can record whether dmservice is
            // present.
            mServiceChecked = -1;

            if (mDmServiceHandler == null)
                mDmServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
            if (mServiceChecked == -1) {
                checkDmiCtrlService();
            }

        } else {
            // Other devices prefer dmiservice when installed, binding it by explicit component;
            // otherwise they bind dmservice and share that handler as mDmServiceHandler.
            NewPackageFlag = checkPkgExist(PKG_API_SERVICE_NEW_DMI);
            if (mServiceHandler == null)
                if (NewPackageFlag) {
                    Log.i(TAG, "DmiCtrl, com.drametix.dmiservice is Exist...");
                    ComponentName componentName = new ComponentName(PKG_API_SERVICE_NEW_DMI, CLS_API_SERVICE_NEW_DMI);
                    mServiceHandler = new ServiceHandler(mContext, componentName, ACTION_BIND_SERVICE_NEW_DMI, createDMIServiceConnectionCallback());
                } else {
                    mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
                    mDmServiceHandler = mServiceHandler;

                }
            if (mServiceChecked == -1) {
                checkDmiCtrlService();
            }

        }
        // Unconditional reset: whatever a branch above stored, the value left after construction
        // comes from the dmservice check below, so mServiceChecked == 1 means dmservice was found
        // installed.
        mServiceChecked = -1;
        // The Dcmo handler is built on every device type and serves as the last fallback in both
        // public methods and both doze helpers.
        if (mServiceHandlerOld == null)
            mServiceHandlerOld = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE_DCMO, createServiceConnectionCallbackOld());

        if (mServiceChecked == -1) {
            checkDmiCtrlService();
        }
    }

    //check pkgname exist
    private boolean checkPkgExist(String pkgName) {
        // Exact, case-sensitive match against the package names of all installed applications
        // queried with no flags.
        List<String> pkgList = getAllInstalledPkgNameList();
        return pkgList.contains(pkgName);
    }

    /**
     * Lists the package names of installed applications, leaving out empty names; a null name
     * makes equals throw inside the try, so it is skipped with a stack trace.
     */
    private List<String> getAllInstalledPkgNameList() {
        List<String> pkgList = new ArrayList<String>();
        List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(0);
        List<ApplicationInfo> ApkList = new ArrayList<ApplicationInfo>();
        // All three branches add the package, so ApkList ends up holding every installed
        // application. The flag tests only label the branches; 1 is the value of FLAG_SYSTEM.
        for (ApplicationInfo packageInfo : packages) {
            //已更新的系统应用
            if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                ApkList.add(packageInfo);
                continue;
            }
            //系统应用
            else if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                ApkList.add(packageInfo);
                continue;
            } else {
                ApkList.add(packageInfo);
            }
        }
        for (ApplicationInfo pkg : ApkList) {
            try {
                if (!pkg.packageName.equals("")) {
                    pkgList.add(pkg.packageName);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return pkgList;
    }

    /**
     * Records under DmiCtrlLock whether com.drametix.dmservice is installed; the lock lets only
     * one thread scan, and a thread arriving later sees a value other than -1 and returns.
     */
    private void checkDmiCtrlService() {
        synchronized (DmiCtrlLock) {
            if (mServiceChecked != -1)
                return;
            boolean isServiceFound = false;
            List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages)
                if (packageInfo.packageName.equals(PKG_API_SERVICE)) {
                    isServiceFound = true;
                    break;
                }
            if (isServiceFound) {
                Log.i(TAG, "DmiCtrl, package com.drametix.dmservice is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "DmiCtrl, package com.drametix.dmservice is not found");
                mServiceChecked = 0;
            }
        }
    }

    /**
     * Same check for com.drametix.dmiservice, sharing the flag and the lock, so whichever check
     * runs first after a reset decides the value.
     */
    private void checkDMIService() {
        synchronized (DmiCtrlLock) {
            if (mServiceChecked != -1)
                return;
            boolean isServiceFound = false;
            List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages)
                if (packageInfo.packageName.equals(PKG_API_SERVICE_NEW_DMI)) {
                    isServiceFound = true;
                    break;
                }
            if (isServiceFound) {
                Log.i(TAG, "DmiCtrl, package com.drametix.dmiservice is found.");
                mServiceChecked = 1;
            } else {
                Log.e(TAG, "DmiCtrl, package com.drametix.dmiservice is not found");
                mServiceChecked = 0;
            }
        }
    }


    /**
     * Builds a fresh Bundle holding only the error code and message, for paths with no service
     * reply to return.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle bResult = new Bundle();
        bResult.putInt(BUNDLE_ERROR_CODE, errorCode);
        bResult.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bResult;
    }

    /**
     * Adds the error code and message to the given Bundle, usually the service's reply, and
     * returns that same object, so the caller also receives the service's own keys.
     */
    private Bundle setBundleResult(Bundle bResult, int errorCode, String errorMsg) {
        bResult.putInt(BUNDLE_ERROR_CODE, errorCode);
        bResult.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bResult;
    }

    /**
     * Callback for the dmservice action binding; it stores the proxy in DmiCtrlAidl and clears it
     * on disconnect or binding death, which sends the public methods to their fallbacks.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, String.format("DmiCtrl, Service %s is connected", className.getShortClassName()));
                DmiCtrlAidl = IDmiCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, String.format("DmiCtrl, Service %s is disconnected", className.getShortClassName()));
                DmiCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                DmiCtrlAidl = null;
            }
        };
    }

    /**
     * Same pattern for the Dcmo binding, writing DmiCtrlAidlOld.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallbackOld() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, String.format("DmiCtrl, Service %s is connected", className.getShortClassName()));
                DmiCtrlAidlOld = IDmiCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, String.format("DmiCtrl, Service %s is disconnected", className.getShortClassName()));
                DmiCtrlAidlOld = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                DmiCtrlAidlOld = null;
            }
        };
    }

    /**
     * Fills wd200DmilAidl, which the public methods try right after the dmservice routes in their
     * first branch.
     */
    private ServiceHandler.ServiceConnectionCallback createWD200DMIServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is connected", className.getShortClassName()));
                wd200DmilAidl = IDmilAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is disconnected", className.getShortClassName()));
                wd200DmilAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                wd200DmilAidl = null;
            }
        };
    }

    /**
     * Wraps one dmiservice binder as two interfaces; isdmiServiceAidl decides which of them the
     * dmiAidl fallback branches call.
     */
    private ServiceHandler.ServiceConnectionCallback createDMIServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is connected", className.getShortClassName()));
                // On these models the fallback calls go through dmiAidl instead of dmiServiceAidl.
                // Only the EA520 test upper-cases the model first; the others must match the model
                // string's case exactly.
                if (Build.MODEL.toUpperCase().contains("EA520")||Build.MODEL.contains("HT330")||Build.MODEL.contains("EA630_Plus")||Build.MODEL.contains("HT730")) {
                    isdmiServiceAidl = false;
                }
                dmiServiceAidl = com.drametix.dmiservice.IDmiAidl.Stub.asInterface(service);
                dmiAidl = IDmiAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, String.format("DmiCtrl, DMIService %s is disconnected", className.getShortClassName()));
                dmiAidl = null;
                dmiServiceAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                dmiAidl = null;
                dmiServiceAidl = null;
            }
        };
    }

    /**
     * Throws when the calling thread's looper is the main looper; threads that have no looper,
     * such as plain worker threads, pass.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Binds the main handler unless called on the main thread, where it prints the exception and
     * returns false without binding, so the proxies keep whatever state the callbacks last left.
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
     * Creates the dmservice handler on first use and binds it; unlike the other two bind helpers
     * it does not check the calling thread.
     */
    private boolean tryToBindDMService() {
        if (mDmServiceHandler == null)
            mDmServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        return mDmServiceHandler.bindService();
    }

    /**
     * Binds the Dcmo handler behind the same main-thread guard as tryToBindService.
     */
    private boolean tryToBindServiceOld() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return mServiceHandlerOld.bindService();
    }

    /**
     * Reads a module's state. On success the service's reply comes back with errorCode 0;
     * otherwise errorCode 1 with either the reply's keys or only an error message. szModule must
     * not be null, since correctItemName calls methods on it.
     */
    public Bundle DCMO_Get(String szModule) {
        Log.i(TAG, "DmiCtrl, DCMO_Get(" + szModule + ")....");
        boolean result = false;
        int serviceStatus = NOT_SUPPORT;
        // Maps the name to the naming scheme of the active service; for example on WD200 'gps'
        // becomes 'GPS'.
        String moduleName = correctItemName(szModule);
        // Only the exact name DozeMode reaches the doze helper, because correctItemName leaves it
        // unchanged on every device type.
        if (moduleName.equals(DMI_DOZE_MODE)) {
            return getDozeMode();
        }

        Bundle bundle;
        // The checks below go by whether a callback has already set a proxy, not by what this bind
        // call returns.
        tryToBindService();
        // This ticket is released after the branches, whichever path is taken.
        long dmiTicket = mServiceHandler.getTicket();
        long dmScanTicket = -1;
        // On HT730 the Scanner module is served by dmservice, so that handler is bound and
        // ticketed too, under the same condition used for the release at the end.
        if (Machine.HT730 && moduleName.equals("Scanner")) {
            tryToBindDMService();
            dmScanTicket = mDmServiceHandler.getTicket();
        }
        // The first branch covers four routes: HT730 Scanner via DmiCtrlAidl, other HT730 modules
        // via dmiAidl, a connected WD200 proxy, and devices with neither model flag nor dmiservice
        // via DmiCtrlAidl; each also needs a non-empty name and dmservice installed.
        if ((Machine.HT730 && moduleName.equals("Scanner") && DmiCtrlAidl != null || Machine.HT730 && !moduleName.equals("Scanner") && dmiAidl != null || wd200DmilAidl != null || !NewPackageFlag && !Machine.HT730 && !Machine.WD200 && DmiCtrlAidl != null) && !moduleName.isEmpty() && mServiceChecked == 1) {
            try {
                Bundle serviceResult = null;
                // dmservice replies carry their own boolean Result, which is used as it is.
                if (Machine.HT730 && moduleName.equals("Scanner") && DmiCtrlAidl != null || !NewPackageFlag && !Machine.HT730 && !Machine.WD200 && DmiCtrlAidl != null) {
                    serviceResult = DmiCtrlAidl.GetModuleStatus(moduleName);
                    result = serviceResult.getBoolean(KEY_RESULT);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                } else if (wd200DmilAidl != null) {
                    serviceResult = wd200DmilAidl.GetModuleStatus(moduleName);
                    // dmiservice replies carry no boolean Result here; success means both Module
                    // and Status are present, and Result is written into the reply so callers find
                    // the same key as from dmservice.
                    if (serviceResult.containsKey(KEY_MODULE) && serviceResult.containsKey(KEY_STATUS))
                        result = true;
                    else  result = false;
                    serviceResult.putBoolean(KEY_RESULT, result);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                } else if (Machine.HT730 && !moduleName.equals("Scanner") && dmiAidl != null) {
                    // Same key rule as for WD200, through dmiAidl.
                    serviceResult = dmiAidl.GetModuleStatus(moduleName);
                    if (serviceResult.containsKey(KEY_MODULE) && serviceResult.containsKey(KEY_STATUS)) {
                        result = true;
                    } else {
                        result = false;
                    }
                    serviceResult.putBoolean(KEY_RESULT, result);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                }
                Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + result + ", ServiceStatus=" + serviceStatus);
                // For example, a WD200 reply holding Module=GPS and Status=1 is returned with
                // Result=true, errorCode=0 and the success message; a reply lacking Status gets
                // errorCode=1.
                if (result) {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");
                } else {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Remote or parsing failures return a new Bundle holding only errorCode 1 and the
                // exception message.
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
            }
        } else if (dmiAidl != null) {
            // Reached when dmiservice is connected but the first branch did not apply, for
            // instance on a device that is neither WD200 nor HT730 with dmiservice installed, or
            // when mServiceChecked is 0.
            Bundle serviceResult = null;
            try {
                if (!isdmiServiceAidl) {
                    serviceResult = dmiAidl.GetModuleStatus(moduleName);
                } else {
                    serviceResult = dmiServiceAidl.GetModuleStatus(moduleName);
                }
                if (serviceResult.containsKey(KEY_MODULE) && serviceResult.containsKey(KEY_STATUS)) {
                    result = true;
                } else {
                    result = false;
                }
                serviceResult.putBoolean(KEY_RESULT, result);
                serviceStatus = serviceResult.getInt(KEY_STATUS);
                Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + result + ", ServiceStatus=" + serviceStatus);
                if (result) {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");
                } else {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
                }

            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
            }
        } else if (DmiCtrlAidl == null && !Machine.WD200 && !Machine.HT730 && !moduleName.isEmpty() && mServiceChecked == 1) {
            // Last resort on devices other than WD200 and HT730: binds the Dcmo handler and holds
            // its own ticket, released before this branch ends.
            tryToBindServiceOld();
            Bundle serviceResult = null;
            long dmiTicketOld = mServiceHandlerOld.getTicket();
            try {
                if (DmiCtrlAidlOld != null) {
                    // The Dcmo service supplies a boolean Result like dmservice; while its proxy
                    // is not connected, result stays false.
                    serviceResult = DmiCtrlAidlOld.GetModuleStatus(moduleName);
                    result = serviceResult.getBoolean(KEY_RESULT);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                }
                Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + result + ", ServiceStatus=" + serviceStatus);
                if (result) {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");
                } else {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
            }
            mServiceHandlerOld.releaseTicket(dmiTicketOld);
        } else {
            // No usable proxy or precondition: only an error Bundle is returned.
            Log.e(TAG, "DmiCtrl, DmiCtrlAidl = null");
            bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
        }
        mServiceHandler.releaseTicket(dmiTicket);
        // Released under the same condition it was taken, so the -1 placeholder of dmScanTicket is
        // never passed to releaseTicket.
        if (Machine.HT730 && moduleName.equals("Scanner")) {
            mDmServiceHandler.releaseTicket(dmScanTicket);
        }
        return bundle;
    }

    /**
     * Enables (enable=1) or disables (enable=0) a module and returns a Bundle with errorCode and
     * errorMsg, plus Result and Status on every path that got a service reply.
     */
    public Bundle DCMO_Set(String szModule, int enable) {
        String cmdData = szModule;
        String errorMsg = "";
        String moduleName = "";
        boolean result = true;
        int serviceStatus = NOT_SUPPORT;
        Log.i(TAG, "DmiCtrl, DCMO_Set, CmdData = " + szModule + ", enable=" + enable);
        // Rejects null or empty names before any binding, so these early returns take no ticket.
        if (TextUtils.isEmpty(cmdData))
            return setBundleResult(RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set failed: cmdData cannot be empty.");

        // For example, enable=2 returns errorCode 1 with the range message; NOT_SUPPORT is never a
        // valid request.
        if (enable != ENABLE && enable != DISABLE) {
            errorMsg = "DmiCtrl, DCMO_Set failed, parameter enable is out of range (0 or 1).";
            return setBundleResult(RESULT_CODE_ERROR, errorMsg);
        }
        moduleName = correctItemName(cmdData);
        Log.d(TAG, "DCMO_Set: cmdData after correction: " + moduleName);
        // Doze mode goes through setDozeMode, which talks to dmservice or the Dcmo binding
        // directly.
        if (moduleName.equals(DMI_DOZE_MODE)) {
            return setDozeMode(enable);
        }
        Bundle bundle = null;
        tryToBindService();
        // Tickets follow the same pairing as in DCMO_Get.
        long dmiTicket = mServiceHandler.getTicket();
        long dmScanTicket = -1;
        if (Machine.HT730 && moduleName.equals("Scanner")) {
            tryToBindDMService();
            dmScanTicket = mDmServiceHandler.getTicket();
        }
        // Same routing condition as in DCMO_Get.
        if ((Machine.HT730 && moduleName.equals("Scanner") && DmiCtrlAidl != null || Machine.HT730 && !moduleName.equals("Scanner") && dmiAidl != null || wd200DmilAidl != null || !NewPackageFlag && !Machine.HT730 && !Machine.WD200 && DmiCtrlAidl != null) && !moduleName.isEmpty() && mServiceChecked == 1) {
            try {
                Bundle serviceResult = null;
                // dmservice reports the outcome in a boolean Result and the new state in Status.
                if (Machine.HT730 && moduleName.equals("Scanner") && DmiCtrlAidl != null || !NewPackageFlag && !Machine.HT730 && !Machine.WD200 && DmiCtrlAidl != null) {
                    if (enable == ENABLE) serviceResult = DmiCtrlAidl.EnableModule(moduleName);
                    else serviceResult = DmiCtrlAidl.DisableModule(moduleName);

                    result = serviceResult.getBoolean(KEY_RESULT);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                } else if (wd200DmilAidl != null) {
                    if (enable == ENABLE) serviceResult = wd200DmilAidl.EnableModule(moduleName);
                    else serviceResult = wd200DmilAidl.DisableModule(moduleName);
                    // The WD200 reply's Result is an int code, success when it equals
                    // RESULT_CODE_SUCCESS; the state after the change comes from a second
                    // GetModuleStatus call, defaulting to NOT_SUPPORT when Status is absent.
                    if (serviceResult.containsKey(KEY_MODULE) && serviceResult.containsKey(KEY_RESULT)) {
                        if (serviceResult.getInt(KEY_RESULT) == RESULT_CODE_SUCCESS) {
                            result = true;
                        } else {
                            result = false;
                        }
                        Bundle wd200StatusServiceResult = wd200DmilAidl.GetModuleStatus(moduleName);
                        serviceStatus = wd200StatusServiceResult.getInt(KEY_STATUS, NOT_SUPPORT);
                    } else {
                        // A reply missing Module or Result counts as failure with status
                        // NOT_SUPPORT.
                        result = false;
                        serviceStatus = NOT_SUPPORT;
                    }
                } else if (Machine.HT730 && !moduleName.equals("Scanner") && dmiAidl != null) {
                    if (enable == ENABLE) serviceResult = dmiAidl.EnableModule(moduleName);
                    else serviceResult = dmiAidl.DisableModule(moduleName);
                    // Same int-code rule and follow-up status read as for WD200, through dmiAidl.
                    if (serviceResult.containsKey(KEY_MODULE) && serviceResult.containsKey(KEY_RESULT)) {
                        if (serviceResult.getInt(KEY_RESULT) == RESULT_CODE_SUCCESS) {
                            result = true;
                        } else {
                            result = false;
                        }
                        Bundle StatusServiceResult = dmiAidl.GetModuleStatus(moduleName);
                        serviceStatus = StatusServiceResult.getInt(KEY_STATUS, NOT_SUPPORT);
                    } else {
                        result = false;
                        serviceStatus = NOT_SUPPORT;
                    }
                } else {
                    result = false;
                }
                Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + result + ", ServiceStatus=" + serviceStatus);
                if (result) {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                } else {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                }

                // Overwrites Result with a boolean, replacing any int code from a dmiservice
                // reply; for example Module=USB, Result=0 and a status read of 1 give Result=true,
                // Status=1, errorCode 0.
                bundle.putBoolean(KEY_RESULT, result);
                bundle.putInt(KEY_STATUS, serviceStatus);
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.DCMO_Set exception: %s", e.getMessage()));
            }
        } else if (dmiAidl != null) {//check new aidl ok
            // The interface called follows isdmiServiceAidl, both for the change and for the
            // status read after it.
            Bundle serviceResult = null;
            try {
                if (!isdmiServiceAidl) {
                    if (enable == ENABLE) serviceResult = dmiAidl.EnableModule(moduleName);
                    else serviceResult = dmiAidl.DisableModule(moduleName);
                } else {
                    if (enable == ENABLE) serviceResult = dmiServiceAidl.EnableModule(moduleName);
                    else serviceResult = dmiServiceAidl.DisableModule(moduleName);
                }
                if (serviceResult.containsKey(KEY_MODULE) && serviceResult.containsKey(KEY_RESULT)) {
                    if (serviceResult.getInt(KEY_RESULT) == RESULT_CODE_SUCCESS) {
                        result = true;
                    } else {
                        result = false;
                    }
                    // The service's Message, when non-empty, replaces the default errorMsg chosen
                    // below.
                    errorMsg = serviceResult.getString(KEY_MESSAGE);
                    Bundle StatusServiceResult = null;
                    if (!isdmiServiceAidl) {
                        StatusServiceResult = dmiAidl.GetModuleStatus(moduleName);
                    } else {
                        StatusServiceResult = dmiServiceAidl.GetModuleStatus(moduleName);
                    }

                    serviceStatus = StatusServiceResult.getInt(KEY_STATUS, NOT_SUPPORT);
                } else {
                    // Without Module and Result keys, the reply is read like a dmservice reply, as
                    // a boolean Result and a Status.
                    result = serviceResult.getBoolean(KEY_RESULT);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                }
                Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + result + ", ServiceStatus=" + serviceStatus);
                if (result) {
                    if (TextUtils.isEmpty(errorMsg))
                        bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                    else
                        bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, errorMsg);
                } else {
                    if (TextUtils.isEmpty(errorMsg))
                        bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                    else
                        bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, errorMsg);
                }

                bundle.putBoolean(KEY_RESULT, result);
                bundle.putInt(KEY_STATUS, serviceStatus);
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
            }
        } else if (DmiCtrlAidl == null && !Machine.WD200 && !Machine.HT730 && !moduleName.isEmpty() && mServiceChecked == 1) {
            // Dcmo fallback, as in DCMO_Get; errorMsg is only filled by the dmiAidl branch, so
            // here the default messages are used.
            tryToBindServiceOld();
            long dmiTicketOld = mServiceHandlerOld.getTicket();
            Bundle serviceResult = null;
            try {
                // result starts true for the whole method, so it is cleared here; while the Dcmo
                // proxy is not connected the set counts as failed.
                result = false;
                if (DmiCtrlAidlOld != null) {
                    if (enable == ENABLE)
                        serviceResult = DmiCtrlAidlOld.EnableModule(moduleName);
                    else
                        serviceResult = DmiCtrlAidlOld.DisableModule(moduleName);

                    result = serviceResult.getBoolean(KEY_RESULT);
                    serviceStatus = serviceResult.getInt(KEY_STATUS);
                }
                Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + result + ", ServiceStatus=" + serviceStatus);
                if (result) {
                    if (TextUtils.isEmpty(errorMsg))
                        bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                    else
                        bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, errorMsg);

                } else {
                    if (TextUtils.isEmpty(errorMsg))
                        bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                    else
                        bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, errorMsg);
                }
                // These literal keys equal KEY_RESULT and KEY_STATUS.
                bundle.putBoolean("Result", result);
                bundle.putInt("Status", serviceStatus);

            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));
            }
            mServiceHandlerOld.releaseTicket(dmiTicketOld);
        } else {
            Log.e(TAG, "DmiCtrl, DCMO_Set, DmiCtrlAidl = null");
            bundle = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
        }
        mServiceHandler.releaseTicket(dmiTicket);
        if (Machine.HT730 && moduleName.equals("Scanner")) {
            mDmServiceHandler.releaseTicket(dmScanTicket);
        }
        return bundle;
    }

    /**
     * Tries dmservice first, then the Dcmo binding. When a call returns, the code follows the
     * KEY_RESULT the service put in the reply, as in DCMO_Get.
     */
    private Bundle getDozeMode() {
        Bundle bundle = null;
        // Doze mode always goes to dmservice first, whatever the device type and whether
        // dmiservice exists.
        tryToBindDMService();
        if (DmiCtrlAidl != null) {
            try {
                Bundle serviceResult = DmiCtrlAidl.GetModuleStatus(DMI_DOZE_MODE);
                Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + serviceResult.getBoolean(KEY_RESULT) + ", ServiceStatus=" + serviceResult.getInt(KEY_STATUS));
                if (serviceResult.getBoolean(KEY_RESULT))
                    bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");
                else
                    bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");

            } catch (Exception e) {
                e.printStackTrace();
                // On exception the raw exception message becomes errorMsg, without the prefix
                // DCMO_Get uses.
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
            return bundle;
        } else {
            // Reached only while the dmservice proxy is not connected; unlike the dmservice bind,
            // this one refuses to run on the main thread.
            tryToBindServiceOld();
            if (DmiCtrlAidlOld != null) {
                try {
                    Bundle serviceResult = DmiCtrlAidlOld.GetModuleStatus(DMI_DOZE_MODE);
                    Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + serviceResult.getBoolean(KEY_RESULT) + ", ServiceStatus=" + serviceResult.getInt(KEY_STATUS));
                    if (serviceResult.getBoolean(KEY_RESULT))
                        bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");
                    else
                        bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");

                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
                }
                return bundle;
            }
        }
        // Neither proxy is connected.
        Log.e(TAG, "DmiCtrl, getDozeMode, DmiCtrlAidl = null");
        return setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
    }

    /**
     * Sets doze mode through dmservice, else through the Dcmo binding, returning the service's
     * reply marked with errorCode 0 or 1.
     */
    private Bundle setDozeMode(int enable) {
        Bundle bundle = null;
        boolean result = false;
        // -1 marks that no enable or disable call was made.
        int status = -1;
        tryToBindDMService();
        if (DmiCtrlAidl != null) {
            try {
                Bundle serviceResult = null;
                if (enable == DmiCtrl.ENABLE) {
                    serviceResult = DmiCtrlAidl.EnableModule(DMI_DOZE_MODE);
                    bundle = serviceResult;
                    result = serviceResult.getBoolean(KEY_RESULT);
                    status = serviceResult.getInt(KEY_STATUS);

                } else if (enable == DmiCtrl.DISABLE) {
                    serviceResult = DmiCtrlAidl.DisableModule(DMI_DOZE_MODE);
                    bundle = serviceResult;
                    result = serviceResult.getBoolean(KEY_RESULT);
                    status = serviceResult.getInt(KEY_STATUS);
                } else {
                    // Reached only for an enable other than 0 or 1; serviceResult stays null and
                    // result false, so this error Bundle is what gets returned.
                    bundle = setBundleResult(RESULT_CODE_ERROR, "enable is invalid: " + enable);
                }
                // When the service reports a failure, its Bundle is returned with the error code and
                // message added.
                if (result && status != -1) {
                    // Adds errorCode 0 and the message to the reply, then writes back Result and
                    // Status with the values already read from it.
                    bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                    bundle.putBoolean(KEY_RESULT, result);
                    bundle.putInt(KEY_STATUS, status);
                } else if (serviceResult != null) {
                    bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
            }
            return bundle;
        } else {
            // Dcmo fallback with the same rules as the dmservice path above.
            tryToBindServiceOld();
            if (DmiCtrlAidlOld != null) {
                try {
                    Bundle serviceResult = null;
                    if (enable == DmiCtrl.ENABLE) {
                        serviceResult = DmiCtrlAidlOld.EnableModule(DMI_DOZE_MODE);
                        bundle = serviceResult;
                        result = serviceResult.getBoolean(KEY_RESULT);
                        status = serviceResult.getInt(KEY_STATUS);

                    } else if (enable == DmiCtrl.DISABLE) {
                        serviceResult = DmiCtrlAidlOld.DisableModule(DMI_DOZE_MODE);
                        bundle = serviceResult;
                        result = serviceResult.getBoolean(KEY_RESULT);
                        status = serviceResult.getInt(KEY_STATUS);

                    } else {
                        bundle = setBundleResult(RESULT_CODE_ERROR, "enable is invalid: " + enable);
                    }
                    if (result && status != -1) {
                        bundle = setBundleResult(serviceResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
                        bundle.putBoolean(KEY_RESULT, result);
                        bundle.putInt(KEY_STATUS, status);
                    } else if (serviceResult != null) {
                        bundle = setBundleResult(serviceResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
                }
                return bundle;
            }
        }
        // Neither proxy is connected.
        Log.e(TAG, "DmiCtrl, setDozeMode, DmiCtrlAidl = null");
        return setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");
    }

    /**
     * Translates module names between the two naming schemes. On WD200, HT730 or with dmiservice,
     * legacy names match case-insensitively and become new names, e.g. 'USB_MTP_MODE' becomes
     * 'UsbMtpMode'; any other name comes back unchanged, case included.
     */
    private String correctItemName(String name) {
        if (Machine.WD200 || Machine.HT730 || NewPackageFlag) {
            String lowerName = name.toLowerCase();
            switch (lowerName) {
                case DMI_GPS_OLD:
                    return DMI_GPS;
                case DMI_USB_OLD:
                    return DMI_USB;
                case DMI_VIRTUAL_KEYBOARD_OLD:
                    return DMI_VIRTUAL_KEYBOARD;
                case DMI_PHYSICAL_KEYBOARD_OLD:
                    return DMI_PHYSICAL_KEYBOARD;
                case DMI_FLASHLIGHT_OLD:
                    return DMI_FLASHLIGHT;
                case DMI_USB_MTP_MODE_OLD:
                    return DMI_USB_MTP_MODE;
            }
            return name;
        } else {
            // Legacy devices: only exact new names are mapped to legacy ones, e.g. 'Flashlight'
            // becomes 'flash' while 'flashlight' passes through unchanged.
            switch (name) {
                case DMI_GPS:
                    return DMI_GPS_OLD;
                case DMI_USB:
                    return DMI_USB_OLD;
                case DMI_VIRTUAL_KEYBOARD:
                    return DMI_VIRTUAL_KEYBOARD_OLD;
                case DMI_PHYSICAL_KEYBOARD:
                    return DMI_PHYSICAL_KEYBOARD_OLD;
                case DMI_FLASHLIGHT:
                    return DMI_FLASHLIGHT_OLD;
                case DMI_USB_MTP_MODE:
                    return DMI_USB_MTP_MODE_OLD;

            }
            return name;
        }
    }
}
