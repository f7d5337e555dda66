// Stand-in for the device's scan service (drametix.scanservice.* broadcasts). It keeps the settings
// it is sent; asked to scan, it answers with the .data and .datatype broadcasts of the barcodes
// presented to it (two of them in multi-code mode), or with "No Read" when none is.
package com.drametix.scanservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanServiceStandIn {
    private static final String PREFIX= "drametix.scanservice.";

    private final Context mContext;
    /** Each .setting received: "EXTEND/EXT/NUM" (EXT and NUM as two hex digits) -> VALUE. */
    public final Map<String, Object> settings= new HashMap<>();
    public boolean started, sound= true, vibration= true, scan2key= true;
    /** Scans asked for by the software scan key. */
    public int scans;
    /** Sends each code's .datatype before its .data (the app must take either order). */
    public boolean typeFirst;
    private final List<Object[]> mPresented= new ArrayList<>();

    public ScanServiceStandIn(Context context) {
        mContext= context;
        IntentFilter filter= new IntentFilter();
        for (String a : new String[] {"start", "setting", "sound", "vibration", "scan2key_setting", "software_scankey"}) {
            filter.addAction(PREFIX + a);
        }
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** Holds a barcode (text, type id as the app's BarcodeType numbers them) in front of the scanner. */
    public synchronized void present(String text, int typeId) {
        mPresented.add(new Object[] {text, typeId});
    }

    /** Takes every presented barcode away. */
    public synchronized void takeAway() {
        mPresented.clear();
    }

    private synchronized void scan() {
        scans++;
        // With Scan2Key on, the device types what it reads as keys instead of broadcasting it.
        if (!started || scan2key) {
            return;
        }
        if (mPresented.isEmpty()) {
            if (Byte.valueOf((byte) 1).equals(settings.get("false/00/5E"))) {
                send("data", new Intent().putExtra("text", "No Read"));
            }
            return;
        }
        int n= Byte.valueOf((byte) 1).equals(settings.get("true/03/84")) ? Math.min(2, mPresented.size()) : 1;
        for (Object[] code : mPresented.subList(0, n)) {
            Intent data= new Intent().putExtra("text", (String) code[0]);
            Intent type= new Intent().putExtra("text", (Integer) code[1]);
            send(typeFirst ? "datatype" : "data", typeFirst ? type : data);
            send(typeFirst ? "data" : "datatype", typeFirst ? data : type);
        }
    }

    private void send(String action, Intent intent) {
        mContext.sendBroadcast(intent.setAction(PREFIX + action));
    }

    private final BroadcastReceiver mReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle e= intent.getExtras() != null ? intent.getExtras() : new Bundle();
            switch (intent.getAction().substring(PREFIX.length())) {
                case "start":
                    started= true;
                    break;
                case "setting":
                    settings.put(String.format("%b/%02X/%02X", e.getBoolean("EXTEND"), e.getByte("EXT"), e.getByte("NUM")), e.get("VALUE"));
                    break;
                case "sound":
                    sound= e.getBoolean("sound", sound);
                    break;
                case "vibration":
                    vibration= e.getBoolean("vibration", vibration);
                    break;
                case "scan2key_setting":
                    scan2key= e.getBoolean("scan2key", scan2key);
                    break;
                case "software_scankey":
                    if (e.getBoolean("scan")) {
                        scan();
                    }
                    break;
            }
        }
    };
}
