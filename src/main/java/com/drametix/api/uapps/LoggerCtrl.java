/*
 * Wraps a bound AIDL logger service behind a process-wide singleton so an app can start or stop
 * logging and import, export or reset the service's settings. Each public call funnels into
 * invokeLoggerServiceAPI. That method checks any file path, binds through ServiceHandler off the
 * main thread, takes a ticket, calls the matching remote method and turns its reply into a Bundle
 * carrying errorCode and errorMsg. Import and export stage files under the fixed name
 * LoggerSetting.txt in the target folder, backing up an existing copy as .tx0 and restoring it
 * afterwards. The remote proxy only arrives later, through the connection callback.
 */
package com.drametix.api.uapps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.util.ServiceHandler;
import com.drametix.logger.ILoggerAPI;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The LoggerCtrl class allows an Android application to start, stop capture logs. <br>
 */
public class LoggerCtrl
{
	private final String TAG = "DrametixSDK";


	//Abstract interface to Service.
	private ILoggerAPI mLoggerAPIAidl;

    private ComponentName componentName;


	/**
	 * The leading slash lets it be appended straight to a folder path, e.g. "/sdcard/logs" becomes
	 * "/sdcard/logs/LoggerSetting.txt".
	 */
	private static final String CONFIG_FILE = "/LoggerSetting.txt";

    private static final String LOGGER_PACKAGE_NAME = "com.drametix.logger";
	/**
	 * Class name of the logger service.
	 */
    private static final String LOGGER_SERVICE_CLASS_NAME = "com.drametix.logger.LoggerAPIAIDLService";


    /**
     * Key string for getting an error code<br>
     * for Bundle object(Bundle::putInt(Key, Value)).
     */
    private final String BUNDLE_ERROR_CODE = "errorCode";

    /**
     * Key string for getting an error message<br>
     * for Bundle object(Bundle::putString(Key, Value)).
     */
    private final String BUNDLE_ERROR_MSG = "errorMsg";

    /**
     * Failure Result Code.
     */
    private final int RESULT_CODE_ERROR = 1;

    /**
     * Success Result Code.
     */
    private final int RESULT_CODE_SUCCESS = 0;

	/**
	 * Unknown Error Code.
	 */

	private int mErrorCode = -1;



	/**
	 * Unknown Error Message.
	 */
	private String mErrorMsg = null;
	/**
	 * Application context.
	 */
	private final Context mContext;
	/**
	 * Handler binding the logger service.
	 */
	private static ServiceHandler mServiceHandler;

	// -1: not checked yet, 0: package not found, 1: package found
	private static int mServiceChecked = -1;


	/**
	 * Shared by every caller in the process; getInstance creates it on first use.
	 */
	private static LoggerCtrl mInstance = null;

// Private constructor, since singleton class.
	private LoggerCtrl(Context context) {


// Use the application context for LoggerCtrl.
mContext = context.getApplicationContext();
// Initialize service handler
if (mServiceHandler == null) {
 // Explicit component naming the logger package and its AIDL service class, which the
 // ServiceHandler below binds to.
 componentName = new ComponentName(LOGGER_PACKAGE_NAME,LOGGER_SERVICE_CLASS_NAME);
}
mServiceHandler = new ServiceHandler(mContext, componentName, createServiceConnectionCallback());
// Check if Service is installed
if (mServiceChecked == -1) checkServiceIsInstalled();
}
	/**
	 * Instantiates a new LoggerCtrl object. <br>
	 * 
	 * @param context
	 *            Application context.
	 * @return new LoggerCtrl object
	 */

	public static LoggerCtrl getInstance(Context context)
	{
		// Only the first call's context is used; later calls return the existing instance and
		// ignore their argument.
		if (null == mInstance)
		{
			mInstance = new LoggerCtrl(context);
		}
		return mInstance;
	}


	private void checkServiceIsInstalled() {
	// The static flag makes the package scan run once per process; the result is only logged and
	// stored.
	if (mServiceChecked != -1) return;
	// Scans every installed application for an exact match on the logger package name.
	final List<ApplicationInfo> installedApplications = mContext.getPackageManager()
			.getInstalledApplications(0);
	boolean packageFound = false;
	for (ApplicationInfo ai : installedApplications) {
		if (ai.packageName.equals(LoggerCtrl.LOGGER_PACKAGE_NAME)) {
			packageFound = true;
			break;
		}
	}

	if (packageFound) {
		LogI("LoggerCtrl, package %s is found.", LoggerCtrl.LOGGER_PACKAGE_NAME);
		mServiceChecked = 1;
	} else {
		LogE("LoggerCtrl, package %s is not found.", LoggerCtrl.LOGGER_PACKAGE_NAME);
		mServiceChecked = 0;
	}
}
	
	private void ensureNotOnMainThread(Context context) throws IllegalStateException
	{
		// Threads without a Looper return null and pass; only a caller whose looper is the main
		// looper is rejected.
		Looper looper = Looper.myLooper();
		if (looper != null && looper == context.getMainLooper()) {
			throw new IllegalStateException("calling this from your main thread can lead to deadlock");
		}
	}	

	private boolean tryToBindService() {
		try {
			// The rejection is printed and turned into false, so invokeLoggerServiceAPI reports a
			// bind failure instead of throwing.
			ensureNotOnMainThread(mContext);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		return mServiceHandler.bindService();

	}

	private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {

		return new ServiceHandler.ServiceConnectionCallback() {

			@Override
			public void onBindingDied(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				LogI("LoggerCtrl, Service %s is connected", componentName.getShortClassName());
				// Turns the binder into the ILoggerAPI proxy that invokeLoggerServiceAPI checks
				// for null before any remote call.
				mLoggerAPIAidl = ILoggerAPI.Stub.asInterface(iBinder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogI("LoggerCtrl, Service %s is disconnected", name.getShortClassName());
			}
		};
	}

	/**
	 * Starts logging through the logger service. Must not be called from
	 * the main thread.
	 *
	 * @return the bundle
	 *
	 */

	public Bundle startLogging()
	{
		return invokeLoggerServiceAPI("StartLogging", null);
	}

	/**
	 * Stops logging through the logger service. Must not be called from
	 * the main thread.
	 *
	 * @return the bundle
	 */
	public Bundle stopLogging()
	{
		return invokeLoggerServiceAPI("StopLogging",null);
	}




	public Bundle importSettings(String filePath)
	{
		// An errorCode of 0 swaps in the converted REAL_PATH, and NOT_EXIST stops with an error.
		// Any other failure keeps the caller's path unchanged and goes on.
		Bundle bundle = FileCtrl.getInstance(mContext).pathConverter(filePath);
		if(0 == bundle.getInt(BUNDLE_ERROR_CODE))
			filePath = bundle.getString("REAL_PATH");
		else if(bundle.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST"))
		{
			return setBundleResult(RESULT_CODE_ERROR, "LoggerCtrl, importSettings() failed: filepath not exist.");
		}
		return invokeLoggerServiceAPI("ImportSettings", filePath);
	}

	public Bundle exportSettings(String filePath)
	{
		Bundle bundle = FileCtrl.getInstance(mContext).pathConverter(filePath);
		if(0 == bundle.getInt(BUNDLE_ERROR_CODE))
			filePath = bundle.getString("REAL_PATH");
		else if(bundle.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST"))
		{
			return setBundleResult(RESULT_CODE_ERROR, "LoggerCtrl, exportSettings() failed: filepath not exist.");
		}
		return invokeLoggerServiceAPI("ExportSettings", filePath);
	}

	public Bundle resetSettings()
	{
		return invokeLoggerServiceAPI("ResetSettings", null);
	}

	private void LogI(String format, Object... args) {
		Log.i(TAG, String.format(Locale.ENGLISH, format, args));
	}

	private void LogE(String format, Object... args) {
		Log.e(TAG, String.format(Locale.ENGLISH, format, args));
	}


	private Bundle setBundleResult(int errorCode, String errorMessage)
	{
		Bundle result = new Bundle();
		result.putInt(BUNDLE_ERROR_CODE, errorCode);
		result.putString(BUNDLE_ERROR_MSG, errorMessage);
		return result;
	}

	private Bundle setBundleResult(Bundle bundle, int errorCode, String errorMessage)
	{
		bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
		bundle.putString(BUNDLE_ERROR_MSG, errorMessage);
		return bundle;
	}


	private Bundle invokeLoggerServiceAPI(String operationName, String filePath)
	{
		Bundle invokeLoggerServiceAPI_Result = null;


		StringBuilder strResult = new StringBuilder(String.format("LoggerCtrl, %s ", operationName));
		String folder = "";
		String fileName = "";
		String CONFIG_FULL_FILE = "";
		boolean needOperationFilePath = operationName.equals("ImportSettings") || operationName.equals("ExportSettings");

		// Only import and export take a path; start, stop and reset skip to binding with filePath
		// null.
		if(needOperationFilePath || operationName.equals("ExportSettings"))
		{
			if(TextUtils.isEmpty(filePath))
				return setBundleResult(RESULT_CODE_ERROR, strResult.append("failed: filePath cannot be empty.").toString());

			File pathFileObj = new File(filePath);

			// An existing directory gets the fixed name appended, so "/sdcard/a" becomes
			// "/sdcard/a/LoggerSetting.txt".
			if (pathFileObj.exists() && pathFileObj.isDirectory() || filePath.endsWith("/"))
				filePath = filePath + CONFIG_FILE;

			try
			{
				// A path with no '/' gives lastIndexOf -1, and substring(0, -1) throws. For
				// example, "conf.txt" ends in the invalid-path error.
				folder = filePath.substring(0, filePath.lastIndexOf('/'));
				fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
			}
			catch (StringIndexOutOfBoundsException e)
			{
				return setBundleResult(RESULT_CODE_ERROR, strResult.append("failed: invalid file path.").toString());
			}

			// The service is handed only the folder, so it works on this fixed-name file. For
			// example, "/sdcard/a/my.txt" gives the config path "/sdcard/a/LoggerSetting.txt".
			CONFIG_FULL_FILE = folder + CONFIG_FILE;
			LogI("%sfolder=[%s]; fileName=[%s]; configFilePath=[%s]", strResult, folder, fileName, CONFIG_FULL_FILE);
		}

		// Staging is needed only when the caller's path differs from the fixed name, compared
		// case-insensitively: "/sdcard/a/my.txt" is true and ".../loggersetting.TXT" is false. A
		// null path (start, stop, reset) gives false.
		boolean needToCopy = filePath != null && !filePath.toLowerCase().contains(CONFIG_FILE.toLowerCase());

		// Default failure bundle; a failed bind reuses it with the reason appended.
		Bundle result = setBundleResult(RESULT_CODE_ERROR, strResult.toString());

		//Bind to Service
		if(!tryToBindService())
			return setBundleResult(result, RESULT_CODE_ERROR, strResult.append("failed: cannot bind LoggerAPIAIDLService").toString());

        //Get current ticket number.
        final long cur_ticket = mServiceHandler.getTicket();

		boolean needPostCopy = false;

		//Invoke API in API Service.
		if (null != mLoggerAPIAidl)
		{
				// Back up the existing config file before staging or the service overwrites it.
				// needPostCopy makes sure it is restored before returning. Without a backup
				// nothing is staged.
				if(needToCopy && FileCtrl.getInstance(mContext).exists(CONFIG_FULL_FILE).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
				{
					// A non-null result means the backup copy failed. The call returns before
					// anything is staged, and needPostCopy stays false.
					Bundle backup = preExportCopy(CONFIG_FULL_FILE);
					if(backup != null)
					{
						mServiceHandler.releaseTicket(cur_ticket);
						return backup;
					}
					needPostCopy = true;
				}

				try
                {
				// An unknown name leaves -1; no case then matches and the null reply becomes "has
				// null result".
				int opCode = -1;
				switch (operationName)
				{
					case "ImportSettings":
						opCode = 0;
						break;
					case "ExportSettings":
						opCode = 1;
						break;
					case "ResetSettings":
						opCode = 2;
						break;
					case "StartLogging":
						opCode = 3;
						break;
					case "StopLogging":
						opCode = 4;
						break;
				}

				switch (opCode) {
					case 0:
						if(needToCopy)
						{
							// preImporting returns null on success. On failure the partial config
							// is removed and the backup restored before returning.
							result = preImporting(filePath, CONFIG_FULL_FILE);
							if(result != null && result.getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_SUCCESS)
							{
								mServiceHandler.releaseTicket(cur_ticket);
								deleteFile(CONFIG_FULL_FILE);
								ResetReceiveData();
								if(needPostCopy)
									postExportCopy(CONFIG_FULL_FILE);
								return result;
							}
						}
						// The staged copy is deleted right after the call; the original comes back
						// from the backup at the end.
						invokeLoggerServiceAPI_Result = mLoggerAPIAidl.importSettings(folder);
						if(needToCopy)
							deleteFile(CONFIG_FULL_FILE);
						break;
					case 1:
						// Clearing the config and target files first means postExporting's
						// existence poll can only see a file the service writes now.
						if(needToCopy)
							deleteFile(CONFIG_FULL_FILE);
						deleteFile(filePath);
						invokeLoggerServiceAPI_Result = mLoggerAPIAidl.exportSettings(folder);
						break;
					case 2:
						invokeLoggerServiceAPI_Result = mLoggerAPIAidl.resetSettings();
						break;
					case 3:
						invokeLoggerServiceAPI_Result = mLoggerAPIAidl.startLogging();
						break;
					case 4:
						invokeLoggerServiceAPI_Result = mLoggerAPIAidl.stopLogging();
						break;
				}

				if (null != invokeLoggerServiceAPI_Result)
				{
					// These hold the service's reply only until ResetReceiveData runs at the end
					// of this call.
					mErrorCode = invokeLoggerServiceAPI_Result.getInt(BUNDLE_ERROR_CODE);
					mErrorMsg = invokeLoggerServiceAPI_Result.getString(BUNDLE_ERROR_MSG);
					if (mErrorCode == RESULT_CODE_SUCCESS)
					{
						result = setBundleResult(RESULT_CODE_SUCCESS, strResult.append("success").toString());
						// When the caller asked for a different file name, the service's output is
						// waited for and copied there. A copy failure replaces the success bundle.
						if(operationName.equals("ExportSettings") && needToCopy)
						{
							Bundle resultContainer = postExporting(CONFIG_FULL_FILE, filePath);
							if(null != resultContainer && resultContainer.getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_SUCCESS)
								result = resultContainer;
						}
					}
					else
					{
						result = setBundleResult(RESULT_CODE_ERROR, strResult.append("fail, message:").append(mErrorMsg).toString());
					}
				}
				else
				{
					result = setBundleResult(RESULT_CODE_ERROR, strResult.append("has null result").toString());
				}
			} catch (RemoteException re)
			{
				re.printStackTrace();
				result = setBundleResult(RESULT_CODE_ERROR, strResult.append("RemoteException: ").append(re.getMessage()).toString());
			}
		}
		else
		{
			// Reached when binding succeeded but onServiceConnected has not delivered a proxy.
			result = setBundleResult(RESULT_CODE_ERROR, "ILoggerAPI is null");
		}

		// Order on every exit past binding except a failed backup or staging: restore the backup,
		// release, then clear the reply fields.
		if(needPostCopy)
			postExportCopy(CONFIG_FULL_FILE);
		// Release the ticket taken for this call
		mServiceHandler.releaseTicket(cur_ticket);
		ResetReceiveData();
		return result;
	}

	private Bundle preExportCopy(String CONFIG_FULL_FILE)
	{
		FileCtrl fileCtrl = FileCtrl.getInstance(mContext);

		// Replaces every ".txt" in the path, e.g. ".../LoggerSetting.txt" becomes
		// ".../LoggerSetting.tx0". Any stale backup is deleted first so the copy starts fresh.
		String CONFIG_BACKUP_FULL_FILE = CONFIG_FULL_FILE.replace(".txt", ".tx0");

		fileCtrl.deleteFile(CONFIG_BACKUP_FULL_FILE);

		Bundle opResult = fileCtrl.copyFile(CONFIG_FULL_FILE, CONFIG_BACKUP_FULL_FILE);

		// Null means the backup exists and the caller may go on; only errorCode 1 from copyFile
		// counts as failure.
		if (opResult.getInt(BUNDLE_ERROR_CODE) == 1)
			return setBundleResult(1, "importSettings fail, assigned file path copy to config path fail.");
		else
			return null;
	}

	/**
	 * Copies the backup back over the config file, then deletes the backup; a failed copy keeps
	 * the backup. Returns an error bundle if the copy fails, otherwise null.
	 */
	private Bundle postExportCopy(String CONFIG_FULL_FILE)
	{
		FileCtrl fileCtrl = FileCtrl.getInstance(mContext);

		String CONFIG_BACKUP_FULL_FILE = CONFIG_FULL_FILE.replace(".txt", ".tx0");

		// Both call sites ignore the returned bundle, so a failed restore only leaves the .tx0
		// file behind.
		Bundle opResult = fileCtrl.copyFile(CONFIG_BACKUP_FULL_FILE, CONFIG_FULL_FILE);

		if (opResult.getInt(BUNDLE_ERROR_CODE) != 1)
			fileCtrl.deleteFile(CONFIG_BACKUP_FULL_FILE);

		if (opResult.getInt(BUNDLE_ERROR_CODE) == 1)
			return setBundleResult(1, "importSettings fail, assigned file path copy to config path fail.");
		else
			return null;
	}

	private Bundle preImporting(String filePath, String CONFIG_FULL_FILE)
	{
		FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
		// Copies the caller's file onto the fixed config name; null signals success.
		Bundle opResult = fileCtrl.copyFile(filePath, CONFIG_FULL_FILE);

		if (opResult.getInt(BUNDLE_ERROR_CODE) == 1)
			return setBundleResult(1, "importSettings fail, assigned file path copy to config path fail.");
		else
			return null;
	}

	private Bundle postExporting(String CONFIG_FULL_FILE, String filePath)
	{
		FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
		//wait config file generated.
		for (int retry = 1; retry <= 5; retry++)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ex)
			{
			}

			if (fileCtrl.exists(CONFIG_FULL_FILE).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
				break;
			// After the fifth miss it returns without copying or deleting anything.
			if (retry == 5)
				return setBundleResult(1, "exportSettings fail, config file not generated.");
		}

		// The config file is deleted whether or not this copy worked, leaving the export only at
		// the caller's path.
		Bundle opResult = fileCtrl.copyFile(CONFIG_FULL_FILE, filePath);

		Bundle result = null;
		if (opResult.getInt(BUNDLE_ERROR_CODE) == 1)
			result = setBundleResult(1, "exportSettings fail, config file was generated, rename fail.");

		deleteFile(CONFIG_FULL_FILE);
		return result;
	}

	private void deleteFile(String CONFIG_FULL_FILE)
	{
		FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
		// Deletes only when exists reports success, so a missing file is skipped silently.
		if(fileCtrl.exists(CONFIG_FULL_FILE).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
			fileCtrl.deleteFile(CONFIG_FULL_FILE);
	}

	private void ResetReceiveData()
	{
		// Restores the initial "no reply" values, -1 and null.
		mErrorCode = -1;
		mErrorMsg = null;
	}




}
