/*
 * Wraps app and process management on the device: installing, removing, starting, stopping,
 * enabling, disabling and clearing apps, listing them by category, reading APK and installed
 * version data, granting permissions and choosing default handlers. Many operations build a shell
 * command and pass it to runSysCmd, which starts "sh" and hands it to a CommandMonitor thread that
 * writes the command and "exit", collects stdout then stderr, and records the exit code while the
 * caller waits up to 120 seconds. The int-returning operations report 0 for success and 1 for
 * failure. Several of them confirm an action by matching text in the command output or by polling
 * package and process lists once a second. The Context lives in a static field, so each
 * constructor call replaces the context every instance uses.
 */
package com.drametix.lib.appctrl;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCtrl {

	/**
	 * Substring matched against Build.MODEL in RemoveApp; a model whose name contains it is always
	 * uninstalled through the reflective deletePackage path, whatever the SDK level.
	 */
	static final String MODLE_HT510A = "HT510";

	private final static String LOG_TAG = "appctrl";
	/**
	 * Static, so creating a second AppCtrl swaps the context for the first one too; every
	 * PackageManager, system service and startActivity call in this class goes through it.
	 */
	private static Context mContext = null;

	/**
	 * Left null by both constructors and created lazily inside getRunningProcessList under amLock,
	 * then reused for later calls.
	 */
	private ActivityManager activityManager;
	/**
	 * Lock object that guards the lazy creation of activityManager and the read of the process
	 * list.
	 */
	private Object amLock;

	public AppCtrl(Context context) {
		Log.v(LOG_TAG, "Create AppCtrl instance");
		mContext = context;
		amLock = new Object();
	}

	/**
	 * Same as the Context constructor apart from the log line; a Service is itself a Context.
	 */
	public AppCtrl(Service service) {
		mContext = service;
		amLock = new Object();
	}

	/**
	 * Runs the shell conversation on its own thread so runSysCmd can cap the wait with join. The
	 * fields are written here and read by runSysCmd only after join returns; exitValue stays null
	 * unless waitFor completes.
	 */
	private class CommandMonitor extends Thread {
		private String command = null;
		private Process process = null;
		private String feedback = null;
		private Integer exitValue = null;

		BufferedReader reader;
		BufferedReader errorReader;
		OutputStream out = null;

		StringBuilder sb = new StringBuilder();

		public CommandMonitor(Process p, String cmd) {
			process = p;
			command = cmd;
			// The trailing newline makes the shell run this line before the exit line that
			// shellExecute writes after it.
			command = command + "\n";

		}

		/**
		 * Null until waitFor has returned; runSysCmd treats null as "not finished" and then
		 * discards the output and destroys the process.
		 */
		public Integer getExitValue() {
			return exitValue;
		}

		public String getFeedBack() {
			return feedback;
		}

		@Override
		public void run() {
			shellExecute();
		}

		private void closeStream() {
			try {
				if (reader != null) reader.close();
				if (errorReader != null) errorReader.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads are blocking, so this method returns only when both streams reach end of stream or
		 * an exception ends the reads.
		 */
		private void shellExecute() {
			Log.d(LOG_TAG, "shell execute");
			String line;

			try {
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				out = process.getOutputStream();

				// An empty command skips the write, so the shell receives only exit and the
				// feedback is normally empty.
				if (!command.isEmpty()) {
					out.write(command.getBytes());
					out.flush();
					Log.d(LOG_TAG, "Send Command");
				}

				// Sending exit lets the shell terminate after the command, which closes its stdout
				// so the read loop below can end.
				out.write("exit\n".getBytes());
				out.flush();
				Log.d(LOG_TAG, "after exit");

				// stdout is drained fully before stderr is read, and both go into the same buffer,
				// so callers searching the feedback also see error text, placed after the normal
				// output.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
				Log.d(LOG_TAG, "feedback of reader = " + sb.toString());
				while ((line = errorReader.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
				Log.d(LOG_TAG, "feedback of errorReader = " + sb.toString());
				// Reached only if both reads finish without an exception; on IOException or
				// interruption exitValue stays null.
				exitValue = process.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				closeStream();
			}
			// Set even after an exception, holding whatever was collected so far; runSysCmd still
			// ignores it unless exitValue is set.
			feedback = sb.toString();
		}

	}

	/*****************************************************************************
	 * Description : InstallApp(), installs the apk at ApkFilePath and checks
	 * the result. 0 = Success, 1 = Failed.
	 *****************************************************************************/
	public int InstallApp(String ApkFilePath, String PackageName) {
		int ret = 0;
		String apkPath = ApkFilePath;
		// escape '$' for the shell
		ApkFilePath = ApkFilePath.replace("$", "\\$");

		// The existence check only logs and runs against the escaped path; the install goes ahead
		// either way and uses the unescaped apkPath.
		File f1 = new File(ApkFilePath);
		if (f1.exists()) {
			Log.d(LOG_TAG, "file exists with File.exist()");
		} else {
			Log.d(LOG_TAG, "file doesn't exist with File.exist()");
		}

		Log.d(LOG_TAG, "apk path = " + ApkFilePath);

		// From Lollipop on the result comes from ApkInstaller alone; older releases run pm install
		// -r and then confirm the install by package name and version name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			boolean result = ApkInstaller.installByPackageInstaller(mContext, apkPath, PackageName);

			if (result == true) {
				Log.d(LOG_TAG, "InstallApp(),  Install Name Check ok ");
				ret = 0;
			} else {
				ret = 1;
			}
		} else {
			String s = runSysCmd("/system/bin/pm install -r" + " " + shellQuote(apkPath));
			Log.d(LOG_TAG, "feedback = " + s);
			// Matched case-insensitively, so "Success" counts; a null feedback, from a timeout or
			// a shell that failed to start, counts as failure.
			if(s != null && s.toLowerCase().contains("success")){
				int checkPkgName = checkPkgNameInstallOrNot(PackageName);
				int checkAppVerName = checkAppVerNameInstallOrNot(apkPath, PackageName);
				// Both checks must return 0: the package must appear among user-installed apps and
				// its installed versionName must equal the one read from the APK.
				if (checkPkgName == 0 && checkAppVerName == 0) {
					Log.d(LOG_TAG, "InstallApp(),  Install Name Check ok ");
					ret = 0; // installation successful
				} else {
					ret = 1;
				}
			} else {
				ret = 1;
			}
		}

		return ret;
	}

	/*****************************************************************************
	 * Description : InstallApp(), installs the apk at ApkFilePath through the
	 * package installer. 0 = Success, 1 = Failed.
	 *****************************************************************************/

	public int InstallApp(String ApkFilePath, String PackageName, PendingIntent pIntent) {
		// Unlike the two-argument form, this always goes through the package installer with the
		// caller's PendingIntent, whatever the SDK level, and does no name or version check.
		int ret = 1;
		String apkPath = ApkFilePath;

		// escape '$' for the shell
		ApkFilePath = ApkFilePath.replace("$", "\\$");

		File f1 = new File(ApkFilePath);
		if (f1.exists()) {
			Log.d(LOG_TAG, "file exists with File.exist()");
		} else {
			Log.d(LOG_TAG, "file doesn't exist with File.exist()");
		}

		Log.d(LOG_TAG, "apk path = " + ApkFilePath);

		boolean result = ApkInstaller.installByPackageInstaller(mContext, apkPath, PackageName, pIntent);

		if (result == true) {
			Log.d(LOG_TAG, "InstallApp(),  Install Name Check ok ");
			ret = 0;
		} else {
			ret = 1;
		}

		return ret;
	}



	/**
	 * Returns 0 on success and 1 otherwise; an empty package name returns 1 without trying. The
	 * removal path depends on the model first and then on the SDK level.
	 */
	public int RemoveApp(String PackageName) {

		Log.d(LOG_TAG, "RemoveApp(), pkgName=" + PackageName);
		if (!PackageName.equals("")) {
			if (Build.MODEL.contains(MODLE_HT510A)) {
				Log.d(LOG_TAG, "MODEL=HT510, use UninstallApp2");
				return UninstallApp2(PackageName);
			}else if (Float.parseFloat(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP) {
				String feedback = runSysCmd("/system/bin/pm uninstall" + " " + shellQuote(PackageName));
				if (feedback != null && feedback.toLowerCase().contains("success")) return 0;
			} else {
				// Oreo and later use the reflective path; Lollipop up to before Oreo call
				// ApkInstaller.Uninstall and then poll for the package to vanish.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) return UninstallApp2(PackageName);

				ApkInstaller.Uninstall(mContext, PackageName);
				// wait for 2 sec before checking
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				/* check up to 10 times */
				int i = 0;
				// After the 2-second pause, up to ten checks one second apart, so the wait is at
				// most about 12 seconds. checkPkgNameInstallOrNot returns 1 when the name is no
				// longer among user-installed apps, which counts as removed.
				for(i = 0; i<10; i++) {
					Log.d(LOG_TAG, "Remove check!!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int checkPkgName = checkPkgNameInstallOrNot(PackageName);
					if (checkPkgName == 1)
						return 0;
				}
			}
		}

		// Reached for an empty name, for pm output without "success" on old releases, or when the
		// package is still listed after all ten checks.
		return 1; //Fail
	}

	/**
	 * Calls PackageManager.deletePackage by reflection with flags 0, then blocks on a lock shared
	 * with the observer. The result depends only on observer.getReturnCode(): 1 maps to 0 and any
	 * other value to 1, including when the method is missing or invoke throws.
	 */
	private int UninstallApp2(String packageName) {
		final Object wait = new Object();
		PackageDeleteObserver observer = new PackageDeleteObserver(wait);
		PackageManager pm = mContext.getPackageManager();

		Method method = null;
		Class<?>[] types = {
				java.lang.String.class,
				android.content.pm.IPackageDeleteObserver.class,
				int.class};

		try {
			method = pm.getClass().getMethod("deletePackage", types);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method != null) {
			try {
				method.invoke(pm, packageName, observer, 0);
				// wait must hold the monitor of the same object the observer was given; it returns
				// after a notify on that object or after 10 000 ms, whichever comes first.
				synchronized (wait) {
					wait.wait(10*1000);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (observer.getReturnCode() == 1) {
			return 0;
		} else {
			return 1;
		}
	}


	/**
	 * Looks up the entry activity through getClassNameFormPkgName, then starts it with am start
	 * -n. Success needs output containing "starting" and not "error", case-insensitively; an empty
	 * package name returns 1 without running a command.
	 */
	public int ActivateApp(String PackageName) {
		String ClassName = getClassNameFormPkgName(PackageName);
		Log.d(LOG_TAG, "ActivateApp(),  pkgName : " + PackageName);
		Log.d(LOG_TAG, "ActivateApp(),  className : " + ClassName);

		if (!PackageName.equals("")) {
			// The whole component is quoted as one shell word; for package com.x.y and class
			// com.x.y.Main the argument is 'com.x.y/com.x.y.Main'.
			String cmd = "am start -n " + shellQuote(PackageName + "/" + ClassName);

			String fb = runSysCmd(cmd);
			if (fb != null && fb.toLowerCase().contains("starting") && !fb.toLowerCase().contains("error"))
				return 0;
			return 1;
		}
		return 1;
	}

	/**
	 * Same as ActivateApp but with the caller's class name, so no activity lookup is made.
	 */
	public int ActivateAppWithClassName(String PackageName, String ClassName) {
		Log.d(LOG_TAG, "ActivateApp(),  pkgName : " + PackageName);
		Log.d(LOG_TAG, "ActivateApp(),  className : " + ClassName);

		if (!PackageName.equals("")) {
			String cmd = "am start -n " + shellQuote(PackageName + "/" + ClassName);

			String fb = runSysCmd(cmd);
			if (fb != null && fb.toLowerCase().contains("starting") && !fb.toLowerCase().contains("error"))
				return 0;
			return 1;
		}
		return 1;
	}

	/**
	 * Force-stops the package with am only if a running process name equals it exactly, then polls
	 * up to ten times, one second apart, until the name is gone from the running list. A package
	 * that was not running passes at the first check, returning 0 after about one second.
	 */
	public int DeactivateApp(String PackageName) {
		Log.d(LOG_TAG, "DeactivateApp(),  pkgName : " + PackageName);
		int Ret = 1;

		List<RunningAppProcessInfo> processes = getRunningProcessList();
		for (int i = 0 ; i < processes.size(); i++) {
			// Exact equality on processName, so a separate process named com.x:remote does not
			// match the package com.x.
			if (PackageName.equals(processes.get(i).processName)) {
				Log.d(LOG_TAG, "DeactivateApp(), Apps pkgName: " + processes.get(i).processName);
				runSysCmd("/system/bin/am force-stop" + " " + shellQuote(PackageName));
			}
		}

		int i = 0;
		for(i = 0; i<10; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// isActionAchieved rebuilds the running list on every call, so each pass sees the
			// current processes.
			if (isActionAchieved("Deactive", PackageName)) {
				Ret = 0;
				Log.d(LOG_TAG, "Deactive check!!");
				break;
			}

		}

		if (Ret != 0) {
			String msg = String.format("Deactivate %s failed", PackageName);
			Log.d(LOG_TAG, msg);
		}
		return Ret;
	}

	/**
	 * Success needs the exact line pm prints for the new state, built from the unquoted name; for
	 * com.x it looks for "Package com.x new state: enabled". A null feedback throws inside the try
	 * and is caught, giving 1.
	 */
	public int EnableApp(String PackageName) {
		int Ret = 1;
		try {
			String cmd = String.format("pm enable %s", shellQuote(PackageName));
			String feedback = runSysCmd(cmd);
			String success = String.format("Package %s new state: enabled", PackageName);
			Ret = (feedback.contains(success) ? 0 : 1);
		} catch (Exception e){
			e.printStackTrace();
			Ret = 1;
		}
		return Ret;
	}

	/**
	 * Mirror of EnableApp, matching "Package <name> new state: disabled"; a null feedback likewise
	 * ends in 1.
	 */
	public int DisableApp(String PackageName) {
		int Ret = 1;
		try {
			String cmd = String.format("pm disable %s", shellQuote(PackageName));
			String feedback = runSysCmd(cmd);
			String success = String.format("Package %s new state: disabled", PackageName);
			Ret = (feedback.contains(success) ? 0 : 1);
		} catch (Exception e){
			e.printStackTrace();
			Ret = 1;
		}
		return Ret;
	}

	/**
	 * Case-sensitive check for "Success" in the pm clear output; a null feedback throws, is
	 * caught, and gives 1.
	 */
	public int ClearAppData(String PackageName) {
		int Ret = 1;
		try {
			String cmd = String.format("pm clear %s", shellQuote(PackageName));
			String feedback = runSysCmd(cmd);
			Ret = (feedback.contains("Success") ? 0 : 1);
		} catch (Exception e){
			e.printStackTrace();
			Ret = 1;
		}
		return Ret;
	}


	/**
	 * For "Active", true only if the name is in the running list. For "Deactive", true when the
	 * name is absent, including when the list is empty, which is logged as an error. Any other
	 * action string returns false.
	 */
	private boolean isActionAchieved(String Action, String PackageName) {
		boolean success = false;
		boolean info_found = false;
		List<String> Running_pkgnames = GetRunningPkgNameList();
		if (Action.equals("Active")) {
			if (!Running_pkgnames.isEmpty()) {				for (String runninginfo : Running_pkgnames) {
					if (runninginfo.equals(PackageName)) {
						success = true;
						break;
					}
				}
			}

		} else if (Action.equals("Deactive")) {
			if (!Running_pkgnames.isEmpty()) {				for (String runninginfo : Running_pkgnames) {
					if (runninginfo.equals(PackageName)) {
						success = false;
						info_found = true;
						break;
					}
				}
			} else {
				Log.e(LOG_TAG, "Cannot get running app list");
			}

			if (!info_found) {
				success = true;
			}
		}

		return success;
	}

	/**
	 * Maps each running process name to a label, but only names that match a user-installed
	 * package; system apps and other process names yield "" and are skipped.
	 */
	public List<String> GetRunningAppNameList() {
		List<String> Labelname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<RunningAppProcessInfo> processes = getRunningProcessList();
		List<ApplicationInfo> packages = getUserInstallApps(mContext);
		for (int i = 0 ; i < processes.size(); i++) {
			String pkgName = processes.get(i).processName;

			String appName = getAppNameFormPackageName(pkgName, pm, packages);
			if (!appName.equals(""))
				Labelname.add(appName);
		}

		return Labelname;
	}

	/**
	 * Every running process name as ActivityManager reports it, in its order, with system
	 * processes included and nothing filtered.
	 */
	public List<String> GetRunningPkgNameList() {
		List<String> pkgname = new ArrayList<String>();
		List<RunningAppProcessInfo> processes = getRunningProcessList();

		for (int i = 0 ; i < processes.size(); i++) {
			pkgname.add(processes.get(i).processName);
		}

		return pkgname;
	}


	/**
	 * Labels of user-installed apps as chosen by getUserInstallApps; empty labels are dropped, and
	 * a NullPointerException for one app is logged and only that app is skipped.
	 */
	public List<String> GetInstallAppNameList() {
		List<String> Labelname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> UserInstallappinfo = getUserInstallApps(mContext);

		for (ApplicationInfo app : UserInstallappinfo) {
			try {
				String labelname = pm.getApplicationLabel(app).toString();
				if (!labelname.equals("")) { // add, not empty
					Log.d(LOG_TAG, "GetInstallAppNameList(), Add labelname: " + labelname);
					Labelname.add(labelname);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return Labelname;
	}

	/**
	 * Package names of the same user-installed set, skipping empty names.
	 */
	public List<String> GetInstallPkgNameList() {
		List<String> pkgname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> UserInstallappinfo = getUserInstallApps(mContext);

		for (ApplicationInfo app : UserInstallappinfo) {
			try {
				String Pkgname = app.packageName;
				if (!Pkgname.equals("")) { // add, not empty
					Log.d(LOG_TAG, "GetInstallPkgNameList(), Add pkgName: " + Pkgname);
					pkgname.add(Pkgname);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return pkgname;
	}

	/**
	 * Labels of apps kept by getBuiltinSystemApps, skipping empty labels.
	 */
	public List<String> GetBuiltinSystemAppNameList() {
		List<String> Labelname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> BuiltinSystemInstallappinfo = getBuiltinSystemApps(mContext);

		for (ApplicationInfo app : BuiltinSystemInstallappinfo) {
			try {
				String labelname = pm.getApplicationLabel(app).toString();
				if (!labelname.equals("")) { // add, not empty
					Log.d(LOG_TAG, "GetBuiltinSystemAppNameList(), Add labelname: " + labelname);
					Labelname.add(labelname);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return Labelname;
	}

	/**
	 * Package names of the same built-in system set.
	 */
	public List<String> GetBuiltinSystemPkgNameList() {
		List<String> pkgname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> BuiltinSystemInstallappinfo = getBuiltinSystemApps(mContext);

		for (ApplicationInfo app : BuiltinSystemInstallappinfo) {
			try {
				String Pkgname = app.packageName;
				if (!Pkgname.equals("")) { // add, not empty
					Log.d(LOG_TAG, "GetBuiltinSystemPkgNameList(), Add pkgName: " + Pkgname);
					pkgname.add(Pkgname);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return pkgname;
	}

	/**
	 * Walks every installed app and keeps the labels of those whose enabled flag is false.
	 */
	public List<String> GetDisabledAppNameList() {
		List<String> Labelname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> AllInstallappinfo = getAllInstallApps(mContext);

		for (ApplicationInfo app : AllInstallappinfo) {
			try {
				String pkgname = app.packageName;
				if (!pkgname.equals("")) { // add, not empty
					if (!app.enabled) {
						String labelname = pm.getApplicationLabel(app).toString();
						if (!labelname.equals("")) { // add, not empty
							Log.d(LOG_TAG, "GetDisabledAppNameList(), Add labelname: " + labelname);
							Labelname.add(labelname);
						}
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return Labelname;
	}

	/**
	 * Same selection as GetDisabledAppNameList, returning package names instead of labels.
	 */
	public List<String> GetDisabledPkgNameList() {
		List<String> pkgname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> AllInstallappinfo = getAllInstallApps(mContext);

		for (ApplicationInfo app : AllInstallappinfo) {
			try {
				String Pkgname = app.packageName;
				if (!Pkgname.equals("")) { // add, not empty
					if (!app.enabled) {
						Log.d(LOG_TAG, "GetDisabledPkgNameList(), Add pkgName: " + Pkgname);
						pkgname.add(Pkgname);
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return pkgname;
	}


	/**
	 * Labels of every installed app with a non-empty package name and label.
	 */
	public List<String> GetAllAppNameList() {
		List<String> Labelname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> AllInstallappinfo = getAllInstallApps(mContext);

		for (ApplicationInfo app : AllInstallappinfo) {
			try {
				String pkgname = app.packageName;
				if (!pkgname.equals("")) { // add, not empty
					String labelname = pm.getApplicationLabel(app).toString();
					if (!labelname.equals("")) { // add, not empty
						Log.d(LOG_TAG, "GetAllAppNameList(), Add labelname: " + labelname);
						Labelname.add(labelname);
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return Labelname;
	}

	/**
	 * Every installed package name, with no flag filter and no logging.
	 */
	public List<String> GetAllPkgNameList() {
		List<String> pkgname = new ArrayList<String>();
		PackageManager pm = mContext.getPackageManager();

		List<ApplicationInfo> AllInstallappinfo = getAllInstallApps(mContext);

		for (ApplicationInfo app : AllInstallappinfo) {
			try {
				String Pkgname = app.packageName;
				if (!Pkgname.equals("")) { // add, not empty
					pkgname.add(Pkgname);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return pkgname;
	}

	/**
	 * Reads an APK file without installing it and returns a Bundle with AppName, PackageName,
	 * VersionCode and VersionName, or null when the archive cannot be parsed.
	 */
	public Bundle getPackageArchiveInfo(String ApkFilePath)
	{
		Bundle result = new Bundle();
		PackageManager pkgmgr = mContext.getPackageManager();
		PackageInfo pkgInfo = pkgmgr.getPackageArchiveInfo(ApkFilePath, 0);

		if(pkgInfo == null) {
			Log.d(LOG_TAG, "getAppDataFromApk(), Use ApkFilePath to get PackageInfo, PackageInfo is null.");
			return null;
		}

		// loadLabel reads resources from the paths in applicationInfo, so they must point at the
		// archive before the label is loaded.
		pkgInfo.applicationInfo.sourceDir = ApkFilePath;
		pkgInfo.applicationInfo.publicSourceDir = ApkFilePath;

		result.putString("AppName", (String)pkgInfo.applicationInfo.loadLabel(pkgmgr));
		result.putString("PackageName", pkgInfo.packageName);
		result.putInt("VersionCode", pkgInfo.versionCode);
		result.putString("VersionName", pkgInfo.versionName);

		return result;
	}

	/**
	 * Picks the update activity by model substring, first match in the order shown, then starts it
	 * with extras auto=true and specificPath set to mPath.
	 */
	public void OSUpdate(String mPath) {
		String packagename;
		String activityname;

		Log.d(LOG_TAG, "OSUpdate(), MODEL:" + Build.MODEL);

		if (Build.MODEL.contains("HG700")) {
			packagename = "com.drametix.mobolink.ficosupdate";
			activityname = "com.drametix.mobolink.ficosupdate.UpdateActivity";
		} else if (Build.MODEL.contains("PA700") || Build.MODEL.contains("TB120") || Build.MODEL.contains("PA720") || Build.MODEL.contains("PA692") || Build.MODEL.contains("TB128") || Build.MODEL.contains("HT1")) {
			packagename = "com.innocomm.genericupdate";
			activityname = "com.innocomm.genericupdate.UpdateActivity";
		} else {
			packagename = "com.drametix.genericupdate";
			activityname = "com.drametix.genericupdate.UpdateActivity";
		}

		Intent intent;
		intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required because mContext need not be an Activity when startActivity is
		// called from it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);;
		intent.setClassName(packagename, activityname);
		intent.putExtra("auto", true);
		intent.putExtra("specificPath", mPath);

		mContext.startActivity(intent);
	}

	/**
	 * Wraps arg in single quotes and turns each ' into '\'' (close quote, escaped quote, reopen).
	 * Example: it's becomes 'it'\''s', which sh reads as the one word it's.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * Starts sh, lets a CommandMonitor feed it cmd and exit, and waits up to 120 seconds. Returns
	 * the combined stdout and stderr only if the exit code was recorded; otherwise it returns null
	 * and destroys the process. cmd is read by sh, so callers wrap arguments with shellQuote.
	 */
	public String runSysCmd(String cmd) {

		String feedback;
		Process process = null;

		Log.d(LOG_TAG, "command = " + cmd);

		ProcessBuilder processBuilder = new ProcessBuilder("sh");
		CommandMonitor monitor = null;
		feedback = null;
		try {
			process = processBuilder.start();

			monitor = new CommandMonitor(process, cmd);
			monitor.start();
			Log.d(LOG_TAG, "monitor start!!");
			try {
				// join returns after 120 000 ms even if the monitor is still reading; exitValue
				// then stays null and feedback is not taken.
				monitor.join(120*1000);
				if(monitor.getExitValue() != null)
				{
					feedback = monitor.getFeedBack();
					Log.d(LOG_TAG, "ExitValue = " + monitor.getExitValue());
				}
				else
				{
					Log.d(LOG_TAG, "ExitValue = null");
				}


			} catch (InterruptedException e) {
				monitor.interrupt();
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// kill the shell if it did not finish in time
			if(process != null && monitor.getExitValue() == null)
			{
				process.destroy();
			}
		}

		Log.d(LOG_TAG, "fd = " + feedback);

		return feedback;
	}

	/**
	 * Returns a copy of the running app process list.
	 */
	private List<RunningAppProcessInfo> getRunningProcessList(){

		// The lock covers both the lazy lookup of the service and the copy, so concurrent callers
		// share one ActivityManager.
		synchronized(amLock){
			if(activityManager==null)
				activityManager=(ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> ps = new ArrayList<RunningAppProcessInfo>();
			List<RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
			for (RunningAppProcessInfo p:processList) ps.add(p);
			return ps;
		}
	}

	/**
	 * Keeps updated system apps and every app without FLAG_SYSTEM, and drops system apps that were
	 * never updated. FLAG_SYSTEM is the lowest bit, so comparing the masked value with 1 tests
	 * that bit.
	 */
	private List<ApplicationInfo> getUserInstallApps(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> appInfos = packageManager.getInstalledApplications(0);
		List<ApplicationInfo> UserInstallappinfo = new ArrayList<ApplicationInfo>();
		for(ApplicationInfo app:appInfos){
			if((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ){
				UserInstallappinfo.add(app);
			} else if((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				//ignore
			} else{
				UserInstallappinfo.add(app);
			}
		}
		return UserInstallappinfo;
	}

	/**
	 * All three branches add the app, so the result holds every installed application in the order
	 * PackageManager returned them.
	 */
	private List<ApplicationInfo> getAllInstallApps(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> Allappinfo = packageManager.getInstalledApplications(0);
		List<ApplicationInfo> AllInstallappinfo = new ArrayList<ApplicationInfo>();

		for(ApplicationInfo app:Allappinfo){
			if((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ){
				AllInstallappinfo.add(app);
			} else if((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				AllInstallappinfo.add(app);
			} else{
				AllInstallappinfo.add(app);
			}
		}
		return AllInstallappinfo;
	}

	/**
	 * Keeps apps that were never updated and run with the system uid; an updated system app is
	 * left out even when it runs as system.
	 */
	private List<ApplicationInfo> getBuiltinSystemApps(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> Allappinfo = packageManager.getInstalledApplications(0);
		List<ApplicationInfo> BuiltinSystemInstallappinfo = new ArrayList<ApplicationInfo>();

		for(ApplicationInfo app:Allappinfo) {
			if((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP ) {
				// built-in system apps run with the system uid
				if(app.uid == android.os.Process.SYSTEM_UID){
					BuiltinSystemInstallappinfo.add(app);
				}
			}
		}
		return BuiltinSystemInstallappinfo;
	}

	/**
	 * Returns 0 when the name is among user-installed packages and 1 when not; InstallApp uses 0
	 * to confirm presence and RemoveApp uses 1 to confirm absence.
	 */
	private int checkPkgNameInstallOrNot(String ApkPkgName) {
		int ret = 1;
		List<ApplicationInfo> InstallAppData = getUserInstallApps(mContext);

		for (ApplicationInfo app : InstallAppData) {
			try {
				String pkgname = app.packageName;
				if (ApkPkgName.equals(pkgname)) {
					Log.d(LOG_TAG, "checkAppInstallOrNot(),  Installed pkg name: " + ApkPkgName);
					ret = 0;
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Prefers the launcher intent. Without one, falls back to a MAIN activity with HOME and
	 * DEFAULT categories in the package. An empty name, or a package with neither, returns "".
	 */
	public String getClassNameFormPkgName(String pkgname) {
		String className = "";
		PackageManager packageManager = mContext.getPackageManager();
		if (!pkgname.equals("")) { // add, not empty

			Intent intent = packageManager.getLaunchIntentForPackage(pkgname);
			if (intent != null) {
				ComponentName cmpname = intent.getComponent();
				className = cmpname.getClassName();
				Log.d(LOG_TAG, "getClassNameFormPkgName(),  className:" + className);
			} else {
				String[] categorysAttr = new String[2];
				categorysAttr[0] = "android.intent.category.HOME";
				categorysAttr[1] = "android.intent.category.DEFAULT";
				Map<String, String> activityInfo = resolveActivity("android.intent.action.MAIN", categorysAttr, pkgname);
				// resolveActivity returns null when nothing matches, which leaves className as "".
				if (activityInfo != null)
					className = activityInfo.get("ResolveInfo_ActivityInfoName").toString();
			}
		}
		return className;
	}

	/**
	 * Searches only the given list, so a package outside it returns ""; a null label also leaves
	 * "".
	 */
	private String getAppNameFormPackageName(String PackageName, PackageManager pm, List<ApplicationInfo> UserInstallappinfo) {
		String AppName = "";
		for (ApplicationInfo app : UserInstallappinfo) {
			if (PackageName.equals(app.packageName)) {
				if (pm.getApplicationLabel(app) != null)
					AppName = pm.getApplicationLabel(app).toString();
				break;
			}
		}
		return AppName;
	}

	/**
	 * Returns 0 only when the APK's versionName equals the installed one. Each side comes back as
	 * "NULL" when its data cannot be read, as the two helpers show.
	 */
	private int checkAppVerNameInstallOrNot(String ApkFilePath, String ApkPkgName) {
		int ret = 1;

		String InApkVersionName, InstallApVersionName;
		InApkVersionName = getAppDataFromApk("VersionName", ApkFilePath);
		InstallApVersionName = getAppDataFromInstalledApp("VersionName", ApkPkgName);

		Log.d(LOG_TAG, "checkAppVerNameInstallOrNot(), inApkAppVerName:" + InApkVersionName +
				", installAppVerName:" + InstallApVersionName);

		if (InApkVersionName.equals(InstallApVersionName))
			ret = 0;

		return ret;
	}

	/**
	 * Starts as "NULL" for an unparsable file. Any operation other than AppName first resets it to
	 * "", then the matching branch overwrites it, so an unknown operation returns "". A null
	 * field, such as a missing versionName, ends as "NULL".
	 */
	private String getAppDataFromApk(String operation, String ApkFilePath) {
		String result = "NULL";
		Log.d(LOG_TAG, "getAppDataFromApk(), operation = " + operation);
		Log.d(LOG_TAG, "getAppDataFromApk(), ApkFilePath = " + ApkFilePath);
		PackageManager pkgmgr = mContext.getPackageManager();
		PackageInfo pkgInfo = pkgmgr.getPackageArchiveInfo(ApkFilePath, 0);

		if (pkgInfo == null) {
			Log.d(LOG_TAG, "getAppDataFromApk(), Use ApkFilePath to get PackageInfo, PackageInfo is null.");
			return result;
		}

		pkgInfo.applicationInfo.sourceDir = ApkFilePath;
		pkgInfo.applicationInfo.publicSourceDir = ApkFilePath;
		if (operation.equals("AppName")) {
			result = (String)pkgInfo.applicationInfo.loadLabel(pkgmgr);
		} else {
			result = "";
		}
		if (operation.equals("PackageName")) {
			result = pkgInfo.packageName;
		}
		if (operation.equals("VersionCode")) {
			result = Integer.toString(pkgInfo.versionCode);
		}
		if (operation.equals("VersionName")) {
			result = pkgInfo.versionName;
		}

		if (result == null) {
			result = "NULL";
			Log.d(LOG_TAG, "getAppDataFromApk(), result is null.");
		} else {
			Log.d(LOG_TAG, "getAppDataFromApk(), result is " + result);
		}
		return result;
	}


	/**
	 * Returns "NULL" for an empty name or a package that is not installed, and "" for any
	 * operation other than VersionCode or VersionName. A null versionName is returned as null, not
	 * converted.
	 */
	private String getAppDataFromInstalledApp(String operation, String PackageName) {
		PackageManager pkgmgr = mContext.getPackageManager();
		String result = "";

		Log.d(LOG_TAG, "getAppDataFromInstalledApp(), PackageName=" + PackageName);
		if (PackageName.equals("")){
			Log.d(LOG_TAG, "getAppDataFromInstalledApp(), pkgName=" + PackageName + ", PackageName Not Fuond.");
			return "NULL";
		}

		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pkgmgr.getPackageInfo(PackageName, 0);
			if (pkgInfo == null) {
				Log.d(LOG_TAG, "getAppDataFromInstalledApp(), Use PackageName to get PackageInfo, PackageInfo is null.");
				return "NULL";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "NULL";
		}

		if (operation.equals("VersionCode")) {
			result = Integer.toString(pkgInfo.versionCode);
			Log.d(LOG_TAG, "getAppDataFromInstalledApp(), PackageName=" + PackageName + ", versionCode=" + result);
		}
		if (operation.equals("VersionName")) {
			result = pkgInfo.versionName;
			Log.d(LOG_TAG, "getAppDataFromInstalledApp(), PackageName=" + PackageName + ", versionName=" + result);
		}
		return result;
	}

	/**
	 * Two keys: AppVersionName, which may hold null, and AppVersionCode as decimal text.
	 */
	private Map<String, String> packageInfo2AppMapInfo(PackageInfo pkgInfo) {
		Map<String, String> MapData = new HashMap<String, String>();

		MapData.put("AppVersionName", pkgInfo.versionName);
		MapData.put("AppVersionCode", String.valueOf(pkgInfo.versionCode));

		return MapData;
	}

	/**
	 * Compares each installed app's label with appname and stops at the first match; no match, or
	 * a package that vanishes before getPackageInfo, returns an empty map.
	 */
	public Map<String, String> getAppInfoByAppName(String appname) {
		Map<String, String> MapData = new HashMap<String, String>();

		int flags = 0;
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> appInfos = pm.getInstalledApplications(flags);
		for (ApplicationInfo appInfo : appInfos) {
			CharSequence name = pm.getApplicationLabel(appInfo);

			if (name.equals(appname)) {
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(appInfo.packageName, 0);
					MapData = packageInfo2AppMapInfo(pkgInfo);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		Log.d(LOG_TAG, MapData.toString());
		return MapData;
	}

	/**
	 * Same as getAppInfoByAppName but matching on package name instead of label.
	 */
	public Map<String, String> getAppInfoByPkgName(String pkgname) {
		Map<String, String> MapData = new HashMap<String, String>();
		int flags = 0;
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> appInfos = pm.getInstalledApplications(flags);
		for (ApplicationInfo appInfo : appInfos) {
			if (appInfo.packageName.equals(pkgname)) {
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(appInfo.packageName, 0);
					MapData = packageInfo2AppMapInfo(pkgInfo);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		Log.d(LOG_TAG, MapData.toString());
		return MapData;
	}

	/**
	 * The intent needs the action and every listed category and is limited to packageName. Returns
	 * the resolved activity class under ResolveInfo_ActivityInfoName, or null when nothing
	 * matches.
	 */
	public Map<String, String> resolveActivity(String action, String[] categorys, String packageName) {
		Map<String, String> MapData = new HashMap<String, String>();

		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(action);
		for (String category : categorys) {
			intent.addCategory(category);
		}
		ResolveInfo resultInfo;
		intent.setPackage(packageName);
		resultInfo = pm.resolveActivity(intent, 0);
		if (resultInfo != null) {
			MapData.put("ResolveInfo_ActivityInfoName", resultInfo.activityInfo.name);
		} else {
			MapData = null;
		}
		return MapData;
	}

	/**
	 * Class names of services in packageName that handle action; returns null only if
	 * queryIntentServices itself returned null.
	 */
	public List<String> queryIntentService(String action, String packageName) {
		List<String> classNameList = new ArrayList<String>();

		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> resultInfoList;
		intent.setPackage(packageName);
		resultInfoList = pm.queryIntentServices(intent, 0);

		if (resultInfoList != null) {
			for (ResolveInfo resultInfo : resultInfoList) {
				classNameList.add(resultInfo.serviceInfo.name);
			}

		} else {
			classNameList = null;
		}
		return classNameList;
	}

	/**
	 * First declared method with that name, in whatever order getDeclaredMethods gives; parameter
	 * types are not compared, so overloads are not told apart.
	 */
	Method findMethod(Class<?> clazz, String name) {
		Method[] Methods = clazz.getDeclaredMethods();
		for (Method method : Methods) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Returns false for an unknown package. A null permission array means every permission the
	 * package requests, and a package requesting none returns true. The reflective routes return
	 * false at the first failure, while shell-based grants ignore their output and never cause
	 * false.
	 */
	public boolean grantAppPermission(String packageName, String[] permission) {
		PackageInfo pkginfo = null;

		try {
			pkginfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (pkginfo == null) {
			return false;
		}

		if (permission == null) {
			permission = pkginfo.requestedPermissions;

			if (permission == null) {
				return true;
			}
		}

		for (String perm : permission) {
			if (perm.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
				// SYSTEM_ALERT_WINDOW is set through the app-ops service, whose setMode takes the
				// app's uid, so the uid is looked up first; a missing package returns false.
				int uid = 0;
				PackageManager pm = mContext.getPackageManager();
				try {
					uid = pm.getApplicationInfo(packageName, 0).uid;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				try {
					// AppOpsManager.setMode is hidden, so call it through reflection
					Class<?> mAppOpsManager = Class.forName("android.app.AppOpsManager");
					Method method_setMode = mAppOpsManager.getDeclaredMethod(
							"setMode", int.class, int.class, String.class, int.class );
					method_setMode.invoke(mContext.getSystemService("appops"), 24, uid, packageName, 0);

				} catch (Exception e) {
					e.printStackTrace();

					return false;
				}
			} else if (perm.equals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE")) {
				PackageManager pm = mContext.getPackageManager();
				NotificationManager notificationmanager = (NotificationManager) mContext.getSystemService("notification");
				// Looks for a notification listener service in this package whose required
				// permission equals BIND_NOTIFICATION_LISTENER_SERVICE; without one the method
				// returns false.
				List<ResolveInfo> componentInfo = pm.queryIntentServices(new Intent("android.service.notification.NotificationListenerService"), 8320);
				ComponentName componentName = null;
				for (ResolveInfo resolveInfo : componentInfo) {
					if (perm.equals(resolveInfo.serviceInfo.permission) && resolveInfo.serviceInfo.packageName.equals(packageName)) {
						componentName = new ComponentName(packageName, resolveInfo.serviceInfo.name);
						break;
					}
				}

				if (componentName == null) {
					return false;
				}

				try {
					// findMethod matches by name only; the call then grants listener access to the
					// component found above.
					Method method_setNotificationListenerAccessGranted = findMethod(Class.forName(NotificationManager.class.getName()), "setNotificationListenerAccessGranted");
					method_setNotificationListenerAccessGranted.setAccessible(true);
					method_setNotificationListenerAccessGranted.invoke(notificationmanager, componentName, true);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else if (perm.equals("android.permission.MANAGE_EXTERNAL_STORAGE")) {
				// MANAGE_EXTERNAL_STORAGE goes through appops set instead of pm grant, with the
				// quoted package name after --uid.
				runSysCmd("/system/bin/appops set --uid " + shellQuote(packageName) + " MANAGE_EXTERNAL_STORAGE allow");
			} else {
				// Any other permission goes to pm grant with both the package and the permission
				// quoted.
				runSysCmd("/system/bin/pm grant " + shellQuote(packageName) + " " + shellQuote(perm));
			}
		}

		return true;
	}

	/**
	 * Registers className in packageName as the preferred activity for action plus categories,
	 * then verifies by resolving with MATCH_DEFAULT_ONLY. Returns true only if exactly that
	 * activity resolves, and otherwise logs what did.
	 */
	public boolean setDefaultApp(String action, String[] categorys, String packageName, String className) {

		PackageManager pm = mContext.getPackageManager();
		IntentFilter filter = new IntentFilter();
		Intent pref_intent = new Intent(action, null);
		filter.addAction(action);
		for (String category : categorys) {
			filter.addCategory(category);
			pref_intent.addCategory(category);
		}

		List<ResolveInfo> activities = pm.queryIntentActivities(pref_intent, 0);
		// The set passed to addPreferredActivity holds every activity that currently matches, so
		// the choice applies against all of them.
		ComponentName[] names = new ComponentName[activities.size()];
		int i = 0;
		for (ResolveInfo info : activities) {
			ActivityInfo ai = info.activityInfo;
			String pkg = ai.applicationInfo.packageName;
			String cls = ai.name;
			names[i] = new ComponentName(pkg, cls);
			i++;
		}

		pm.addPreferredActivity(
				filter, IntentFilter.MATCH_CATEGORY_EMPTY, names,
				new ComponentName(packageName, className));

		ResolveInfo resultInfo;
		resultInfo = pm.resolveActivity(pref_intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resultInfo != null  && resultInfo.activityInfo.packageName.equals(packageName) && resultInfo.activityInfo.name.equals(className)) {
			return true;

		} else if (resultInfo != null ) {
			String msg = String.format("SetDefaultApp check failed, resultInfo = %s/%s", resultInfo.activityInfo.packageName, resultInfo.activityInfo.name);
			Log.w(LOG_TAG, msg);
		} else {
			String msg = String.format("SetDefaultApp check failed, resultInfo = null");
			Log.w(LOG_TAG, msg);
		}

		return false;
	}

	/**
	 * Clears all preferred activities of each listed package; always returns true.
	 */
	public boolean clearDefaultApp(String[] pkgNames) {
		PackageManager pm = mContext.getPackageManager();

		for(String pkgName: pkgNames) {
			pm.clearPackagePreferredActivities(pkgName);
		}

		return true;
	}

	/**
	 * Finds every activity handling action with these categories and clears all preferred
	 * activities of their packages, not only those for this action. Returns false only when no
	 * activity matches.
	 */
	public boolean clearDefaultApp(String action, String[] categorys) {
		PackageManager pm = mContext.getPackageManager();
		Intent pref_intent = new Intent(action, null);
		for (String category : categorys) {
			pref_intent.addCategory(category);
		}

		List<ResolveInfo> activities = pm.queryIntentActivities(pref_intent, 0);
		int i = 0;
		ComponentName[] names = new ComponentName[activities.size()];
		for (ResolveInfo info : activities) {
			ActivityInfo ai = info.activityInfo;
			String pkg = ai.applicationInfo.packageName;
			String cls = ai.name;
			names[i] = new ComponentName(pkg, cls);
			i++;
		}

		boolean ret = false;
		if (names.length > 0) {
			for (ComponentName comName : names) {
				pm.clearPackagePreferredActivities(comName.getPackageName());
			}

			ret = true;
		}

		return ret;
	}
}
