// Stand-in for the device's scan service (drametix.scanservice.* broadcasts). It keeps the settings
// it is sent; asked to scan, it answers with the .data and .datatype broadcasts of the barcodes
// presented to it (two of them in multi-code mode), or with "No Read" when none is. It also keeps
// the USS profiles: IMPORT_PROFILE takes the profile file at its PATH (or each file of that
// folder), EXPORT_ALL_PROFILES writes them, the default profile always among them, into the
// folder ScannerCtrl reads, and FACTORY_RESET clears them.
package com.drametix.scanservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScanServiceStandIn {
    private static final String PREFIX= "drametix.scanservice.";
    private static final String PROFILE_PREFIX= "com.drametix.scanservice.action.";
    private static final String DEFAULT_PROFILE= "default_uss_profile.profile";

    private final Context mContext;
    /** Each .setting received: "EXTEND/EXT/NUM" (EXT and NUM as two hex digits) -> VALUE. */
    public final Map<String, Object> settings= new HashMap<>();
    public boolean started, sound= true, vibration= true, scan2key= true;
    /** Scans asked for by the software scan key. */
    public int scans;
    /** Sends each code's .datatype before its .data (the app must take either order). */
    public boolean typeFirst;
    private final List<Object[]> mPresented= new ArrayList<>();
    /** The USS profiles, by file name (the default one empty until imported). */
    public final Map<String, byte[]> profiles= new TreeMap<>();

    public ScanServiceStandIn(Context context) {
        mContext= context;
        IntentFilter filter= new IntentFilter();
        for (String a : new String[] {"start", "setting", "sound", "vibration", "scan2key_setting", "software_scankey"}) {
            filter.addAction(PREFIX + a);
        }
        for (String a : new String[] {"IMPORT_PROFILE", "EXPORT_ALL_PROFILES", "FACTORY_RESET"}) {
            filter.addAction(PROFILE_PREFIX + a);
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

    private void profiles(String action, Bundle e) throws IOException {
        switch (action) {
            case "IMPORT_PROFILE":
                File from= new File(e.getString("com.drametix.scanservice.extra.PATH"));
                for (File f : from.isDirectory() ? from.listFiles() : new File[] {from}) {
                    profiles.put(f.getName(), Files.readAllBytes(f.toPath()));
                }
                break;
            case "EXPORT_ALL_PROFILES":
                File dir= new File(Environment.getExternalStorageDirectory(),
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ? "Android/data/com.drametix.scanservice/files/profile" : "USSExport/Profile");
                dir.mkdirs();
                for (File old : dir.listFiles()) {
                    old.delete();
                }
                Files.write(new File(dir, DEFAULT_PROFILE).toPath(), new byte[0]);
                for (Map.Entry<String, byte[]> p : profiles.entrySet()) {
                    Files.write(new File(dir, p.getKey()).toPath(), p.getValue());
                }
                break;
            case "FACTORY_RESET":
                profiles.clear();
                break;
        }
    }

    private void send(String action, Intent intent) {
        mContext.sendBroadcast(intent.setAction(PREFIX + action));
    }

    private final BroadcastReceiver mReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle e= intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String action= intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            switch (action) {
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
                default:
                    try {
                        profiles(action, e);
                    } catch (IOException ex) {
                        // Like the service, it answers nothing: an export then writes no file.
                    }
            }
        }
    };
}
