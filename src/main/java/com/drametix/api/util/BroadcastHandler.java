package com.drametix.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * A receiver registered on demand. Tickets are leases: getTicket() makes sure the receiver is
 * registered, and it is unregistered when the last ticket is released.
 */
public class BroadcastHandler {
    private final static String TAG= "DrametixSDK";

    private final Context mContext;
    private final IntentFilter mFilter;
    private final BroadcastReceiver mReceiver;

    private final Set<Long> mTickets= new HashSet<>();
    private long mLastTicket= 0;
    private boolean mRegistered= false;

    public BroadcastHandler(Context context, IntentFilter filter, BroadcastReceiver receiver) {
        // The application context, so a registration never holds an Activity.
        mContext= context.getApplicationContext();
        mFilter= filter;
        mReceiver= receiver;
    }

    /**
     * Registers the receiver once; replies come from other apps, so it is exported.
     */
    public synchronized boolean RegisterBroadcastReciver() {
        if (!mRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, mFilter);
            }
            mRegistered= true;
        }
        return mRegistered;
    }

    /**
     * Never blocks and never returns -1.
     */
    public synchronized long getTicket() {
        RegisterBroadcastReciver();
        mLastTicket++;
        mTickets.add(mLastTicket);
        return mLastTicket;
    }

    /**
     * Unknown or already released ids are ignored.
     */
    public synchronized void releaseTicket(long ticket) {
        if (mTickets.remove(ticket) && mTickets.isEmpty() && mRegistered) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "BroadcastHandler, unregisterReceiver: " + e.getMessage());
            }
            mRegistered= false;
        }
    }
}
