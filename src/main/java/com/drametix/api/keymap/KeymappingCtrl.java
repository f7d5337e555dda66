/*
 * Binds on demand to an external key-mapping service and forwards mapping requests through its
 * binder interface. The first getInstance call fixes the application context and the
 * ServiceHandler. The connection callbacks store or clear the static interface reference as the
 * service comes and goes. addKeyMappings asks for binding, takes a ticket from the handler, calls
 * the interface if one is present, and releases the ticket before returning. If the reference is
 * still null by then, it returns an error Bundle.
 */
package com.drametix.api.keymap;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.ServiceHandler;
import com.drametix.api.util.ServiceHandler.ServiceConnectionCallback;
import com.drametix.dmservice.IKeymapCtrlAidl;

/**
 * Facade over the key-remapping service interface. A hardware key (e.g. "SCAN_LEFT") is mapped to
 * a key code, or, with key code "0", to broadcasts sent on key down and key up. Every public call
 * returns a Bundle with BUNDLE_ERROR_CODE and BUNDLE_ERROR_MSG.
 */
public class KeymappingCtrl {
    	private final static String TAG= "DrametixSDK";
    	private static final String PKG_API_SERVICE= "com.drametix.dmservice";
    	private static final String ACTION_BIND_SERVICE= "com.drametix.dmservice.action.keymap";

        /**
         * Static, so callers in one process share one controller, one service handler and one
         * interface reference.
         */
        private static KeymappingCtrl mInstance= null;
        /**
         * Written by the connection callbacks and read by addKeyMappings; it is null until the
         * service connects, and again after it disconnects or its binding dies.
         */
        private static IKeymapCtrlAidl KeymapCtrlAidl = null;
        private static ServiceHandler mServiceHandler;
        private static Context mContext;

        public static final int RESULT_CODE_SUCCESS= 0;
        public static final int RESULT_CODE_ERROR= 1;

        public static final String BUNDLE_ERROR_CODE= "errorCode";
        public static final String BUNDLE_ERROR_MSG= "errorMsg";

        /**
         * Callback for exclusive mappings. The one caller passes null.
         */
        public interface MyKeyExclusiveCallBack {
        }

        /**
         * The ServiceHandler is built here with this class's callbacks; only the first getInstance
         * call reaches this constructor.
         */
        private KeymappingCtrl(Context context) {
            mContext= context.getApplicationContext();
            mServiceHandler= new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }

        public static synchronized KeymappingCtrl getInstance(Context context) {
            if(null == mInstance) {
                mInstance= new KeymappingCtrl(context);
            }
            return mInstance;
        }

        private Bundle setBundleResult(int errorCode, String errorMsg) {
            Bundle bundle;

            bundle= new Bundle();
    	    bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
    	    bundle.putString(BUNDLE_ERROR_MSG, errorMsg);

    	    return bundle;
        }

    	private ServiceConnectionCallback createServiceConnectionCallback() {
    		return new ServiceConnectionCallback() {

    			@Override
    			public void onServiceConnected(ComponentName name, IBinder service) {
    				Log.i(TAG, String.format("KeymappingCtrl, Service %s is connected", name.getShortClassName()));
    				// asInterface turns the raw binder into the typed interface used by later
    				// calls.
    				KeymapCtrlAidl= IKeymapCtrlAidl.Stub.asInterface(service);
    			}

    			@Override
    			public void onServiceDisconnected(ComponentName name) {
    				Log.i(TAG, String.format("KeymappingCtrl, Service %s is disconnected", name.getShortClassName()));
    				KeymapCtrlAidl= null;
    			}

    			@Override
    			public void onBindingDied(ComponentName name) {
    				// A dead binding is treated like a disconnect, so the next call reports the
    				// interface as null instead of calling a dead binder.
    				KeymapCtrlAidl= null;
    			}

    		};
    	}

        /**
         * Throws an exception if invoked on the main thread.
         */
        private void ensureNotOnMainThread(Context context) throws IllegalStateException {
            // myLooper is null on a thread without a looper, which passes the check.
            Looper looper = Looper.myLooper();
            if (looper != null && looper == context.getMainLooper()) {
                throw new IllegalStateException(
                        "calling this from your main thread can lead to deadlock");
            }
        }

    	private boolean tryToBindService() {
            try {
                // On the main thread the exception is caught and binding is skipped, so the call
                // goes on with whichever interface is already connected.
                ensureNotOnMainThread(mContext);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
            return mServiceHandler.bindService();
    	}

    	/**
    	 * Maps keyName to keyCode, or, when keyCode is "0", to the broadcasts downAction and
    	 * upAction (with downExtras and upExtras, either may be null). cb may be null.
    	 */
    	public Bundle addKeyMappings(String keyName, String keyCode, boolean exclusive, String downAction, Bundle downExtras,
    			String upAction, Bundle upExtras, MyKeyExclusiveCallBack cb) {
    		Bundle errorInfo;

    		tryToBindService();
    		// The ticket taken here is released on every path, because both the remote call and
    		// its failures end in errorInfo rather than leaving the method.
    		long ticket= mServiceHandler.getTicket();

    		Log.i(TAG, "KeymappingCtrl, addKeyMappings(), keyName=" + keyName + ", keyCode=" + keyCode
    				+ ", downAction=" + downAction + ", upAction=" + upAction);
    		// Copying the static reference into a local means a disconnect during the call cannot
    		// turn it null between the check and the use.
    		IKeymapCtrlAidl aidl= KeymapCtrlAidl;
    		if(null != aidl) {
    			try {
    				errorInfo= aidl.addKeyMappings(keyName, keyCode, exclusive, downAction, downExtras, upAction, upExtras);
    			}catch (Exception e) {
    				e.printStackTrace();
    				// Any exception from the remote call becomes an error Bundle instead of
    				// reaching the caller.
    				errorInfo= setBundleResult(RESULT_CODE_ERROR, String.format("KeymapCtrlAidl.addKeyMappings exception: %s", e.getMessage()));
    			}
    		}else {
    			errorInfo= setBundleResult(RESULT_CODE_ERROR, "KeymapCtrlAidl is null.");
    		}

    		mServiceHandler.releaseTicket(ticket);
    		return errorInfo;
    	}
}
