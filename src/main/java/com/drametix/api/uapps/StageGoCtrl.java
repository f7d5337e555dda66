/*
 * Sends configuration requests for report path, report limit, bootup script switch and list,
 * passcode and scan mode as broadcasts to one fixed package. Each request blocks the calling
 * thread for up to 500 ms until a result broadcast comes back. Each public method builds a success
 * Bundle, registers the result receiver through BroadcastHandler, then sends its intent while
 * holding a lock that all instances share, and waits on the shared condition. mResultReceiver
 * pulls the reply string out of the extras, stores it in mResult and signals. A reply of exactly
 * "Success" keeps the success Bundle, while a timeout, any other text or an exception swaps in an
 * error Bundle.
 */
package com.drametix.api.uapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.drametix.api.util.BroadcastHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class StageGoCtrl {
	private static final String TAG = "DrametixSDK";
	/**
	 * Values stored under BUNDLE_ERROR_CODE in the Bundle that each public method returns.
	 */
	public static final int RESULT_CODE_SUCCESS = 0;
	public static final int RESULT_CODE_ERROR = 1;

	public static final String BUNDLE_ERROR_CODE = "errorCode";
	public static final String BUNDLE_ERROR_MSG = "errorMsg";

	/**
	 * Action of the reply broadcasts, and the only action put into the constructor's IntentFilter.
	 */
	private static final String STAGEGO_API_RESULT_ACTION = "ActionStageGoResult";
	/**
	 * Action of outgoing requests, which setPackage limits to the package in
	 * STAGEGO_2_PACKAGE_NAME.
	 */
	private static final String STAGEGO_API_ACTION = "stagego.api.action";
	private static final String STAGEGO_2_PACKAGE_NAME = "com.drametix.stagego2";
	/**
	 * The receiver accepts this as a second reply action carrying a token, though none of the
	 * methods here sends a request with it.
	 */
	private static final String MOBOLINK_API_ACTION = "mobolink.api.action";

	private BroadcastHandler mBroadcastHandler;
	/**
	 * Static, so each new instance overwrites it, and the request methods of every instance then
	 * use the latest context.
	 */
	private static Context mContext;
	/**
	 * Reply text handed from the receiver to the waiting call, written in the receiver and cleared
	 * by the caller, both under mLocker.
	 */
	private String mResult = null;
	/**
	 * Static, so one lock and one condition serialise the request and reply exchange across all
	 * instances; only the first constructor call creates them.
	 */
	private static ReentrantLock mLocker;
	private static Condition mCondition;

	public StageGoCtrl(Context context) {
		super();

		// The application context is kept rather than the caller's component, since the field is
		// static and outlives the instance.
		mContext = context.getApplicationContext();

		IntentFilter intentFilter = new IntentFilter(STAGEGO_API_RESULT_ACTION);
		// mResultReceiver is a field initialiser, which Java runs before this constructor body, so
		// it is already set when passed here.
		mBroadcastHandler = new BroadcastHandler(context, intentFilter,
				mResultReceiver);

		if (mLocker == null) {
			mLocker = new ReentrantLock();
			mCondition = mLocker.newCondition();
		}
	}

	/**
	 * The key checks below are not exclusive, so when a reply carries several known keys the last
	 * matching block wins; a reply with both SettingPasscode and ScanMode yields the ScanMode
	 * value.
	 */
	private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			
			// Intents without an action or extras return before the signal step, so a waiting call
			// runs on to its 500 ms timeout.
			if (action == null || bundle == null)
				return;
			
			String result = null;			
			String log = null;
			
			if (action.equals(MOBOLINK_API_ACTION)) {
				result = intent.getStringExtra(Api.KEY_ENROLLMENT_TOKEN);
				log = "[token] result=" + result;
			}
			
			if (action.equals(STAGEGO_API_RESULT_ACTION)) {
				if (bundle.containsKey(Api.KEY_SET_REPORT_PATH)) {
					result = intent.getStringExtra(Api.KEY_SET_REPORT_PATH);
					log = "[report path] result=" + result;
				}

				if (bundle.containsKey(Api.KEY_MAX_NUMBER_OF_REPORTS_SAVED)) {
					result = intent.getStringExtra(Api.KEY_MAX_NUMBER_OF_REPORTS_SAVED);
					log = "[max number of reports saved] result=" + result;
				}

				if (bundle.containsKey(Api.KEY_ENABLE_BOOTUP_SCRIPT)) {
					result = intent.getStringExtra(Api.KEY_ENABLE_BOOTUP_SCRIPT);
					log = "[enable/disable bootup script] result=" + result;
				}

				if (bundle.containsKey(Api.KEY_SET_BOOTUP_SCRIPTS)) {
					result = intent.getStringExtra(Api.KEY_SET_BOOTUP_SCRIPTS);
					log = "[set bootup scripts] result=" + result;
				}

				if (bundle.containsKey(Api.KEY_SETTING_PASSCODE)) {
					result = intent.getStringExtra(Api.KEY_SETTING_PASSCODE);
					log = "[set setting passcode] result=" + result;
				}

				if (bundle.containsKey(Api.KEY_SCAN_MODE)) {
					result = intent.getStringExtra(Api.KEY_SCAN_MODE);
					log = "[set scan mode] result=" + result;
				}

				// Both keys must be present; the fail items only go to the log and are never
				// stored as the result.
				if (bundle.containsKey(Api.KEY_LOAD_AND_RUN_RESULT) && bundle.containsKey(Api.KEY_LOAD_AND_RUN_REPORT_PATH)) {
					result = intent.getStringExtra(Api.KEY_LOAD_AND_RUN_RESULT);
					String reportPath = intent.getStringExtra(Api.KEY_LOAD_AND_RUN_REPORT_PATH);
					if (bundle.containsKey(Api.KEY_LOAD_AND_RUN_FAIL_ITEMS)) {
						String failItems = intent.getStringExtra(Api.KEY_LOAD_AND_RUN_FAIL_ITEMS);
						log = "[load and run] result=" + result + ", report path=" + reportPath + ", fail items=" + failItems;
					} else {
						log = "[load and run] result=" + result + ", report path=" + reportPath;
					}
				}

				if (bundle.containsKey(Api.KEY_EXECUTE_COMMAND)) {
					// Without ReturnData the result stays null unless an earlier key matched, so
					// the waiting call reports failure.
					if (bundle.containsKey(Api.KEY_RETURN_DATA)) {
						result = intent.getStringExtra(Api.KEY_EXECUTE_COMMAND);
						String inData = intent.getStringExtra(Api.KEY_RETURN_DATA);
						log = "[execute command] result=" + result + ", return data=" + inData;
					}
					else {
						log = "[execute command] report path = null";
					}
				}
			}
			
			if (log != null) {
				Log.d(TAG, "StageGoCtrl, mResultReceiver, " + log);
			}

			// The result is stored and signalled under the lock, and only while a call waits: a
			// reply that comes after its call gave up, with no call waiting, is dropped. A result
			// broadcast with none of the known keys still signals, with null, which ends the
			// caller's wait early as a failure.
			mLocker.lock();
			if (mLocker.hasWaiters(mCondition)) {
				mResult = result;
				mCondition.signal();
			}
			mLocker.unlock();
		}

	};

	/**
	 * errorCode holds RESULT_CODE_SUCCESS or RESULT_CODE_ERROR, and errorMsg a text naming the
	 * method and its outcome.
	 */
	private Bundle setBundleResult(int resultCode, String resultMsg) {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_ERROR_CODE, resultCode);
		bundle.putString(BUNDLE_ERROR_MSG, resultMsg);
		return bundle;
	}

	/**
	 * Looper.myLooper() is null on plain threads, which pass; the check throws only when the
	 * current thread runs the main looper.
	 */
	private void ensureNotOnMainThread(Context context)
			throws IllegalStateException {
		Looper looper = Looper.myLooper();
		if (looper != null && looper == context.getMainLooper()) {
			throw new IllegalStateException(
					"calling this from your main thread can lead to deadlock");
		}
	}

	/**
	 * Returns false on the main thread without registering, otherwise the registration result. The
	 * public methods ignore this flag and still send and wait.
	 */
	private boolean tryToRegisterBroadcastReciver() {
		try {
			ensureNotOnMainThread(mContext);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		return mBroadcastHandler.RegisterBroadcastReciver();
	}
	
	/**
	 * Gives errorCode 0 only if the reply arrives within 500 ms and equals "Success" exactly; a
	 * reply of "success" or "Fail" gives errorCode 1.
	 */
	public Bundle setReportPath(String filepath) {
		
		Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS,
				"StageGoCtrl, setReportPath success");
		
		Log.i(TAG, "StageGoCtrl, setReportPath(), filepath:" + filepath);
		
		tryToRegisterBroadcastReciver();
		
		long ticket = mBroadcastHandler.getTicket();
		
		// The lock is held from before the send until after mResult is cleared, and the receiver
		// takes a reply only while a call waits. Replies carry no request id, so one that comes
		// late while the next call already waits still counts for that call.
		mLocker.lock();
		
		try {
			Intent it = new Intent(STAGEGO_API_ACTION);
			it.setPackage(STAGEGO_2_PACKAGE_NAME);
			it.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
			it.putExtra(Api.KEY_SET_REPORT_PATH, filepath);
			// Lets the broadcast reach the target package even while it is in the stopped state,
			// which Android would otherwise skip.
			it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);			
			mContext.sendBroadcast(it);

			// await releases mLocker while waiting, so the receiver can lock, store mResult and
			// signal. Its boolean return is ignored, so a timeout shows only as mResult still
			// being null.
			mCondition.await(500L,
					TimeUnit.MILLISECONDS);
			
			if (mResult == null) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setReportPath fail");				
			}
			else if (!mResult.equals("Success")) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setReportPath fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR,
					"StageGoCtrl, setReportPath fail");
		}

		// Clearing before the unlock means the next call starts with null and cannot read this
		// reply's value.
		mResult = null;
		mLocker.unlock();
		// The ticket goes back only after the lock is released, on both the success and the error
		// path.
		mBroadcastHandler.releaseTicket(ticket);

		return bundle;
	}
	
	/**
	 * Same exchange as setReportPath: the count goes out as an int extra, while the reply under
	 * MaxNumberOfReportsSaved is read as a string.
	 */
	public Bundle setReportMaxNum(int num) {
		
		Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS,
				"StageGoCtrl, setReportMaxNum success");
		
		Log.i(TAG, "StageGoCtrl, setReportMaxNum(), num:" + num);
		
		tryToRegisterBroadcastReciver();
		
		long ticket = mBroadcastHandler.getTicket();
		
		mLocker.lock();
		
		try {
			Intent it = new Intent(STAGEGO_API_ACTION);
			it.setPackage(STAGEGO_2_PACKAGE_NAME);
			it.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
			it.putExtra(Api.KEY_MAX_NUMBER_OF_REPORTS_SAVED, num);
			it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);			
			mContext.sendBroadcast(it);

			mCondition.await(500L,
					TimeUnit.MILLISECONDS);
			
			if (mResult == null) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setReportMaxNum fail");				
			}
			else if (!mResult.equals("Success")) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setReportMaxNum fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR,
					"StageGoCtrl, setReportMaxNum fail");
		}

		mResult = null;
		mLocker.unlock();
		mBroadcastHandler.releaseTicket(ticket);

		return bundle;
	}
	
	/**
	 * The flag travels as a boolean extra; success still needs the reply text "Success".
	 */
	public Bundle enabledBootupScript(boolean enabled) {
		
		Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS,
				"StageGoCtrl, enabledBootupScript success");
		
		Log.i(TAG, "StageGoCtrl, enabledBootupScript(), enabled:" + enabled);
		
		tryToRegisterBroadcastReciver();
		
		long ticket = mBroadcastHandler.getTicket();
		
		mLocker.lock();
		
		try {
			Intent it = new Intent(STAGEGO_API_ACTION);
			it.setPackage(STAGEGO_2_PACKAGE_NAME);
			it.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
			it.putExtra(Api.KEY_ENABLE_BOOTUP_SCRIPT, enabled);
			it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);			
			mContext.sendBroadcast(it);

			mCondition.await(500L,
					TimeUnit.MILLISECONDS);
			
			if (mResult == null) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, enabledBootupScript fail");				
			}
			else if (!mResult.equals("Success")) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, enabledBootupScript fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR,
					"StageGoCtrl, enabledBootupScript fail");
		}

		mResult = null;
		mLocker.unlock();
		mBroadcastHandler.releaseTicket(ticket);

		return bundle;
	}
	
	public Bundle setBootupScript(String filepath) {
		
		// A null filepath throws NullPointerException here, outside the try, so it reaches the
		// caller instead of an error Bundle. Commas become line breaks, so "a.sh,b.sh" is sent as
		// "a.sh\nb.sh".
		String scripts = filepath.replaceAll(",", "\n");
		
		Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS,
				"StageGoCtrl, setBootupScript success");
		
		Log.i(TAG, "StageGoCtrl, setBootupScript(), filepath:" + filepath);
		
		tryToRegisterBroadcastReciver();
		
		long ticket = mBroadcastHandler.getTicket();
		
		mLocker.lock();
		
		try {
			Intent it = new Intent(STAGEGO_API_ACTION);
			it.setPackage(STAGEGO_2_PACKAGE_NAME);
			it.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
			it.putExtra(Api.KEY_SET_BOOTUP_SCRIPTS, scripts);
			it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);			
			mContext.sendBroadcast(it);

			mCondition.await(500L,
					TimeUnit.MILLISECONDS);
			
			if (mResult == null) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setBootupScript fail");				
			}
			else if (!mResult.equals("Success")) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setBootupScript fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR,
					"StageGoCtrl, setBootupScript fail");
		}

		mResult = null;
		mLocker.unlock();
		mBroadcastHandler.releaseTicket(ticket);

		return bundle;
	}
	
	public Bundle setPasscode(String passcode) {
		
		Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS,
				"StageGoCtrl, setPasscode success");
		
		// Only a fixed mask is logged, never the passcode value.
		Log.i(TAG, "StageGoCtrl, setPasscode(), setPasscode: ****");
		
		tryToRegisterBroadcastReciver();
		
		long ticket = mBroadcastHandler.getTicket();
		
		mLocker.lock();
		
		try {
			Intent it = new Intent(STAGEGO_API_ACTION);
			it.setPackage(STAGEGO_2_PACKAGE_NAME);
			it.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
			it.putExtra(Api.KEY_SETTING_PASSCODE, passcode);
			it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);			
			mContext.sendBroadcast(it);

			mCondition.await(500L,
					TimeUnit.MILLISECONDS);
			
			if (mResult == null) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setPasscode fail");				
			}
			else if (!mResult.equals("Success")) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setPasscode fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR,
					"StageGoCtrl, setPasscode fail");
		}

		mResult = null;
		mLocker.unlock();
		mBroadcastHandler.releaseTicket(ticket);

		return bundle;
	}
	
	/**
	 * The scanMode text is sent as given, with no check of its value before the send.
	 */
	public Bundle setScanMode(String scanMode) {
		
		Bundle bundle = setBundleResult(RESULT_CODE_SUCCESS,
				"StageGoCtrl, setScanMode success");
		
		Log.i(TAG, "StageGoCtrl, setScanMode(), scanMode:" + scanMode);
		
		tryToRegisterBroadcastReciver();
		
		long ticket = mBroadcastHandler.getTicket();
		
		mLocker.lock();
		
		try {
			Intent it = new Intent(STAGEGO_API_ACTION);
			it.setPackage(STAGEGO_2_PACKAGE_NAME);
			it.putExtra(Api.KEY_SOURCE_PACKAGE_NAME, mContext.getPackageName());
			it.putExtra(Api.KEY_SCAN_MODE, scanMode);
			it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);			
			mContext.sendBroadcast(it);

			mCondition.await(500L,
					TimeUnit.MILLISECONDS);
			
			if (mResult == null) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setScanMode fail");				
			}
			else if (!mResult.equals("Success")) {
				bundle = setBundleResult(RESULT_CODE_ERROR,
						"StageGoCtrl, setScanMode fail");
			}

		} catch (Exception e) {
			e.printStackTrace();
			bundle = setBundleResult(RESULT_CODE_ERROR,
					"StageGoCtrl, setScanMode fail");
		}

		mResult = null;
		mLocker.unlock();
		mBroadcastHandler.releaseTicket(ticket);

		return bundle;
	}
	
	/**
	 * Each request puts its value under a key that the receiver then looks for in the reply, so a
	 * key here must match on both sides.
	 */
	private static class Api {
		private static final String KEY_SOURCE_PACKAGE_NAME = "PackageName";
		
		private static final String KEY_ENROLLMENT_TOKEN = "token";
		private static final String KEY_MAX_NUMBER_OF_REPORTS_SAVED = "MaxNumberOfReportsSaved";
		private static final String KEY_ENABLE_BOOTUP_SCRIPT = "EnableBootupScript";
		private static final String KEY_SET_BOOTUP_SCRIPTS = "SetBootupScripts";
		private static final String KEY_SETTING_PASSCODE = "SettingPasscode";
		private static final String KEY_SCAN_MODE = "ScanMode";
		private static final String KEY_LOAD_AND_RUN = "LoadAndRun";
		private static final String KEY_EXECUTE_COMMAND = "ExecuteCommand";
		private static final String KEY_SET_REPORT_PATH = "SetReportPath";
		
		/**
		 * Reply keys for a load-and-run result, read only by the receiver.
		 */
		private static final String KEY_LOAD_AND_RUN_RESULT = "Result";
		private static final String KEY_LOAD_AND_RUN_REPORT_PATH = "ReportPath";
		private static final String KEY_LOAD_AND_RUN_FAIL_ITEMS = "FailItems";
		private static final String KEY_RETURN_DATA = "ReturnData";
	}
}
