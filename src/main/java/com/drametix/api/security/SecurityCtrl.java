/*
 * Gives apps a Bundle-returning wrapper over two remote services reached through AIDL: one sets
 * ADB debugging, the other reads and changes the lockscreen type. The constructor stores the
 * application context and creates one ServiceHandler per service per process. Each handler gets a
 * connection callback that sets or clears a static interface field. Each public call whose
 * arguments pass binds from a background thread, takes a ticket from the handler and reads the
 * static interface once into a local. It then calls the service, turns the reply or any exception
 * into errorCode/errorMsg, and releases the ticket. All state is static, so every instance shares
 * the same connections and context.
 */
package com.drametix.api.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmiservice.IDmiAidl;
import com.drametix.dmservice.ISecurityCtrlAidl;

import java.util.Iterator;
import java.util.List;

public class SecurityCtrl {
    private static final String TAG = "DrametixSDK";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.security";
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";    
    private static final String DMI_ACTION_BIND_SERVICE = "com.drametix.dmiservice.action.bind";
    private static final String DMIPKG_API_SERVICE  = "com.drametix.dmiservice";
    
    /**
     * Keys under which each returned Bundle carries its result, with the code being
     * RESULT_CODE_SUCCESS (0) or RESULT_CODE_ERROR (1).
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    
    public static final int RESULT_CODE_ERROR = 1;
    public static final int RESULT_CODE_SUCCESS = 0;
          
    /**
     * Set by the connection callback when the security service connects and cleared on disconnect
     * or binding death; while it is null, setAdbDebugging reports an error instead of calling the
     * service.
     */
    private static ISecurityCtrlAidl SecurityCtrlAidl;
    private static IDmiAidl dmiAidl;
    /**
     * -1 means the package scan has not run yet; once checkSecurityCtrlService sets it, later
     * constructions in the process skip the scan.
     */
    private static int mServiceChecked = -1;
    private static ServiceHandler mServiceHandler;    
    private static ServiceHandler mDmiServiceHandler; 
    /**
     * Overwritten by each constructor with the application context, which binding and the package
     * scan use.
     */
    private static Context mContext;    
    
    private Bundle setBundleResult(int errorCode, String errorMsg){
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(BUNDLE_ERROR_MSG, errorMsg);        
        return bundle;
    }
    
    /**
     * Writes the result into the caller's Bundle and returns that same object, so any other keys
     * already in it are kept.
     */
    private Bundle setBundleResult(Bundle outBundle, int errorCode, String errorMsg){       
        outBundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        outBundle.putString(BUNDLE_ERROR_MSG, errorMsg);        
        return outBundle;
    }
    
    /**
     * Wraps the binder into ISecurityCtrlAidl and keeps it in the static field that
     * setAdbDebugging reads; disconnect and binding death both clear it, so later calls get an
     * error Bundle instead of a stale interface.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback(){
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {               
                Log.i(TAG, String.format("SecurityCtrl, Service %s is connected", name.getShortClassName()));
                SecurityCtrlAidl = ISecurityCtrlAidl.Stub.asInterface(service);
            }
                        
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("SecurityCtrl, Service %s is disconnected", name.getShortClassName()));
                SecurityCtrlAidl = null;
            }
            
            @Override
            public void onBindingDied(ComponentName name) {                            
                SecurityCtrlAidl = null;
            }              
        };
    }
    
    /**
     * Same pattern for the dmi service, feeding dmiAidl, which the two lockscreen calls read.
     */
    private ServiceHandler.ServiceConnectionCallback createDmiServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback(){
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {               
                Log.i(TAG, String.format("SecurityCtrl, Service %s is connected", name.getShortClassName()));
                dmiAidl = IDmiAidl.Stub.asInterface(service);
            }
                        
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, String.format("SecurityCtrl, Service %s is disconnected", name.getShortClassName()));
                dmiAidl = null;
            }
            
            @Override
            public void onBindingDied(ComponentName name) {                            
                dmiAidl = null;
            }              
        };
    }
    
    /**
     * Throws only when the current thread runs the main looper; threads without a looper and other
     * looper threads pass.
     */
    private void ensureNotOnMainThread(Context context) throws IllegalStateException{
        Looper myLooper = Looper.myLooper();
        if (myLooper != null && myLooper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }
    
    /**
     * Returns false without binding when called on the main thread, printing the stack trace
     * instead of throwing; callers ignore the result and rely on the later null check of the
     * static interface.
     */
    private boolean tryToBindService(){
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }        
        return mServiceHandler.bindService();
    }
    
    private boolean tryToBindDmiService(){
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }        
        return mDmiServiceHandler.bindService();
    }
        
    /**
     * Scans every installed application for the security service package and records the outcome
     * in mServiceChecked; returns at once when the check has already run.
     */
    private void checkSecurityCtrlService(){
        if (mServiceChecked != -1) return;
        
        boolean isFindPackage = false;        
        PackageManager packageManager = mContext.getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        Iterator<ApplicationInfo> iApps = list.iterator();        
        while (iApps.hasNext()) {           
            ApplicationInfo applicationInfo = iApps.next();
            String packageName = applicationInfo.packageName;
            if ( packageName.equals(PKG_API_SERVICE) ){
                isFindPackage = true;
                break;
            }
        }
        
        // 1 = service package installed, 0 = not installed
        if (isFindPackage){
            Log.i(TAG, "SecurityCtrl, package com.drametix.dmservice is found.");
            mServiceChecked = 1;           
        }else{
            Log.e(TAG, "SecurityCtrl, package com.drametix.dmservice is not found");
            mServiceChecked = 0; 
        }         
    }
      
    /**
     * The static interface is read into a local once, so a disconnect on another thread cannot
     * null it between the check and the call; a null reply bundle throws inside the try and comes
     * back as an error Bundle.
     */
    public Bundle setAdbDebugging(boolean enabled) {
        tryToBindService();
        long nTicket = mServiceHandler.getTicket();
        Log.i(TAG, "SecurityCtrl, setAdbDebugging(), enabled: " + enabled);
        ISecurityCtrlAidl aidl = SecurityCtrlAidl;
        Bundle result;        
        if(null != aidl) {
            try{
                Bundle bundle = aidl.setAdbDebugging(enabled);
                // Only errorCode and errorMsg are copied into a fresh Bundle; any other keys the
                // service returned are dropped.
                result = setBundleResult(bundle.getInt("errorCode"), bundle.getString("errorMsg"));
            } catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("SecurityCtrlAidl.setAdbDebugging exception: %s", e.getMessage()));
            }
        }else{
            result = setBundleResult(RESULT_CODE_ERROR, "SecurityCtrlAidl is null.");
        }
        // Reached on every path after getTicket, so each ticket taken here is released.
        mServiceHandler.releaseTicket(nTicket);  
        return result;        
    }
    
    /**
     * The application context is kept so the static field does not hold an Activity. The security
     * and dmi handlers are created once per process.
     */
    public SecurityCtrl(Context context) {        
        mContext = context.getApplicationContext();
        if (null == mServiceHandler) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, 
                    ACTION_BIND_SERVICE, this.createServiceConnectionCallback());
        }
        
        // The package scan runs only on the first construction in the process; later instances
        // reuse the stored outcome.
        if (mServiceChecked == -1){
            checkSecurityCtrlService();
        }    
        
        if (null == mDmiServiceHandler) {
            mDmiServiceHandler = new ServiceHandler(mContext, DMIPKG_API_SERVICE,
                    DMI_ACTION_BIND_SERVICE, this.createDmiServiceConnectionCallback());
        }
    }
    
    /**
     * The dmi service reports its status under Result and Message; these are mirrored into
     * errorCode and errorMsg in the same Bundle, defaulting to 1 and empty when absent. For
     * example a reply with Result 0 and Message "OK" comes back with errorCode 0 and errorMsg "OK"
     * beside the original keys. A null reply throws and is caught as an error.
     */
    public Bundle LockscreenGetType(){
        tryToBindDmiService();
        long nTicket = mDmiServiceHandler.getTicket();
        Bundle result = null;
        try{
            IDmiAidl aidl = dmiAidl;
            if (null != aidl) {
                result = aidl.LockscreenGetType();
                int errorCode = result.getInt("Result", 1);
                String errorMsg = result.getString("Message", "");
                result.putInt(BUNDLE_ERROR_CODE, errorCode);
                result.putString(BUNDLE_ERROR_MSG, errorMsg);
            }
            else {
                result = setBundleResult(RESULT_CODE_ERROR, "SecurityCtrl DmiAidl is null.");
            }
        } catch (Exception e){
            result = setBundleResult(RESULT_CODE_ERROR, "SecurityCtrl DmiAidl LockscreenGetType function is not defined." + e.getMessage());
        }        
        mDmiServiceHandler.releaseTicket(nTicket);
        return result;        
    }

    /**
     * Both types must be one of PIN, Password, None or Swipe, matched case-sensitively; an
     * unsupported value returns an error before any binding or ticket. Neither type may be null,
     * since equals is called on them.
     */
    public Bundle LockscreenSetType(String newType,String newPassword,String curType,String curPassword){
        if (!newType.equals("PIN") && !newType.equals("Password") && !newType.equals("None") && !newType.equals("Swipe")) {
            return setBundleResult(RESULT_CODE_ERROR, "SecurityCtrl LockscreenSetType newType is not supported.");
        }

        if (!curType.equals("PIN") && !curType.equals("Password") && !curType.equals("None") && !curType.equals("Swipe")) {
            return setBundleResult(RESULT_CODE_ERROR, "SecurityCtrl LockscreenSetType curType is not supported.");
        }

        tryToBindDmiService();
        long nTicket = mDmiServiceHandler.getTicket();
        Bundle result = null;
        try{
            IDmiAidl aidl = dmiAidl;
            if (null != aidl) {
                // Reply handling matches LockscreenGetType: Result and Message are mirrored in
                // place into errorCode and errorMsg.
                result = aidl.LockscreenSetType(newType,newPassword,curType,curPassword);
                int errorCode = result.getInt("Result", 1);
                String errorMsg = result.getString("Message", "");
                result.putInt(BUNDLE_ERROR_CODE, errorCode);
                result.putString(BUNDLE_ERROR_MSG, errorMsg);
            }
            else {
                result = setBundleResult(RESULT_CODE_ERROR, "SecurityCtrl DmiAidl is null.");
            }
        } catch (Exception e){
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, "SecurityCtrl DmiAidl LockscreenSetType function is not defined or IllegalArgumentException. " + e.getMessage());
        }
        mDmiServiceHandler.releaseTicket(nTicket);
        return result;
    }
}
