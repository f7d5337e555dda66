/*
 * Keeps one binding to a remote service, found by package and action or by component, and forwards
 * its connection events to a ServiceConnectionCallback. bindService() starts the bind while
 * holding the object's lock. It then waits outside the lock on a latch that the forwarded
 * onServiceConnected counts down only after the callback has run. getTicket() and releaseTicket()
 * count users, and releasing the last one posts mIdleUnbind on the main looper. mIdleUnbind
 * unbinds only if no ticket is held, the handler is still bound and mLastUse is at least
 * IDLE_UNBIND_MS old. The flags, tickets and latch are shared between callers and main-thread
 * callbacks, and every read and write of them holds the ServiceHandler lock.
 */
package com.drametix.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds one remote service for the Ctrl classes. bindService() waits until the forwarded
 * onServiceConnected has returned (or BIND_TIMEOUT_MS), so the caller's proxy field is set when
 * it returns. Tickets are leases: the binding is kept while any ticket is out, and dropped once
 * no ticket has been held for IDLE_UNBIND_MS.
 */
public class ServiceHandler {
    private final static String TAG= "DrametixSDK";
    private static final long BIND_TIMEOUT_MS= 5000;
    private static final long IDLE_UNBIND_MS= 30000;

    /**
     * Same shape as android.content.ServiceConnection. The ComponentName passed is never null.
     */
    public interface ServiceConnectionCallback {
        void onServiceConnected(ComponentName name, IBinder service);
        void onServiceDisconnected(ComponentName name);
        void onBindingDied(ComponentName name);
    }

    private final Context mContext;
    private final Intent mIntent;
    private final ServiceConnectionCallback mCallback;
    private final Handler mMainHandler= new Handler(Looper.getMainLooper());

    private final Set<Long> mTickets= new HashSet<>();
    private long mLastTicket= 0;
    /**
     * Uptime of the last bindService, getTicket or releaseTicket call; mIdleUnbind measures
     * idleness from it, so a bind after the last release pushes the unbind back.
     */
    private long mLastUse;
    /** Context.bindService succeeded and unbindService is still due. */
    private boolean mBound= false;
    /** The forwarded onServiceConnected has returned and no disconnect came since. */
    private boolean mConnected= false;
    /** A disconnect or binding death came: the next bindService() unbinds and binds again. */
    private boolean mLost= false;
    /**
     * Name from the last onServiceConnected, passed to the callback when the idle unbind drops a
     * live connection, because unbindService itself delivers no onServiceDisconnected.
     */
    private ComponentName mName;
    /**
     * A new latch is made for each new bind; a waiter keeps the latch it copied, and
     * onServiceConnected counts down whichever latch is current.
     */
    private CountDownLatch mLatch;

    public ServiceHandler(Context context, String pkg, String action, ServiceConnectionCallback cb) {
        this(context, new Intent(action).setPackage(pkg), cb);
    }

    public ServiceHandler(Context context, ComponentName cn, String action, ServiceConnectionCallback cb) {
        this(context, new Intent(action).setComponent(cn), cb);
    }

    public ServiceHandler(Context context, ComponentName cn, ServiceConnectionCallback cb) {
        this(context, new Intent().setComponent(cn), cb);
    }

    /**
     * The public constructors build the Intent from package plus action, component plus action, or
     * component alone; nameOf falls back on these parts when the platform passes a null name.
     */
    private ServiceHandler(Context context, Intent intent, ServiceConnectionCallback cb) {
        mContext= context;
        mIntent= intent;
        mCallback= cb;
    }

    /**
     * Returns true when connected. Binds once, even with concurrent callers, and waits for the
     * connection. On the main thread it does not wait, since the connection is delivered there.
     */
    public boolean bindService() {
        CountDownLatch latch;
        synchronized (this) {
            mLastUse= SystemClock.uptimeMillis();
            if (mConnected) {
                return true;
            }
            // A lost connection is still registered with the platform, so it is dropped first; the
            // bind below then gets a new latch and a new onServiceConnected.
            if (mBound && mLost) {
                unbind();
            }
            if (!mBound) {
                // The flags and latch are set before the platform call, so the connection
                // callback, which waits for this lock, finds this bind's latch.
                mLatch= new CountDownLatch(1);
                mLost= false;
                mBound= true;
                boolean bound;
                try {
                    // BIND_AUTO_CREATE starts the service if needed; a false result or a
                    // SecurityException means no connection will be delivered.
                    bound= mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    bound= false;
                }
                if (!bound) {
                    Log.e(TAG, "ServiceHandler, cannot bind " + mIntent);
                    // unbind() clears mBound, so the next call tries a fresh bind instead of
                    // waiting on a dead latch.
                    unbind();
                    return false;
                }
            }
            // The latch is copied under the lock because a later rebind may replace mLatch while
            // this thread waits.
            latch= mLatch;
        }
        // On the main thread, waiting would block the looper that delivers onServiceConnected, so
        // mConnected is read at once; a call there before the connection arrives returns false.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // A timeout is not reported separately; after 5000 ms with no connection the
                // result is simply mConnected, which is false.
                latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (!mConnected) {
                Log.e(TAG, "ServiceHandler, " + mIntent + " is not connected");
            }
            return mConnected;
        }
    }

    /**
     * Never blocks and never returns -1.
     */
    public synchronized long getTicket() {
        mLastTicket++;
        mTickets.add(mLastTicket);
        mLastUse= SystemClock.uptimeMillis();
        // Cancels a pending idle unbind; mIdleUnbind also returns early while any ticket is held.
        mMainHandler.removeCallbacks(mIdleUnbind);
        return mLastTicket;
    }

    /**
     * Unknown or already released ids are ignored.
     */
    public synchronized void releaseTicket(long ticket) {
        mLastUse= SystemClock.uptimeMillis();
        // Only the release that empties the set posts the check; releasing an unknown id, or one
        // of several held, posts nothing.
        if (mTickets.remove(ticket) && mTickets.isEmpty() && mBound) {
            mMainHandler.postDelayed(mIdleUnbind, IDLE_UNBIND_MS);
        }
    }

    /**
     * Called only with the lock held. An IllegalArgumentException for an already dropped binding
     * is logged, and the flags are cleared either way; mLost and the tickets are left unchanged.
     */
    private void unbind() {
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "ServiceHandler, unbindService: " + e.getMessage());
        }
        mBound= false;
        mConnected= false;
    }

    /**
     * Every forwarded event goes through this, so the callback never receives null; without a
     * component the name is built from the package and action, with the text "null" for a missing
     * part.
     */
    private ComponentName nameOf(ComponentName name) {
        if (name != null) {
            return name;
        }
        return mIntent.getComponent() != null ? mIntent.getComponent()
                : new ComponentName(String.valueOf(mIntent.getPackage()), String.valueOf(mIntent.getAction()));
    }

    private final Runnable mIdleUnbind= new Runnable() {
        @Override
        public void run() {
            ComponentName name= null;
            synchronized (ServiceHandler.this) {
                // Example: released at t, bindService called at t+10000, run at t+30000 gives idle
                // 20000, so the check is posted again for 10000 ms more.
                long idle= SystemClock.uptimeMillis() - mLastUse;
                // A ticket taken, or an unbind done, since the post makes this run do nothing.
                if (!mTickets.isEmpty() || !mBound) {
                    return;
                }
                if (idle < IDLE_UNBIND_MS) {
                    mMainHandler.postDelayed(this, IDLE_UNBIND_MS - idle);
                    return;
                }
                // The name is captured under the lock, and the callback runs after the lock is
                // released.
                if (mConnected) {
                    name= mName;
                }
                Log.i(TAG, "ServiceHandler, idle, unbind " + mIntent);
                unbind();
            }
            if (name != null) {
                mCallback.onServiceDisconnected(name);
            }
        }
    };

    private final ServiceConnection mConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback runs before the flags are set and the latch is released, so a waiting
            // bindService() returns only after the callback has stored its proxy. A null binder
            // marks the connection lost, so the next bindService() binds again.
            name= nameOf(name);
            mCallback.onServiceConnected(name, service);
            synchronized (ServiceHandler.this) {
                mName= name;
                mConnected= service != null;
                mLost= service == null;
                if (mLatch != null) {
                    mLatch.countDown();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered: a later onServiceConnected clears mLost, and otherwise
            // the next bindService() unbinds and binds again.
            synchronized (ServiceHandler.this) {
                mConnected= false;
                mLost= true;
            }
            mCallback.onServiceDisconnected(nameOf(name));
        }

        @Override
        public void onBindingDied(ComponentName name) {
            synchronized (ServiceHandler.this) {
                mConnected= false;
                mLost= true;
            }
            mCallback.onBindingDied(nameOf(name));
        }
    };
}
