/*
 * Wraps the application-control library so each result comes back as a Bundle with a status code
 * and a message, plus any data under fixed keys. Map results are flattened into String entries.
 * Boolean results, and int results where 0 counts as success, become the status alone. The wrapped
 * instance is built once per object on the application context.
 */
package com.drametix.api.app;

import android.content.Context;
import android.os.Bundle;

import com.drametix.lib.appctrl.AppCtrl;

import java.util.ArrayList;
import java.util.Map;

/**
 * AppCtrl with results in Bundles: errorCode (RESULT_CODE_SUCCESS or RESULT_CODE_ERROR),
 * errorMsg, and the data under the keys named at each method.
 */
public class AppManagementCtrl {
    public static final int RESULT_CODE_SUCCESS= 0;
    public static final int RESULT_CODE_ERROR= 1;
    public static final String BUNDLE_ERROR_CODE= "errorCode";
    public static final String BUNDLE_ERROR_MSG= "errorMsg";

    private final AppCtrl mAppCtrl;

    /**
     * Only the application context is kept, so an activity passed in is not retained.
     */
    public AppManagementCtrl(Context context) {
        mAppCtrl= new AppCtrl(context.getApplicationContext());
    }

    /**
     * The message names the method and its outcome, for example "AppManagementCtrl, enableApp
     * failed"; callers test errorCode rather than parse this text.
     */
    private Bundle setBundleResult(boolean success, String name) {
        Bundle bundle= new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, success ? RESULT_CODE_SUCCESS : RESULT_CODE_ERROR);
        bundle.putString(BUNDLE_ERROR_MSG, String.format("AppManagementCtrl, %s %s", name, success ? "success" : "failed"));
        return bundle;
    }

    /**
     * Copies each entry as a String extra; an empty map gives an empty Bundle.
     */
    private Bundle toBundle(Map<String, String> map) {
        Bundle bundle= new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * The resolved activity's class name is under "ResolveInfo_ActivityInfoName".
     */
    public Bundle resolveActivity(String action, String[] categories, String packageName) {
        Map<String, String> map= mAppCtrl.resolveActivity(action, categories, packageName);
        // A null map is the only failure here; on success, the map's entries sit beside errorCode
        // and errorMsg in the same Bundle.
        Bundle bundle= setBundleResult(map != null, "resolveActivity");
        if (map != null) {
            bundle.putAll(toBundle(map));
        }
        return bundle;
    }

    /**
     * The app's facts (String values, e.g. "AppVersionCode") are in the Bundle "AppInfo".
     */
    public Bundle getAppInfoByPkgName(String packageName) {
        Map<String, String> map= mAppCtrl.getAppInfoByPkgName(packageName);
        // An empty map counts as failure, yet AppInfo is still added and holds nothing.
        Bundle bundle= setBundleResult(!map.isEmpty(), "getAppInfoByPkgName");
        bundle.putBundle("AppInfo", toBundle(map));
        return bundle;
    }

    /**
     * The names are under "PkgNameList" (ArrayList<String>).
     */
    public Bundle getAllPkgNameList() {
        Bundle bundle= setBundleResult(true, "getAllPkgNameList");
        // Copied into an ArrayList because Bundle stores string lists only in that type.
        bundle.putStringArrayList("PkgNameList", new ArrayList<>(mAppCtrl.GetAllPkgNameList()));
        return bundle;
    }

    /**
     * The names are under "PkgNameList" (ArrayList<String>).
     */
    public Bundle getDisabledPkgNameList() {
        Bundle bundle= setBundleResult(true, "getDisabledPkgNameList");
        bundle.putStringArrayList("PkgNameList", new ArrayList<>(mAppCtrl.GetDisabledPkgNameList()));
        return bundle;
    }

    public Bundle enableApp(String packageName) {
        // The library reports success as 0 here; any other value becomes RESULT_CODE_ERROR.
        return setBundleResult(mAppCtrl.EnableApp(packageName) == 0, "enableApp");
    }

    public Bundle deactivateApp(String packageName) {
        return setBundleResult(mAppCtrl.DeactivateApp(packageName) == 0, "deactivateApp");
    }

    public Bundle setDefaultApp(String action, String[] categories, String packageName, String className) {
        return setBundleResult(mAppCtrl.setDefaultApp(action, categories, packageName, className), "setDefaultApp");
    }

    public Bundle clearDefaultApps(String action, String[] categories) {
        return setBundleResult(mAppCtrl.clearDefaultApp(action, categories), "clearDefaultApps");
    }

    /**
     * Overload that clears defaults by package names instead of by intent filter; both overloads
     * report under the same name.
     */
    public Bundle clearDefaultApps(String[] packageNames) {
        return setBundleResult(mAppCtrl.clearDefaultApp(packageNames), "clearDefaultApps");
    }
}
