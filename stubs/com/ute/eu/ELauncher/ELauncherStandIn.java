// Stand-in for the device's ELauncher app (com.ute.eu.ELauncher, version 20003 and later). It receives
// the action.setting, .delete, .reset, .export and .import broadcasts: it keeps each setting it is
// sent (a value or a list, extended instead of replaced with "append"), drops the one named by
// "delete", clears them all on reset, writes them to the file "path" on export, a "key=value" line
// a value, and takes them from such a file on import.
package com.ute.eu.ELauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ELauncherStandIn extends BroadcastReceiver {
    private static final String PREFIX= "com.ute.eu.ELauncher.action.";

    /** The settings kept, by key, each a list of values. */
    public final Map<String, List<String>> settings= new TreeMap<>();

    public ELauncherStandIn(Context context) {
        IntentFilter filter= new IntentFilter();
        for (String a : new String[] {"setting", "delete", "reset", "export", "import"}) {
            filter.addAction(PREFIX + a);
        }
        context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle e= intent.getExtras() != null ? intent.getExtras() : new Bundle();
        try {
            switch (intent.getAction().substring(PREFIX.length())) {
                case "setting":
                    for (String key : e.keySet()) {
                        Object value= e.get(key);
                        if (key.equals("append")) {
                            continue;
                        }
                        List<String> values= new ArrayList<>();
                        if (value instanceof List) {
                            for (Object v : (List<?>) value) {
                                values.add(String.valueOf(v));
                            }
                        } else {
                            values.add(String.valueOf(value));
                        }
                        if (e.getBoolean("append") && settings.containsKey(key)) {
                            settings.get(key).addAll(values);
                        } else {
                            settings.put(key, values);
                        }
                    }
                    break;
                case "delete":
                    settings.remove(e.getString("delete"));
                    break;
                case "reset":
                    settings.clear();
                    break;
                case "export":
                    StringBuilder text= new StringBuilder();
                    for (Map.Entry<String, List<String>> s : settings.entrySet()) {
                        for (String v : s.getValue()) {
                            text.append(s.getKey()).append('=').append(v).append('\n');
                        }
                    }
                    Files.write(new File(e.getString("path")).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "import":
                    List<String> lines= Files.readAllLines(new File(e.getString("path")).toPath());
                    settings.clear();
                    for (String line : lines) {
                        int eq= line.indexOf('=');
                        if (eq > 0) {
                            settings.computeIfAbsent(line.substring(0, eq), k -> new ArrayList<>()).add(line.substring(eq + 1));
                        }
                    }
                    break;
            }
        } catch (IOException ex) {
            // Like the app, it answers nothing: an export then writes no file, an import keeps the settings.
        }
    }
}
