/*
 * Wraps a bound remote location service behind blocking calls that each return a Bundle with an
 * error code and message. The constructor stores the application context, creates one shared
 * ServiceHandler whose callback keeps a static AIDL proxy current, and checks once per process
 * whether the service package is installed. Each public call tries to bind, takes a ticket from
 * the handler, calls the proxy if connected, and releases the ticket. Service results are
 * normalized. setLocationMode validates and adjusts its mode and keeps only the code and message.
 * The getters return every service key plus guaranteed errorCode and errorMsg entries.
 */
package com.drametix.api.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.api.util.ServiceHandler.ServiceConnectionCallback;
import com.drametix.dmservice.ILocationCtrlAidl;

import java.util.List;

public class LocationCtrl {
    	private final static String TAG= "DrametixSDK";
    	private static final String PKG_API_SERVICE= "com.drametix.dmservice";
    	private static final String ACTION_BIND_SERVICE= "com.drametix.dmservice.action.location";
        /**
         * Install check state shared by all instances: -1 means not yet checked, 1 means found and
         * 0 means not found.
         */
        private static int mServiceChecked= -1;
        /**
         * Set on connect and cleared on disconnect or binding death. Public calls copy it to a
         * local before use so the null check and the call see one reference.
         */
        private static ILocationCtrlAidl LocationCtrlAidl = null;
        /**
         * Created by the first constructor call only; later instances reuse it.
         */
        private static ServiceHandler mServiceHandler;
        /**
         * Replaced by every constructor, always with the application context.
         */
        private static Context mContext;
    	
    	/**
    	 * Codes written into locally built Bundles. A service Bundle without an errorCode key
    	 * reads back as 0, the same as success.
    	 */
    	public static final int RESULT_CODE_SUCCESS= 0;
        public static final int RESULT_CODE_ERROR= 1;

        public static final String BUNDLE_ERROR_CODE= "errorCode";
        public static final String BUNDLE_ERROR_MSG= "errorMsg";
        

        /**
         * Only mContext changes on later constructions; the handler and the install scan are
         * guarded to run once.
         */
        public LocationCtrl(Context context) {
            mContext= context.getApplicationContext();

            if(null == mServiceHandler) {
                mServiceHandler= new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
            }

            if(-1 == mServiceChecked) {
                checkLocationCtrlService();
            }
        }

        /***
         * Description: check if the service package is installed
         */
        private void checkLocationCtrlService() {
            // Guard repeated from the constructor, so a second call after the first scan returns
            // immediately.
            if(mServiceChecked != -1) {
                return;
            }else {
                boolean isInstalled= false;
                List<ApplicationInfo> packages;
                PackageManager pm;

                pm= mContext.getPackageManager();
                // Scans every installed application for an exact package-name match, stopping at
                // the first hit.
                packages= pm.getInstalledApplications(0);
                for(ApplicationInfo packageInfo : packages) {
                    if(packageInfo.packageName.equals(PKG_API_SERVICE)) {
                        isInstalled= true;
                        break;
                    }
                }

                // The result is cached and logged; a not-found result of 0 is never rechecked.
                if(isInstalled) {
                    Log.i(TAG, "LocationCtrl, package " + PKG_API_SERVICE + " is found.");
                    mServiceChecked= 1;
                }else {
                    Log.e(TAG, "LocationCtrl, package " + PKG_API_SERVICE + " is not found");
                    mServiceChecked= 0;
                }
            }
        }

        /**
         * Every result this class returns is a Bundle built here, either alone or as the base for
         * merged service keys.
         */
        private Bundle setBundleResult(int errorCode, String errorMsg) {
            Bundle bundle;

            bundle= new Bundle();
    	    bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
    	    bundle.putString(BUNDLE_ERROR_MSG, errorMsg);

    	    return bundle;
        }
        
    	/**
    	 * The callback only updates the static proxy; calls made before it fires see null and
    	 * return an error Bundle.
    	 */
    	private ServiceConnectionCallback createServiceConnectionCallback() {
    		return new ServiceConnectionCallback() {

    			@Override
    			public void onServiceConnected(ComponentName name, IBinder service) {
    				Log.i(TAG, String.format("LocationCtrl, Service %s is connected", name.getShortClassName()));
    				LocationCtrlAidl= ILocationCtrlAidl.Stub.asInterface(service);
    			}

    			@Override
    			public void onServiceDisconnected(ComponentName name) {
    				Log.i(TAG, String.format("LocationCtrl, Service %s is disconnected", name.getShortClassName()));
    				LocationCtrlAidl= null;
    			}

    			@Override
    			public void onBindingDied(ComponentName name) {
    				// Treated like a disconnect so calls stop using a binder whose binding has
    				// died.
    				LocationCtrlAidl= null;
    			}
    			
    		};
    	}
    	
        /**
         * Throws an exception if invoked on the main thread.
         */
        private void ensureNotOnMainThread(Context context) throws IllegalStateException {
            // Threads without a Looper pass this check; only the main Looper's thread throws.
            Looper looper = Looper.myLooper();
            if (looper != null && looper == context.getMainLooper()) {
                throw new IllegalStateException(
                        "calling this from your main thread can lead to deadlock");
            }
        }    	

    	/**
    	 * On the main thread this prints the exception and skips binding. Callers ignore the
    	 * result and use any proxy already cached.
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
    	
    	public Bundle setLocationMode(int mode) {
    		Bundle errorInfo= null;

    		// Valid modes are 0 through 3 inclusive. For example, -1 or 4 returns an error at
    		// once, with no bind attempt and no ticket taken.
    		if(mode < 0 || mode > 3) {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrl, setLocationMode failed: mode is out of range (0-3).");
    		}else {
        		tryToBindService();
        		long ticket= mServiceHandler.getTicket();

        		Log.i(TAG, "LocationCtrl, setLocationMode(), mode: " + mode);
        		// From API 28 on, any nonzero mode is sent as 3. For example, mode 1 on API 28
        		// becomes 3 and mode 0 stays 0; below API 28, mode 2 is sent as 2.
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        			if(mode != 0) {
        				Log.i(TAG, "LocationCtrl, setLocationMode(), Android >= v9.0 , mode !=0, mode set 3 (high accuracy)");
        				// 3 = high accuracy
        				mode= 3;
        			}
        		}        		
        		ILocationCtrlAidl aidl= LocationCtrlAidl;
        		if(null != aidl) {
        			try {
        				// A null Bundle from the service makes the next line throw, which the
        				// catch turns into an error result.
        				errorInfo= aidl.setLocationMode(mode);
            			// Rebuilds the result with only errorCode and errorMsg, so any other keys
            			// from the service are dropped. A missing code becomes 0 and a missing
            			// message becomes null.
            			errorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
        			}catch (Exception e) {
        				e.printStackTrace();
        				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.setLocationMode exception: %s", e.getMessage()));
        			}
        		}else {
        			errorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
        		}

        		// The ticket exists only inside the valid-range branch, so it is released here and
        		// not after the if.
        		mServiceHandler.releaseTicket(ticket);
    		}

    		return errorInfo;
    	}

        /**
         * Unlike setLocationMode, the getters keep every key the service returned.
         */
        public Bundle getGpsOpenStatus() {
        	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		// Single read of the shared proxy so a disconnect cannot null it between check and
    		// call.
    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getGpsOpenStatus();

    				// Seeds errorCode and errorMsg, defaulting to 0 and null, then putAll copies
    				// every service key on top. For example, a service Bundle with one extra key
    				// and no code yields that key plus errorCode 0 and errorMsg null; a service
    				// errorCode of 1 stays 1.
    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);
    				
    			}catch (Exception e) {
    				// Catches RemoteException and runtime failures, including the
    				// NullPointerException from a null service Bundle, as error results.
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getGpsOpenStatus exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		// Reached after every branch, pairing with getTicket above.
    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
        
        /**
         * Same flow and key merging as getGpsOpenStatus, for the altitude result.
         */
        public Bundle getAltitude() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getAltitude();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getAltitude exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }

        /**
         * Same flow and key merging as getGpsOpenStatus, for the accuracy result.
         */
        public Bundle getAccuracy() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getAccuracy();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);

    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getAccuracy exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
        
        /**
         * Same flow and key merging as getGpsOpenStatus, for the latitude result.
         */
        public Bundle getLatitude() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getLatitude();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);    				
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getLatitude exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
        
    	/**
    	 * Same flow and key merging as getGpsOpenStatus, for the longitude result.
    	 */
    	public Bundle getLongitude() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getLongitude();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);    				
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getLongitude exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
    	
        /**
         * Same flow and key merging as getGpsOpenStatus, for the provider result.
         */
        public Bundle getProvider() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getProvider();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);    				
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getProvider exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
        
        /**
         * Same flow and key merging as getGpsOpenStatus, for the speed result.
         */
        public Bundle getSpeed() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getSpeed();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);    				
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getSpeed exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }

        /**
         * Same flow and key merging as getGpsOpenStatus, for the time result.
         */
        public Bundle getUTCTime() {
           	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.getUTCTime();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);    				
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.getUTCTime exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
        
        /**
         * Passes no callback from this side; only the service's result Bundle comes back, merged
         * with guaranteed errorCode and errorMsg entries as in the getters.
         */
        public Bundle addGpsStatusListener() {
        	Bundle errorInfo= null;
        	Bundle mappingErrorInfo= null;

        	tryToBindService();
    		long ticket= mServiceHandler.getTicket();

    		ILocationCtrlAidl aidl= LocationCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.addGpsStatusListener();

    				mappingErrorInfo= setBundleResult(errorInfo.getInt(BUNDLE_ERROR_CODE), errorInfo.getString(BUNDLE_ERROR_MSG));
                	mappingErrorInfo.putAll(errorInfo);    				
    			}catch (Exception e) {
    				e.printStackTrace();
    				mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("LocationCtrlAidl.addGpsStatusListener exception: %s", e.getMessage()));
    			}
    		}else {
    			mappingErrorInfo= setBundleResult(RESULT_CODE_ERROR, "LocationCtrlAidl is null.");
    		}

    		// Released after every branch; taking a ticket here does not depend on whether binding
    		// succeeded.
    		mServiceHandler.releaseTicket(ticket);

    		return mappingErrorInfo;
        }
}
