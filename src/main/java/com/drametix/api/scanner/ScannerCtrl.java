/*
 * Exposes scanner-settings and profile operations to apps and returns each result as a Bundle
 * holding an error code and message. Settings calls go through a remote interface obtained by
 * binding a service. Profile calls send broadcasts to a scan-service package instead. All state is
 * static and shared by every instance: the context, the service handler, the interface proxy and
 * the install-check flag. Each operation checks its input, rewrites the path through
 * FileCtrl.pathConverter, binds, holds a handler ticket while it works and releases the ticket
 * before returning. On the main thread no bind is attempted, so a call there only works if a proxy
 * is already connected.
 */
package com.drametix.api.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;
import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IScannerCtrlAidl;

import java.util.List;

/**
 * Instances carry only the android10 flag. Everything else lives in static fields, so a new
 * ScannerCtrl reuses the handler and connection of earlier ones.
 */
public class ScannerCtrl {
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    /**
     * The bind action is the service package name plus a fixed suffix, and ServiceHandler uses it
     * to find the service to bind.
     */
    private static final String ACTION_BIND_SERVICE = PKG_API_SERVICE + ".action.scanner";
    private static final String TAG = "DrametixSDK";

    private static final String SCANSERVICE_PACKAGENAME = "com.drametix.scanservice";
    private static final String ACTION_IMPORT_PROFILE = "com.drametix.scanservice.action.IMPORT_PROFILE";
    private static final String ACTION_EXPORT_ALL_PROFILE = "com.drametix.scanservice.action.EXPORT_ALL_PROFILES";
    private static final String ACTION_FACTORY_RESET_PROFILE = "com.drametix.scanservice.action.FACTORY_RESET";
    /**
     * Extra key under which the import broadcast carries the converted folder path.
     */
    private static final String EXTRA_PTAH = "com.drametix.scanservice.extra.PATH";

    /**
     * The scan service writes exported profiles into one of these two folders. exportUSSProfile
     * picks between them with android10.
     */
    private static final String A10_SYS_PROFILE_FOLDER_PATH = "/sdcard/Android/data/com.drametix.scanservice/files/profile/";
    private static final String A11_A12_SYS_PROFILE_FOLDER_PATH = "/sdcard/USSExport/Profile/";

    /**
     * Set by the connection callback when the service connects and cleared on disconnect or
     * binding death. While it is null, every settings call returns "ScannerCtrlAidl is null."
     */
    private static IScannerCtrlAidl ScannerCtrlAidl;

    /**
     * Keys and codes used in every result Bundle. The same keys are read from the Bundles returned
     * by the remote service and by FileCtrl.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_ERROR = 1;

    /**
     * Created by the first constructor call only, so the connection callback of that first
     * instance serves every later instance.
     */
    private static ServiceHandler mServiceHandler;
    /**
     * Application context rather than the caller's context. It is overwritten by each constructor
     * call.
     */
    private static Context mContext;
    /**
     * -1 means not yet checked, 1 means the service package was found and 0 means it was not.
     */
    private static int mServiceChecked = -1;

    /**
     * True on API level 29 and below. It is evaluated once for each instance.
     */
    boolean android10 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;

    /**
     * Builds the shared handler and runs the install check only the first time. The constructor
     * itself does not bind; binding happens inside each operation.
     */
    public ScannerCtrl(Context context) {
        mContext = context.getApplicationContext();

        if(mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext,
                    PKG_API_SERVICE,
                    ACTION_BIND_SERVICE,
                    createServiceConnectionCallback());
        }

        if(mServiceChecked == -1) {
            checkScannerCtrlService();
        }
    }

    /**
     * Walks the installed-application list looking for an exact match on the service package name,
     * then records 1 or 0. The early return makes repeated calls do nothing once a result is
     * stored.
     */
    private void checkScannerCtrlService() {

        if(mServiceChecked != -1)
            return;

        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        boolean isInstall = false;
        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals(PKG_API_SERVICE)) {
                isInstall = true;
                break;
            }
        }

        if (isInstall) {
            Log.i(TAG, "ScannerCtrl, package "+ PKG_API_SERVICE +" is found.");
            mServiceChecked = 1;
        }
        else {
            Log.e(TAG, "ScannerCtrl, package "+ PKG_API_SERVICE +" is not found");
            mServiceChecked = 0;
        }
    }

    /**
     * Builds a fresh result Bundle, so callers never share or mutate Bundles they received from
     * the service or from FileCtrl.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg){
        Bundle result = new Bundle();
        result.putInt(BUNDLE_ERROR_CODE, errorCode);
        result.putString(BUNDLE_ERROR_MSG, errorMsg);
        return result;
    }

    /**
     * The returned callback is the only code that writes the proxy field.
     */
    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, String.format("ScannerCtrl, Service %s is connected", className.getShortClassName()));
                // asInterface turns the raw binder into the typed proxy used by all the settings
                // calls.
                ScannerCtrlAidl = IScannerCtrlAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, String.format("ScannerCtrl, Service %s is disconnected", className.getShortClassName()));
                ScannerCtrlAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Clearing the proxy here makes later calls report the null-proxy error instead of
                // calling through a binder that has died.
                ScannerCtrlAidl = null;
            }
        };
    }


    /**
     * Compares the current thread's Looper with the main Looper. A thread with no Looper passes,
     * because myLooper returns null for it.
     */
    private void ensureNotOnMainThread(final Context context) throws IllegalStateException {
        final Looper looper = Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * Returns false without binding when called on the main thread. Callers ignore the return
     * value and rely on the later null check of the proxy.
     */
    private boolean tryToBindService() {
        try {
            ensureNotOnMainThread(mContext);
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
            return false;
        }

        return mServiceHandler.bindService();
    }

    /**
     * Import complete scanning settings from the folder.
     *
     * @param folderPath The folder path
     * @return The result bundle contains an error code and error message.
     * If the code is not 0, the error message will explain the reason.
     */
    public Bundle importSettings(String folderPath) {
        Bundle result;

        Log.i(TAG, "ScannerCtrl, importSettings(), folderPath: " + folderPath);
        if(TextUtils.isEmpty(folderPath)) {
            result = setBundleResult(RESULT_CODE_ERROR,"ScannerCtrl, importSettings failed: folderPath cannot be empty.");
            return result;
        }
    
        // On success the real path replaces the argument. An error whose message is "NOT_EXIST"
        // ends the call. Any other error keeps the caller's path unchanged and carries on with it.
        Bundle ret = FileCtrl.getInstance(mContext).pathConverter(folderPath);
        if( ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS ){
            folderPath = ret.getString("REAL_PATH");
        }else if(ret.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")){
            return setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, importSettings() failed: filepath not exist.");
        }
        
        // Binding comes before the ticket is taken, and the ticket is released on every path after
        // this point, including the exception path.
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (ScannerCtrlAidl != null) {
            try {
                Bundle execResult;
                // On any of these machine models the call goes to the EA-series method of the
                // service with the same folder path. Every other model uses the general
                // importSettings.
                if(Machine.EA300 || Machine.EA320 || Machine.EA500 || Machine.EA500Plus || Machine.EA510 || Machine.EA602 || Machine.HT510 || Machine.HT380)
                    execResult = ScannerCtrlAidl.importEaSeriesSettings(folderPath);
                else
                    execResult = ScannerCtrlAidl.importSettings(folderPath);
                result = setBundleResult(execResult.getInt(BUNDLE_ERROR_CODE), execResult.getString(BUNDLE_ERROR_MSG));
            }
            catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ScannerCtrlAidl.importSettings exception: %s", e.getMessage()));
            }
        }
        else {
            result = setBundleResult(RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Export complete scanning settings to the folder.
     *
     * @param folderPath The folder path
     * @return The result bundle contains an error code and error message.
     * If the code is not 0, the error message will explain the reason.
     */
    public Bundle exportSettings(String folderPath) {
        Bundle result;

        Log.i(TAG, "ScannerCtrl, exportSettings(), filePath: " + folderPath);
        if(TextUtils.isEmpty(folderPath)) {
            result = setBundleResult(RESULT_CODE_ERROR,"ScannerCtrl, exportSettings failed: folderPath cannot be empty.");
            return result;
        }
        // The FileCtrl instance is kept in a local variable because the EA-series branch below
        // also needs it, to create the target.
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        Bundle ret = fileCtrl.pathConverter(folderPath);
        if( ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS ){
            folderPath = ret.getString("REAL_PATH");
        }else if(ret.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")){
            return setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, exportSettings() failed: filepath not exist.");
        }
        
        tryToBindService();
        long ticket = mServiceHandler.getTicket();

        if (ScannerCtrlAidl != null) {
            try {
                Bundle execResult;
                if(Machine.EA300 || Machine.EA320 || Machine.EA500 || Machine.EA500Plus || Machine.EA510 || Machine.EA602 || Machine.HT510 || Machine.HT380)
                {
                    // For EA-series models the target is created through FileCtrl before the
                    // service is asked to write into it.
                    fileCtrl.createFile(folderPath);
                    execResult = ScannerCtrlAidl.exportEaSeriesSettings(folderPath);
                }
                else
                    execResult = ScannerCtrlAidl.exportSettings(folderPath);
                result = setBundleResult(execResult.getInt(BUNDLE_ERROR_CODE), execResult.getString(BUNDLE_ERROR_MSG));
            }
            catch (Exception e) {
                e.printStackTrace();
                result = setBundleResult(RESULT_CODE_ERROR, String.format("ScannerCtrlAidl.exportSettings exception: %s", e.getMessage()));
            }
        }
        else {
            result = setBundleResult(RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
        }

        mServiceHandler.releaseTicket(ticket);
        return result;
    }

        /**
         * Import complete scanning settings from the file.( Only for EA series scan engine )
         *
         * @param filePath The file path
         * @return The result bundle contains an error code and error message.
         * If the code is not 0, the error message will explain the reason.
         */
        public Bundle importEaSeriesSettings(String filePath) {
    	    // Handles a single settings file, not a folder, and always calls the EA-series method
    	    // regardless of machine model.
    	    Bundle result;
            Log.i(TAG, "ScannerCtrl, importEaSeriesSettings(), filePath: " + filePath);
            if(TextUtils.isEmpty(filePath)) {
                result = setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, importEaSeriesSettings failed: filePath cannot be empty.");
                return result;
            }
            
            Bundle ret = FileCtrl.getInstance(mContext).pathConverter(filePath);
            if( ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS ){
                filePath = ret.getString("REAL_PATH");
            }else if(ret.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")){
                return setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, importEaSeriesSettings() failed: filepath not exist.");
            }
            
            tryToBindService();
            long ticket = mServiceHandler.getTicket();

            // The static proxy is read once into a local. A disconnect that clears the field after
            // the null check then cannot make the call below throw a NullPointerException.
            IScannerCtrlAidl aidl = ScannerCtrlAidl;
            if (aidl != null) {
                try {
                    Bundle execResult = aidl.importEaSeriesSettings(filePath);
                    result = setBundleResult(execResult.getInt(BUNDLE_ERROR_CODE), execResult.getString(BUNDLE_ERROR_MSG));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("ScannerCtrlAidl.importEaSeriesSettings exception: %s", e.getMessage()));
                }
            }
            else {
                result = setBundleResult(RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
            return result;
        }

        /**
         * Export complete scanning settings to the file.( Only for EA series scan engine )
         *
         * @param filePath The file path
         * @return The result bundle contains an error code and error message.
         * If the code is not 0, the error message will explain the reason.
         */
        public Bundle exportEaSeriesSettings(String filePath) {
    	    // Mirrors importEaSeriesSettings, with the export call on the service.
    	    Bundle result;
            Log.i(TAG, "ScannerCtrl, exportEaSeriesSettings(), filePath: " + filePath);
            if(TextUtils.isEmpty(filePath)) {
                result = setBundleResult(RESULT_CODE_ERROR,"ScannerCtrl, exportEaSeriesSettings failed: filePath cannot be empty.");
                return result;
            }

            Bundle ret = FileCtrl.getInstance(mContext).pathConverter(filePath);
            if( ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS ){
                filePath = ret.getString("REAL_PATH");
            }else if(ret.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")){
                return setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, exportEaSeriesSettings() failed: filepath not exist.");
            }

            tryToBindService();
            long ticket = mServiceHandler.getTicket();

            // Same local-copy reason as in importEaSeriesSettings.
            IScannerCtrlAidl aidl = ScannerCtrlAidl;
            if (aidl != null) {
                try {
                    Bundle execResult = aidl.exportEaSeriesSettings(filePath);
                    result = setBundleResult(execResult.getInt(BUNDLE_ERROR_CODE), execResult.getString(BUNDLE_ERROR_MSG));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    result = setBundleResult(RESULT_CODE_ERROR, String.format("ScannerCtrlAidl.exportEaSeriesSettings exception: %s", e.getMessage()));
                }
            }
            else {
                result = setBundleResult(RESULT_CODE_ERROR, "ScannerCtrlAidl is null.");
            }

            mServiceHandler.releaseTicket(ticket);
            return result;
        }

        /**
         * Import USS profiles from the given path.
         *
         * @param folderPath The profile path
         * @return The result bundle contains an error code and error message.
         * If the code is not 0, the error message will explain the reason.
         */
        public Bundle importUSSProfile(String folderPath){
            Bundle result;
            Log.i(TAG, "ScannerCtrl, importUSSProfile(), filePath: " + folderPath);
            // Checked before the path: if the scan service's launcher activity is not the
            // profile-management activity, the call reports "Not Support." even for an empty path.
            if(checkProfileManagementActivityExist().equals("FAIL"))
            {
                result = setBundleResult(RESULT_CODE_ERROR,"Not Support.");
                return result;
            }

            if(TextUtils.isEmpty(folderPath)) {
                result = setBundleResult(RESULT_CODE_ERROR,"ScannerCtrl, importUSSProfile failed: filePath cannot be empty.");
                return result;
            }

            FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
            Bundle ret = fileCtrl.pathConverter(folderPath);
            if( ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS ){
                folderPath = ret.getString("REAL_PATH");
            }else  if(ret.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")){
                return setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, importUSSProfile() failed: filepath not exist.");
            }

            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            // Success is preset here. Because sending a broadcast does not wait for the receiver,
            // a success result means only that the broadcast was sent, not that the import
            // finished.
            result = setBundleResult(RESULT_CODE_SUCCESS,"");

            // The folder must exist after conversion. A missing folder is reported without any
            // broadcast being sent.
            if(fileCtrl.exists(folderPath).getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_ERROR){
                Intent intent = new Intent();
                intent.setPackage(SCANSERVICE_PACKAGENAME);
                intent.setAction(ACTION_IMPORT_PROFILE);
                intent.putExtra(EXTRA_PTAH,folderPath);
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the scan service even
                // when that package is in the stopped state.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                try{
                    mContext.sendBroadcast(intent);
                }catch(Exception e){
                    result = setBundleResult(RESULT_CODE_ERROR, "Fail to sendbroadcast to " +SCANSERVICE_PACKAGENAME);
                    mServiceHandler.releaseTicket(ticket);
                    return result;
                }
            }else{
                result = setBundleResult(RESULT_CODE_ERROR, "target file is not exist." );
                mServiceHandler.releaseTicket(ticket);
                return result;
            }

            mServiceHandler.releaseTicket(ticket);
            return result;
        }

        /**
         * Export USS profiles to the folder.
         *
         * @param folderPath The folder path
         * @return The result bundle contains an error code and error message.
         * If the code is not 0, the error message will explain the reason.
         */
        public Bundle exportUSSProfile(String folderPath){
            Bundle result;
            Log.i(TAG, "ScannerCtrl, exportUSSProfile(), filePath: " + folderPath);
            if(checkProfileManagementActivityExist().equals("FAIL"))
            {
                result = setBundleResult(RESULT_CODE_ERROR,"Not Support.");
                return result;
            }

            if(TextUtils.isEmpty(folderPath)) {
                result = setBundleResult(RESULT_CODE_ERROR,"ScannerCtrl, exportUSSProfile failed: folderPath cannot be empty.");
                return result;
            }

            Bundle ret = FileCtrl.getInstance(mContext).pathConverter(folderPath);
            if( ret.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS ){
                folderPath = ret.getString("REAL_PATH");
            }else  if(ret.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")){
                return setBundleResult(RESULT_CODE_ERROR, "ScannerCtrl, exportUSSProfile() failed: filepath not exist.");
            }

            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            result = setBundleResult(RESULT_CODE_SUCCESS,"");

            // Example: on API level 29 or below the service's own data folder is watched; on later
            // levels the shared export folder is watched.
            String sysProfileFolderPath = (android10)?A10_SYS_PROFILE_FOLDER_PATH:A11_A12_SYS_PROFILE_FOLDER_PATH;

            // Profiles left by an earlier export are removed first, so only the new export ends
            // the wait below and is copied.
            DeleteFolder(sysProfileFolderPath);

            // The export broadcast carries no path. The service writes to its fixed folder, and
            // this method copies from there afterwards.
            Intent intent = new Intent();
            intent.setPackage(SCANSERVICE_PACKAGENAME);
            intent.setAction(ACTION_EXPORT_ALL_PROFILE);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            try{
                mContext.sendBroadcast(intent);
            }catch(Exception e){
                result = setBundleResult(RESULT_CODE_ERROR, "Fail to sendbroadcast to " +SCANSERVICE_PACKAGENAME);
                mServiceHandler.releaseTicket(ticket);
                return result;
            }
            // The scan service is polled once a second for default_uss_profile.profile: presence
            // is checked after about 1 to 6 seconds, and the seventh pass fails with no data, so
            // the wait tops out near 7 seconds. Interrupts during sleep are ignored.
            int checkTime = 0;
            // Wait until the scan service has written the exported profiles
            do {
                try {
                    Thread.sleep(1000);
                } catch (Exception e){}
                checkTime++;
                if(checkTime > 6)
                {
                    result = setBundleResult(RESULT_CODE_ERROR, "USS profile Export function fail, USS profile default folder no data.");
                    mServiceHandler.releaseTicket(ticket);
                    return result;
                }
            } while(!checkFileExist(sysProfileFolderPath+"default_uss_profile.profile").equals("PASS"));

            // Runs only after the marker profile file has appeared. If the copy fails, the error
            // replaces the preset success.
            String copyResult = copyFolder(sysProfileFolderPath,folderPath);
            if(copyResult.equals("FAIL")) {
                result = setBundleResult(RESULT_CODE_ERROR, "copy data to new folder fail.");
            }
            mServiceHandler.releaseTicket(ticket);
            return result;
        }

        /**
         * Returns the strings "PASS" or "FAIL" instead of a boolean. Only an explicit error code
         * from FileCtrl.exists counts as missing.
         */
        private String checkFileExist(String folderPath){
            if(FileCtrl.getInstance(mContext).exists(folderPath).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR)
                return "FAIL";
            else
                return "PASS";
        }

        // Deletes the given folder together with the files and folders under it
        private String DeleteFolder(String source){
            FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
            String[] names;

            // A source that does not exist returns at once, so a first export with no earlier
            // folder goes straight on to the broadcast.
            if(fileCtrl.exists(source).getInt(BUNDLE_ERROR_CODE) != RESULT_CODE_ERROR){
                names = fileCtrl.list(source).getStringArray("List");
                if(names != null){
                    for(String curFolder:names){
                        // An entry counts as a file when FileCtrl.isDirectory reports an error
                        // code. Each file is deleted directly, and each subfolder is emptied by
                        // recursion before it is removed.
                        if(fileCtrl.isDirectory(source+"/"+curFolder).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR)
                            fileCtrl.deleteFile(source+"/"+curFolder);
                        else
                           DeleteFolder(source+"/"+curFolder);
                    }
                }
                // The folder itself is deleted last, once its entries have been removed. The
                // return value is not read by exportUSSProfile.
                fileCtrl.deleteFile(source);
            }else
                return "PASS";

            return "Pass";
        }

        /**
         * Static, so it reads the shared static context. It copies only the entries directly
         * inside the source with copyFile and does not descend into subfolders.
         */
        private static String copyFolder(String fromFolderPath,String toFolderPath){
            FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
            String[] names;
            String toFilePath;

            names = fileCtrl.list(fromFolderPath).getStringArray("List");
            // A null or empty listing copies nothing and still returns "PASS".
            if(names != null && names.length>0){
                for(String curFolder:names){
                    toFilePath = toFolderPath+"/"+curFolder;
                    // Stops at the first failed copy and returns "FAIL". Files copied before that
                    // point stay in the target.
                    if(fileCtrl.copyFile(fromFolderPath+"/"+curFolder,toFilePath).getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR)
                        return "FAIL";
                }
            }
            return "PASS";
        }

        /**
         * Reset USS profiles to factory defaults.
         *
         * @return The result bundle contains an error code and error message.
         * If the code is not 0, the error message will explain the reason.
         */
        public Bundle resetUSSProfile(){
            // Sends the factory-reset broadcast with no extras. As with import, success means only
            // that the broadcast was dispatched.
            Bundle result;
            Log.i(TAG, "ScannerCtrl, resetUSSProfile()");
            if(checkProfileManagementActivityExist().equals("FAIL"))
            {
                result = setBundleResult(RESULT_CODE_ERROR,"Not Support.");
                return result;
            }

            // Binds and holds a ticket around the broadcast even though no remote interface call
            // is made here.
            tryToBindService();
            long ticket = mServiceHandler.getTicket();
            result = setBundleResult(RESULT_CODE_SUCCESS,"");

            Intent intent = new Intent();
            intent.setPackage(SCANSERVICE_PACKAGENAME);
            intent.setAction(ACTION_FACTORY_RESET_PROFILE);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            try{
                mContext.sendBroadcast(intent);
            }catch(Exception e){
                result = setBundleResult(RESULT_CODE_ERROR, "Fail to sendbroadcast to " +SCANSERVICE_PACKAGENAME);
                mServiceHandler.releaseTicket(ticket);
                return result;
            }

            mServiceHandler.releaseTicket(ticket);
            return result;
        }

        /**
         * Resolves the launcher (MAIN/LAUNCHER) activity of the scan-service package through
         * AppManagementCtrl and passes only if the text of that result contains
         * "ProfileManagementActivity". Every profile operation is gated on this check.
         */
        private String checkProfileManagementActivityExist(){
            AppManagementCtrl appCtrl = new AppManagementCtrl(mContext);

            if(appCtrl.resolveActivity(
                Intent.ACTION_MAIN, new String[]{Intent.CATEGORY_LAUNCHER}, SCANSERVICE_PACKAGENAME)
                    .toString().contains("ProfileManagementActivity"))
                return "PASS";
            else
                return "FAIL";
        }
    }
