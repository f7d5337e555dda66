/*
 * Drives the enterprise keyboard app's settings by starting its settings activity with a Request
 * extra of reset, export or import, after checking through AppManagementCtrl that the keyboard is
 * installed. Export and import exchange data through one config file at a fixed shared-storage
 * path. Export clears that file, asks the keyboard to write it, polls until it appears and copies
 * it to the caller's path. Import copies the caller's file onto it and then asks the keyboard to
 * read it. Paths first pass through FileCtrl.pathConverter, and existence checks, deletes and
 * copies all report through FileCtrl result Bundles with errorCode.
 */
package com.drametix.api.uapps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class EnterpriseKeyboardCtrl {    
    
    private final String TAG = "DrametixSDK";
    private final String BUNDLE_ERROR_CODE = "errorCode";
    private final String BUNDLE_ERROR_MSG = "errorMsg";
    private final int RESULT_CODE_ERROR = 1;    
    private final int RESULT_CODE_SUCCESS = 0;
    private static Context mContext;
    private static String ctxPkgName;
    private static String EnterprisekeyboardCtrlPkgName = "com.drametix.enterprisekeyboard";
    private static String ConfigFilePath = "/sdcard/drametix/EnterpriseKeyboard/settings.conf";
    private static ReentrantLock mLocker;
    private static Condition mCondition;
    
    /**
     * Each construction replaces the static context and package name; the lock and its condition
     * are only created when none exist yet, so all instances share them.
     */
    public EnterpriseKeyboardCtrl(Context context) {        
        mContext = context.getApplicationContext();
        ctxPkgName = mContext.getPackageName();
        if (mLocker == null) {
            mLocker = new ReentrantLock();
            mCondition = mLocker.newCondition();
        }
    }
    
    private Bundle setBundleResult(int errorCode, String errorMsg){
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bundle;
    }
    
    /**
     * Returns success as soon as the activity is started; whether the keyboard actually applies
     * the reset is not observed.
     */
    public Bundle resetSettings() {
        Log.i(TAG, "EnterpriseKeyboardCtrl, resetSettings()");
        Bundle result = setBundleResult(RESULT_CODE_SUCCESS, "");
        
        if (!CheckInstalledOrNot(EnterprisekeyboardCtrlPkgName)){
            return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " +
                    "resetSettings(), EnterpriseKeyboard was not installed.");
        }
        // The action and explicit component address the keyboard's settings activity;
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application context,
        // not an Activity.
        String ACTION_BIND_SERVICE = "drametix.service.keyboard.settingbyintent";
        Intent intent = new Intent();
        intent.setAction(ACTION_BIND_SERVICE);
        intent.setComponent(new ComponentName("com.drametix.enterprisekeyboard",
                "com.drametix.enterprisekeyboard.service.SettingsByIntentActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Request", "reset");
        mContext.startActivity(intent);
        return result;
    }

    /**
     * Looks for the keyboard package name in the list from AppManagementCtrl.getAllPkgNameList; an
     * error code, a null list or no match all give false.
     */
    private boolean CheckInstalledOrNot(String strTargetPkgName) {        
        AppManagementCtrl appManagementCtrl = new AppManagementCtrl(mContext);
        Bundle result = appManagementCtrl.getAllPkgNameList();
        boolean isInstalled = false;
        if (result.getInt("errorCode") == RESULT_CODE_SUCCESS){
            ArrayList<String> alPkgNames = result.getStringArrayList("PkgNameList");
            if (null == alPkgNames) {
                Log.i(TAG, "EnterpriseKeyboardCtrl, CheckInstalledOrNot(), "
                        + "appManagementCtrl.getAllPkgNameList(), alPkgNames is null");
                return false;
            }
        
            for(String value: alPkgNames) {
                if ( value.equals( EnterprisekeyboardCtrlPkgName ) ){                
                    isInstalled = true;
                    break;
                }
            }    
        }else{
            Log.i(TAG, "EnterpriseKeyboardCtrl, CheckInstalledOrNot(), "
                    + "appManagementCtrl.getAllPkgNameList(), result code is error");
        }
        return isInstalled;        
    }
    
    /**
     * True when path names the config file, e.g. its folder with a trailing slash expanded to
     * ".../EnterpriseKeyboard//settings.conf", or its converted storage path.
     */
    private boolean isConfigFile(FileCtrl fileCtrl, String path) {
        // java.io.File drops repeated and trailing separators, so paths that differ only by them
        // compare equal; the config path is compared in its converted REAL_PATH form.
        return new File(path).equals(new File(fileCtrl.pathConverter(ConfigFilePath).getString("REAL_PATH")));
    }

    public Bundle exportSettings(String filepath) {
        Log.i(TAG, "EnterpriseKeyboardCtrl, exortSetting(), filePath:" + filepath);
        
        Bundle result = null;        
        if (TextUtils.isEmpty(filepath)){
            return setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
        }
        result = setBundleResult(RESULT_CODE_SUCCESS, "");
        if (!CheckInstalledOrNot(EnterprisekeyboardCtrlPkgName)){
            return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " +
                    "exortSetting(), EnterpriseKeyboard was not installed.");
        }
                
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        Bundle bFile = fileCtrl.pathConverter(filepath);
        // A successful conversion replaces filepath with REAL_PATH; a NOT_EXIST error aborts, and
        // any other error leaves the path as it was passed in.
        if (bFile.getInt("errorCode") == RESULT_CODE_SUCCESS){
            filepath = bFile.getString("REAL_PATH");
        }else if (bFile.getString("errorMsg").equals("NOT_EXIST")){
            return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " +
                    "exportSettings() failed: filepath not exist.");
        }
       
        // The old config file is removed first, so the poll below succeeds only once the keyboard
        // has written a new one.
        bFile = fileCtrl.exists(ConfigFilePath);                
        if ( bFile.getInt("errorCode") == RESULT_CODE_SUCCESS ){
            fileCtrl.deleteFile(ConfigFilePath);            
        }
        String ACTION_BIND_SERVICE = "drametix.service.keyboard.settingbyintent";
        Intent intent = new Intent();
        intent.setAction(ACTION_BIND_SERVICE);
        intent.setComponent(new ComponentName("com.drametix.enterprisekeyboard",
                "com.drametix.enterprisekeyboard.service.SettingsByIntentActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Request", "export");
        mContext.startActivity(intent);
        
        // Polls up to 5 times at 500 ms, about 2.5 seconds in all; the 5th miss returns an error
        // and nothing is copied.
        int timer = 5;
        int duration = 500;
        for(int i=1; i<=timer; i++){            
            try {
                Thread.sleep(duration);
            } catch (Exception e) {
            }
            bFile = fileCtrl.exists(ConfigFilePath);                
            if ( bFile.getInt("errorCode") == RESULT_CODE_SUCCESS ){
                break;
            }
            if ( i == timer){
                return setBundleResult(RESULT_CODE_ERROR, "exportSettings fail, config file no generate.");
            }
        }
        
        File file = new File(filepath);    
        // A directory, or a path ending in a slash, gets the file name appended: "/sdcard/out/"
        // becomes "/sdcard/out//settings.conf", which File treats as "/sdcard/out/settings.conf".
        if ((file.exists() && file.isDirectory() ) || filepath.endsWith("/")){            
            filepath = filepath + "/settings.conf";            
        }   
        
        // Nothing is copied when the target is the config file itself, however the path names it.
        // An existing target is deleted before the copy.
        if (!isConfigFile(fileCtrl, filepath)){
            //check assign filepath 
            bFile = fileCtrl.exists(filepath);                
            if ( bFile.getInt("errorCode") == RESULT_CODE_SUCCESS ){
                bFile = fileCtrl.deleteFile(filepath);            
            }            
            bFile = fileCtrl.copyFile(ConfigFilePath, filepath);
            // Only errorCode 1 counts as a failed copy; on failure result is replaced, and it is
            // still returned below.
            if ( bFile.getInt("errorCode") == RESULT_CODE_ERROR ){
                result = setBundleResult(RESULT_CODE_ERROR, "exportSettings fail, config file was generated, copy to assign path fail.");
            }
        }
        // Without a copy failure, this is the success Bundle built before the installation check.
        return result;        
    }
    

    /**
     * Unlike export, import does not wait for the keyboard: success only means the file reached
     * the config path and the activity was started.
     */
    public Bundle importSettings(String filepath) {
        Log.i(TAG, "EnterpriseKeyboardCtrl, importSettings(), filePath:" + filepath);        
        
        Bundle result = null;
        if (TextUtils.isEmpty(filepath)){
            return setBundleResult(RESULT_CODE_ERROR, "invalid parameters");
        }            
        
        result = setBundleResult(RESULT_CODE_SUCCESS, "");
        if (!CheckInstalledOrNot(EnterprisekeyboardCtrlPkgName)){
            return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " + 
                    "importSettings(), EnterpriseKeyboard was not installed.");
        }
        
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        Bundle bFile = fileCtrl.pathConverter(filepath);
        // Same conversion rules as exportSettings: REAL_PATH on success, abort on NOT_EXIST,
        // otherwise the path as given.
        if (bFile.getInt("errorCode") == RESULT_CODE_SUCCESS){
            filepath = bFile.getString("REAL_PATH");
        }else if (bFile.getString("errorMsg").equals("NOT_EXIST")){  
            return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " +
                    "importSettings() failed: filepath not exist.");
        }
        
        File file = new File(filepath);     
        
        // A directory input resolves to a settings.conf inside it, which must already exist for
        // the check below to pass.
        if ((file.exists() && file.isDirectory() ) || filepath.endsWith("/")){   
            filepath = filepath + "/settings.conf";
        }
        
        bFile = fileCtrl.exists(filepath);
        // Only errorCode 1 is taken to mean the file is missing; any other code lets the import
        // continue.
        if ( bFile.getInt("errorCode") == RESULT_CODE_ERROR ){
            //filepath is not exist.
            return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " + 
                    "importSetting(), assign file path is not exist.");
        }
        
        // The config file itself is imported as it is. Any other file is copied onto it, which is
        // cleared first, so a failed copy leaves no earlier settings at the shared path. The
        // keyboard is only asked to import after a successful copy.
        if (!isConfigFile(fileCtrl, filepath)) {
            bFile = fileCtrl.exists(ConfigFilePath);                
            if ( bFile.getInt("errorCode") == RESULT_CODE_SUCCESS ){
                bFile = fileCtrl.deleteFile(ConfigFilePath);            
            }           
            //copy from filepath to /sdcard/drametix/EnterpriseKeyboard/settings.conf
            bFile = fileCtrl.copyFile(filepath, ConfigFilePath);
            if ( bFile.getInt("errorCode") == RESULT_CODE_ERROR ){
                return setBundleResult(RESULT_CODE_ERROR, "EnterpriseKeyboardCtrl, " +
                        "importSetting(), asign file path copy to config path was fail.");
            }                        
        }
        
        String ACTION_BIND_SERVICE = "drametix.service.keyboard.settingbyintent";
        Intent intent = new Intent();
        intent.setAction(ACTION_BIND_SERVICE);
        intent.setComponent(new ComponentName("com.drametix.enterprisekeyboard",
                "com.drametix.enterprisekeyboard.service.SettingsByIntentActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sent only after the copy step, so when the keyboard reads the config path it already
        // holds the caller's file.
        intent.putExtra("Request", "import");
        mContext.startActivity(intent);
        
        return result;
    }    
}
