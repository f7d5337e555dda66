/*
 * Wraps a bound remote keypad-control service behind blocking calls that each return a Bundle
 * carrying an error code and message. The constructor stores the application context, creates one
 * shared ServiceHandler whose connection callback keeps a static AIDL proxy current, and checks
 * once per process whether the service package is installed. Each public setter or getter tries to
 * bind, takes a ticket from the handler, calls the proxy if one is connected, and releases the
 * ticket before returning. A missing proxy or any thrown exception becomes an error Bundle. All
 * state is static, so every instance shares one handler, one proxy and one install check.
 */
package com.drametix.api.keypad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.api.util.ServiceHandler.ServiceConnectionCallback;
import com.drametix.dmservice.IKeypadCtrlAidl;

import java.util.List;

public class KeypadCtrl {
    	private final static String TAG= "DrametixSDK";
    	private static final String PKG_API_SERVICE= "com.drametix.dmservice";
    	private static final String ACTION_BIND_SERVICE= "com.drametix.dmservice.action.keypadctrl";
        /**
         * Install check state shared by all instances: -1 means not yet checked, 1 means the
         * package was found and 0 means it was not. It leaves -1 once per process.
         */
        private static int mServiceChecked= -1;
        /**
         * Set by onServiceConnected and cleared to null on disconnect or binding death. Public
         * calls read it once into a local so the null check and the remote call use the same
         * reference.
         */
        private static IKeypadCtrlAidl KeypadCtrlAidl = null;
        /**
         * Created by the first constructor call only; later instances reuse it along with the
         * callback built by that first instance.
         */
        private static ServiceHandler mServiceHandler;
        /**
         * Overwritten by every constructor, but always with the application context, so each
         * instance stores the same process-wide value.
         */
        private static Context mContext;

        /**
         * Codes written by setBundleResult for locally built errors; Bundles returned by the
         * service pass through with whatever code the service set.
         */
        public static final int RESULT_CODE_SUCCESS= 0;
        public static final int RESULT_CODE_ERROR= 1;

        /**
         * Keys under which setBundleResult stores the code and message.
         */
        public static final String BUNDLE_ERROR_CODE= "errorCode";
        public static final String BUNDLE_ERROR_MSG= "errorMsg";

        /**
         * A second instance changes no shared state except mContext, because the handler and
         * install check are guarded below.
         */
        public KeypadCtrl(Context context) {
            mContext= context.getApplicationContext();

            if(null == mServiceHandler) {
                mServiceHandler= new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
            }

            // The package scan runs on the constructing thread, and only while the state is still
            // -1; checkKeypadCtrlService repeats the same guard itself.
            if(-1 == mServiceChecked) {
                checkKeypadCtrlService();
            }
        }

        /***
         * Description: check if the service package is installed
         */
        private void checkKeypadCtrlService() {
            if(mServiceChecked != -1) {
                return;
            }else {
                boolean isInstalled= false;
                List<ApplicationInfo> packages;
                PackageManager pm;

                pm= mContext.getPackageManager();
                // Lists every installed application and compares package names exactly; the loop
                // stops at the first match.
                packages= pm.getInstalledApplications(0);
                for(ApplicationInfo packageInfo : packages) {
                    if(packageInfo.packageName.equals(PKG_API_SERVICE)) {
                        isInstalled= true;
                        break;
                    }
                }

                // The outcome is logged and cached. A missing package is stored as 0, and later
                // constructors do not scan again.
                if(isInstalled) {
                    Log.i(TAG, "KeypadCtrl, package " + PKG_API_SERVICE + " is found.");
                    mServiceChecked= 1;
                }else {
                    Log.e(TAG, "KeypadCtrl, package " + PKG_API_SERVICE + " is not found");
                    mServiceChecked= 0;
                }
            }
        }

        /**
         * Builds a fresh Bundle holding only the code and message; every locally produced error
         * result comes from here.
         */
        private Bundle setBundleResult(int errorCode, String errorMsg) {
            Bundle bundle;

            bundle= new Bundle();
    	    bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
    	    bundle.putString(BUNDLE_ERROR_MSG, errorMsg);

    	    return bundle;
        }
        
    	/**
    	 * The callback only swaps the static proxy. A public call made before a connection arrives
    	 * finds it null and returns the "KeypadCtrlAidl is null." error.
    	 */
    	private ServiceConnectionCallback createServiceConnectionCallback() {
    		return new ServiceConnectionCallback() {

    			@Override
    			public void onServiceConnected(ComponentName name, IBinder service) {
    				Log.i(TAG, String.format("KeypadCtrl, Service %s is connected", name.getShortClassName()));
    				// asInterface wraps the raw binder so later calls go through the generated
    				// AIDL proxy.
    				KeypadCtrlAidl= IKeypadCtrlAidl.Stub.asInterface(service);
    			}

    			@Override
    			public void onServiceDisconnected(ComponentName name) {
    				Log.i(TAG, String.format("KeypadCtrl, Service %s is disconnected", name.getShortClassName()));
    				KeypadCtrlAidl= null;
    			}

    			@Override
    			public void onBindingDied(ComponentName name) {
    				// Handled like a disconnect: the proxy is cleared so calls report the null
    				// error and do not use a dead binder.
    				KeypadCtrlAidl= null;
    			}
    			
    		};
    	}
    	
        /**
         * Throws an exception if invoked on the main thread.
         */
        private void ensureNotOnMainThread(Context context) throws IllegalStateException {
            // A thread with no Looper gets null here and passes; only a thread whose Looper is the
            // main Looper makes this throw.
            Looper looper = Looper.myLooper();
            if (looper != null && looper == context.getMainLooper()) {
                throw new IllegalStateException(
                        "calling this from your main thread can lead to deadlock");
            }
        }    	

    	/**
    	 * On the main thread this prints the exception and returns false without binding. The
    	 * callers do not check the result and go on with whatever proxy is already cached.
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
    	 * Sends the sound flag and returns the service's Bundle unchanged on success.
    	 */
    	public Bundle setSound(boolean enable) {
    		Bundle errorInfo;

    		tryToBindService();
    		// Taken after the bind attempt. It is released after the remote call on every path:
    		// success, null proxy and caught exception.
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, setSound(), enable=" + enable);
    		// A single read of the shared proxy, so a disconnect between the check and the call
    		// cannot null it mid-use.
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.setSound(enable);
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.setSound exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		// Pairs with the getTicket call above; it is reached after both branches.
    		mServiceHandler.releaseTicket(ticket);
    		return errorInfo;
    	} 

    	
        /**
         * Returns the service's Bundle unchanged on success; the log reads its enable key.
         */
        public Bundle getSound() {
        	Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, getSound()");
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getSound();
    				// Bundle.getInt reports 0 when the enable key is absent. If the service
    				// returned null, this line throws NullPointerException, and the catch below
    				// turns it into an error Bundle.
    				Log.i(TAG, "KeypadCtrl, getSound(), getSound=" +  errorInfo.getInt("enable"));
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.getSound exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return errorInfo;
    	}	 
        
        
    	/**
    	 * Same flow as setSound, for the vibration flag.
    	 */
    	public Bundle setVibration(boolean enable) {
    		Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, setVibration(), enable=" + enable);
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.setVibration(enable);
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.setVibration exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);
    		return errorInfo;
    	}
    	
        /**
         * Same flow as getSound. The log reads the enable key, and a null result from the service
         * reaches the catch below.
         */
        public Bundle getVibration() {
        	Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, getVibration()");
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getVibration();
    				Log.i(TAG, "KeypadCtrl, getVibration(), getVibration=" +  errorInfo.getInt("enable"));
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.getVibration exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return errorInfo;
    	}	         
        
    	/**
    	 * Same flow as setSound, for the backlight flag.
    	 */
    	public Bundle setBacklight(boolean enable) {
    		Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, setBacklight(), enable=" + enable);
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.setBacklight(enable);
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.setBacklight exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);
    		return errorInfo;
    	}
    	
        /**
         * Same flow as getSound, for the backlight flag.
         */
        public Bundle getBacklight() {
        	Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, getBacklight()");
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getBacklight();
    				Log.i(TAG, "KeypadCtrl, getBacklight(), getBacklight=" +  errorInfo.getInt("enable"));
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.getBacklight exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return errorInfo;
    	}	        
        
    	/**
    	 * The mode is passed to the service without a range check here; the service's Bundle is
    	 * returned as is.
    	 */
    	public Bundle setMode(int mode) {
    		Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, setMode(), mode=" + mode);
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.setMode(mode);
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.setMode exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);
    		return errorInfo;
    	}
    	
        /**
         * Same flow as getSound, but the log reads the mode key instead of enable.
         */
        public Bundle getMode() {
        	Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, getMode()");
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getMode();
    				Log.i(TAG, "KeypadCtrl, getMode(), getMode=" +  errorInfo.getInt("mode"));
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.getMode exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return errorInfo;
    	}      
    	
    	/**
    	 * Same flow as setSound, for the function-mode flag.
    	 */
    	public Bundle setFunctionMode(boolean enable) {
    		Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, setFunctionMode(), enable=" + enable);
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.setFunctionMode(enable);
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.setFunctionMode exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);
    		return errorInfo;
    	}
    	
        /**
         * Same flow as getSound. A null result from the service makes the log line throw, which
         * the catch below turns into an error Bundle.
         */
        public Bundle getFunctionMode() {
        	Bundle errorInfo= null;

    		tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeypadCtrl, getFunctionMode()");
    		IKeypadCtrlAidl aidl= KeypadCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getFunctionMode();
    				Log.i(TAG, "KeypadCtrl, getFunctionMode(), getFunctionMode=" +  errorInfo.getInt("enable"));
    			}catch (Exception e) {
    				e.printStackTrace();
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeypadCtrlAidl.getFunctionMode exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeypadCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return errorInfo;
    	}	            
}
