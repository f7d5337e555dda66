/*
 * Installs an apk by streaming it into a PackageInstaller session and waiting for the result
 * broadcast, and starts uninstalls whose result is not read. The blocking
 * installByPackageInstaller registers a receiver for ACTION_INSTALL_RESULT on a private
 * HandlerThread. It then hands a PendingIntent for that action to the session overload and waits
 * up to INSTALL_TIMEOUT_S for a final status. The receiver and the thread are created and removed
 * within each call.
 */
package com.drametix.lib.appctrl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs and uninstalls through android.content.pm.PackageInstaller.
 */
class ApkInstaller {
	private final static String LOG_TAG= "appctrl";
	private static final String ACTION_INSTALL_RESULT= "com.drametix.lib.appctrl.INSTALL_RESULT";
	private static final String ACTION_UNINSTALL_RESULT= "com.drametix.lib.appctrl.UNINSTALL_RESULT";
	private static final long INSTALL_TIMEOUT_S= 120;

	private static int pendingIntentFlags() {
		// The installer adds its status extras, so the PendingIntent must be mutable from S on.
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
	}

	/**
	 * Installs the apk and waits for the installer's result (the user may be asked to confirm).
	 * True when it reports STATUS_SUCCESS.
	 */
	static boolean installByPackageInstaller(Context context, String apkPath, String pkgName) {
		final CountDownLatch done= new CountDownLatch(1);
		// Starts at STATUS_FAILURE, so a timeout, an interruption or a missing extra all count as
		// failure.
		final AtomicInteger status= new AtomicInteger(PackageInstaller.STATUS_FAILURE);
		final Context appContext= context.getApplicationContext();
		BroadcastReceiver receiver= new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				int result= intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				Log.d(LOG_TAG, "ApkInstaller, install status=" + result + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
				// Pending user action is not final: the confirm screen is started from the
				// receiver's context with NEW_TASK, and the latch stays up until the installer
				// sends the next status.
				if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					Intent confirm= intent.getParcelableExtra(Intent.EXTRA_INTENT);
					if (confirm != null) {
						confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(confirm);
						return;
					}
				}
				// Any other status, failures included, is final and releases the waiting caller.
				status.set(result);
				done.countDown();
			}
		};
		// The result arrives on a thread of its own, so a caller on the main thread can wait.
		HandlerThread thread= new HandlerThread("ApkInstaller");
		thread.start();
		IntentFilter filter= new IntentFilter(ACTION_INSTALL_RESULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// NOT_EXPORTED because the broadcast comes through this app's own PendingIntent; the
			// Handler runs onReceive on the HandlerThread.
			appContext.registerReceiver(receiver, filter, null, new Handler(thread.getLooper()), Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(receiver, filter, null, new Handler(thread.getLooper()));
		}
		try {
			Intent intent= new Intent(ACTION_INSTALL_RESULT).setPackage(appContext.getPackageName());
			// Request code 0 and the same intent give the same PendingIntent on each call;
			// FLAG_UPDATE_CURRENT keeps it and lets the installer fill in the extras.
			PendingIntent pIntent= PendingIntent.getBroadcast(appContext, 0, intent, pendingIntentFlags());
			// False means the session was never committed, so no broadcast will come.
			if (!installByPackageInstaller(appContext, apkPath, pkgName, pIntent)) {
				return false;
			}
			// After a timeout, status is still STATUS_FAILURE unless the receiver set it, so the
			// method returns false.
			if (!done.await(INSTALL_TIMEOUT_S, TimeUnit.SECONDS)) {
				Log.e(LOG_TAG, "ApkInstaller, no install result for " + apkPath);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every path, including the early return, so the receiver and its thread do
			// not outlive the call.
			appContext.unregisterReceiver(receiver);
			thread.quitSafely();
		}
		return status.get() == PackageInstaller.STATUS_SUCCESS;
	}

	/**
	 * Writes the apk into an installer session and commits it; the result goes to pIntent. True
	 * when the session was committed.
	 */
	static boolean installByPackageInstaller(Context context, String apkPath, String pkgName, PendingIntent pIntent) {
		PackageInstaller installer= context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params= new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(pkgName);
		try {
			int sessionId= installer.createSession(params);
			try (PackageInstaller.Session session= installer.openSession(sessionId)) {
				// Length -1 marks the size as unknown, so the whole file is written as the single
				// entry base.apk.
				try (InputStream in= new FileInputStream(apkPath); OutputStream out= session.openWrite("base.apk", 0, -1)) {
					byte[] buffer= new byte[65536];
					int n;
					while ((n= in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					// fsync flushes the written bytes to storage before commit, and it must run
					// while out is still open.
					session.fsync(out);
				}
				// Commit only queues the install and its result goes to pIntent later, so true
				// here does not mean the package is installed.
				session.commit(pIntent.getIntentSender());
			}
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(LOG_TAG, "ApkInstaller, install " + apkPath + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Asks the installer to remove the package; the result is not awaited.
	 */
	static void Uninstall(Context context, String pkgName) {
		Intent intent= new Intent(ACTION_UNINSTALL_RESULT).setPackage(context.getPackageName());
		// Same request code and flags as install but a different action, so this is a separate
		// PendingIntent; this class registers no receiver for it.
		PendingIntent pIntent= PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags());
		context.getPackageManager().getPackageInstaller().uninstall(pkgName, pIntent.getIntentSender());
	}
}
