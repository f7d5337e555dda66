// Stand-in for the device's StageGo app (com.drametix.stagego2). It receives stagego.api.action,
// keeps each setting it is asked to set and answers the asking package with ActionStageGoResult,
// the setting's key holding "Success", or "Fail" for an empty value, which it does not keep.
package com.drametix.stagego2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class StageGoStandIn extends BroadcastReceiver {
    public static final String ACTION= "stagego.api.action";
    private static final String RESULT_ACTION= "ActionStageGoResult";
    private static final String KEY_SOURCE_PACKAGE_NAME= "PackageName";

    /** The settings applied, by key. */
    public final Map<String, Object> settings= new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle request= intent.getExtras();
        if (request == null) {
            return;
        }
        Intent reply= new Intent(RESULT_ACTION);
        reply.setPackage(request.getString(KEY_SOURCE_PACKAGE_NAME));
        for (String key : request.keySet()) {
            if (key.equals(KEY_SOURCE_PACKAGE_NAME)) {
                continue;
            }
            Object value= request.get(key);
            if (value == null || value.toString().isEmpty()) {
                reply.putExtra(key, "Fail");
            } else {
                settings.put(key, value);
                reply.putExtra(key, "Success");
            }
        }
        context.sendBroadcast(reply);
    }
}
