package com.drametix.lib.appctrl;

import android.content.pm.IPackageDeleteObserver;

/**
 * Receives the result of PackageManager.deletePackage and wakes the waiter on the given lock.
 * The return code stays 0 until the result arrives (1 = DELETE_SUCCEEDED).
 */
class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
	private final Object mLock;
	private int mReturnCode= 0;

	PackageDeleteObserver(Object lock) {
		mLock= lock;
	}

	@Override
	public void packageDeleted(String packageName, int returnCode) {
		synchronized (mLock) {
			mReturnCode= returnCode;
			mLock.notifyAll();
		}
	}

	int getReturnCode() {
		synchronized (mLock) {
			return mReturnCode;
		}
	}
}
