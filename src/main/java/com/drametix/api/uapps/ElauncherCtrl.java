/*
 * Controls the home launcher package PKG_ELAUNCHER from outside it. It can make that package, or
 * the system launchers, the default home app, and it pushes kiosk, app-list, wallpaper, PIN, mode,
 * recents and block/allow-list settings to it. Each setter first reads the installed launcher's
 * version code. At 20003 or above it sends an explicit broadcast carrying the setting as extras;
 * below that it writes a text file in the public Downloads directory, using older file names, or
 * refusing, below smaller thresholds. Every public method returns a Bundle holding errorCode 0 or
 * 1 and a message.
 */
package com.drametix.api.uapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File work goes through the FileCtrl singleton and package or default-app work through
 * AppManagementCtrl. Both are created in the constructor, so no method needs any set-up call
 * first.
 */
public class ElauncherCtrl {
    private static final String TAG = "DrametixSDK";
    /**
     * The launcher package every broadcast is addressed to, whose version code picks between the
     * broadcast and file paths.
     */
    private static final String PKG_ELAUNCHER = "com.ute.eu.ELauncher";
    private static final String ACTIVITY_ELAUNCHER = "com.ute.eu.ELauncher.Launcher";
    private static final String APP_ACTION = "android.intent.action.MAIN";
    private static final String SDCARD_PATH = "/storage/sdcard1";
    private static final String FLASH_STORAGE = "/storage/FlashStorage";
    private static final String USB_PATH = "/storage/otgusb";
    /**
     * Static, so all instances share it, and each constructor overwrites it with the application
     * context. That context is what startActivity and sendBroadcast are called on.
     */
    private static Context mContext;
    /**
     * Categories paired with the MAIN action to describe the home-screen intent filter when
     * setEnabled clears or sets the default home app.
     */
    private static final String[] APP_CATEGORY = new String[]{
            Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT
    };
    /**
     * Version-code threshold compared with >=. A launcher at or above it takes settings by
     * broadcast; below it, settings go through files in Downloads.
     */
    private static final int ELAUNCHER2_VERSION_CODE = 20003;
    /**
     * Below this version code the file path uses the older names ELauncher.ini and 12Monitor.txt,
     * and setPINCode refuses.
     */
    private static final int ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS = 10400;
    private FileCtrl mFileCtrl;

    /**
     * Appended to a directory path in exportSettings and importSettings. It starts with a slash,
     * so "/sdcard/backup" becomes "/sdcard/backup/ELauncherSettings.txt".
     */
    private static String ConfigFilePath = "/ELauncherSettings.txt";
    private static final String ELAUNCHER_SETTING_ACTION = "com.ute.eu.ELauncher.action.setting";
    private static final String ELAUNCHER_DEL_SETTING_ACTION = "com.ute.eu.ELauncher.action.delete";

    /**
     * Values stored under BUNDLE_ERROR_CODE. Callers check for 0, and also read the same key from
     * FileCtrl and AppManagementCtrl result bundles.
     */
    public final static int RESULT_CODE_SUCCESS = 0;
    public final static int RESULT_CODE_ERROR = 1;
    public final static String BUNDLE_ERROR_CODE = "errorCode";
    public final static String BUNDLE_ERROR_MSG = "errorMsg";
    private AppManagementCtrl mAppManagementCtrl;

    /**
     * Keeps the application context rather than the caller's context, so the static field does not
     * hold on to an activity.
     */
    public ElauncherCtrl(Context context) {
        mContext = context.getApplicationContext();
        mAppManagementCtrl = new AppManagementCtrl(mContext);
        mFileCtrl = FileCtrl.getInstance(mContext);
    }

    /**
     * Builds the two-key result Bundle that every public method returns.
     */
    private Bundle setBundleResult(int errorCode, String errorMsg) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
        bundle.putString(BUNDLE_ERROR_MSG, errorMsg);
        return bundle;
    }

    /**
     * @param enabled true means "Enable ELauncher as home launcher.
     *                false means "Disable ELauncher as home launcher
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setEnabled(boolean enabled) {
        Bundle result;

        Log.i(TAG, "ElauncherCtrl, setEnabled(), enabled: " + enabled);
        // The argument is inverted. Enabling PKG_ELAUNCHER first records the system launcher
        // names, and disabling it restores those launchers, so this runs before the default-app
        // change below.
        enableResentApps(!enabled);
        // Existing defaults for the home filter are cleared before PKG_ELAUNCHER is set, so the
        // new default replaces whatever home app was chosen before.
        if (enabled) {
            mAppManagementCtrl.clearDefaultApps(APP_ACTION, APP_CATEGORY);
            result = mAppManagementCtrl.setDefaultApp(APP_ACTION, APP_CATEGORY, PKG_ELAUNCHER, ACTIVITY_ELAUNCHER);
        } else {
            result = mAppManagementCtrl.clearDefaultApps(new String[]{PKG_ELAUNCHER});
        }

        // Fires a HOME intent so the newly chosen default home app comes up right away, whether
        // PKG_ELAUNCHER or a restored system launcher.
        startLauncher();

        // Only the default-app result decides success. Neither the recents-related step nor
        // startLauncher affects the returned code.
        return (result.getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setEnabled success") :
                setBundleResult(1, "ElauncherCtrl, setEnabled failed");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the intent is started from an application context
     * rather than an activity.
     */
    private void startLauncher() {
        Intent intent = new Intent(APP_ACTION);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * With enable false, records the names of installed system packages containing
     * "com.android.launcher" in the "launcher_list" preference. With enable true, deactivates
     * PKG_ELAUNCHER, re-enables disabled system launchers, and then enables every recorded name.
     */
    void enableResentApps(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("system_launcher", Context.MODE_PRIVATE);
        // This branch runs when PKG_ELAUNCHER is being turned off as home launcher.
        if (enable) {
            mAppManagementCtrl.deactivateApp(PKG_ELAUNCHER);
            String data = prefs.getString("launcher_list", "");
            String[] apps = data.split("\n", -1);
            // Any disabled package whose name contains "com.android.launcher" is enabled, which
            // also covers launchers that were never recorded in the preference.
            Bundle bundle = mAppManagementCtrl.getDisabledPkgNameList();
            ArrayList<String> app_list = bundle.getStringArrayList("PkgNameList");
            if ((app_list != null) && (app_list.size() != 0)) {
                for (String name : app_list) {
                    if (name.contains("com.android.launcher")) {
                        mAppManagementCtrl.enableApp(name);
                        mAppManagementCtrl.enableApp(name);
                    }
                }
            }
            // commit() writes synchronously, so the preference is already empty when this method
            // returns.
            prefs.edit().putString("launcher_list", "").commit();
            if (apps.length == 0) {
                return;
            }
            // Enables each name from the newline-split list.
            // "com.android.launcher3\ncom.android.launcher" yields two enableApp calls.
            for (String name : apps) {
                mAppManagementCtrl.enableApp(name);
            }
        } else {
            // This branch runs when PKG_ELAUNCHER becomes home. It only records names and disables
            // nothing here.
            ArrayList<String> launcher = new ArrayList<>();
            for (PackageInfo pack : getSystemPackageInfos()) {
                if (pack.packageName.contains("com.android.launcher")) {
                    launcher.add(pack.packageName);
                }
            }
            String s = "";
            for (String p : launcher) {
                if (!s.isEmpty()) {
                    p = s + "\n" + p;
                }
                s = p;
            }
            // With no matching system package, an empty string is stored.
            prefs.edit().putString("launcher_list", s).commit();


        }
    }

    /**
     * Returns installed packages that carry FLAG_SYSTEM and whose APK is not under /data/app/.
     */
    private ArrayList<PackageInfo> getSystemPackageInfos() {
        final PackageManager pm = mContext.getPackageManager();
        ArrayList<PackageInfo> pack = new ArrayList<>();
        ArrayList<String> strings = new ArrayList<>();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (PackageInfo p : packs) {
            strings.add(p.packageName);
            boolean isSystemPackage = ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            if (p.applicationInfo.sourceDir.startsWith("/data/app/")) {
                isSystemPackage = false;
            }
            if (!isSystemPackage) {
                continue;
            }
            pack.add(p);
        }
        return pack;
    }

    /**
     * @param kioskPkg package name of kiosk app
     *                 If versionCode is lessThan 20003, pkg format like "packageName=com.example.kiosk",
     *                 "com.example.kiosk/com.example.kiosk.MainActivity" or "com.example.kiosk"
     *                 If versionCode more than 20003, pkg format like "packageName=com.example.kiosk\nclassName=com.example.kiosk.MainActivity",
     *                 "com.example.kiosk/com.example.kiosk.MainActivity" or "com.example.kiosk"
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setKioskApp(String kioskPkg) {
        // Broadcast path: sends a KioskApp string list such as ["packageName = com.a", "className
        // = com.a.Main"]. File path: writes "packageName=...", plus "\nclassName=..." when a class
        // is given, into the kiosk file.
        File kiosk;
        Bundle result = null;

        Log.i(TAG, "ElauncherCtrl, setKioskApp(), pkg: " + kioskPkg);
        // Empty or null input is rejected before any version lookup, on both paths.
        if (TextUtils.isEmpty(kioskPkg)) {
            return setBundleResult(1, "ElauncherCtrl, setKioskApp() failed: pkg cannot be empty.");
        }
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent intent = new Intent(ELAUNCHER_SETTING_ACTION);
            ArrayList<String> kiosks = new ArrayList<String>();
            String packageName = "", className = "";
            // All spaces are stripped, so "packageName = com.a" parses the same as
            // "packageName=com.a". This happens only on the broadcast path; the file path writes
            // kioskPkg as given.
            String String_KioskApp = kioskPkg.replace(" ", "");
            // The key=value form is detected by the literal "packageName" anywhere in the input.
            // It takes priority over the "/" form.
            boolean is_newFormat = String_KioskApp.contains("packageName");
            if (is_newFormat) {
                String[] KioskValue = String_KioskApp.split("\n");
                for (String p : KioskValue) {
                    String[] value = p.split("=", -1);
                    if (value[0].equalsIgnoreCase("packageName")) {
                        packageName = value[1];
                    }
                    if (value[0].equalsIgnoreCase("className")) {
                        className = value[1];
                    }
                }
            } else if (String_KioskApp.contains("/")) {
                // Splits "pkg/cls" at each slash. With more than two segments, className stays
                // empty and only the first segment is sent as the package.
                String[] KioskApp = String_KioskApp.split("/");
                packageName = KioskApp[0];
                if (KioskApp.length == 1) {
                    packageName = KioskApp[0];
                } else if (KioskApp.length == 2) {
                    packageName = KioskApp[0];
                    // A class starting with "." is relative to the package. "com.a/.Main" gives
                    // className "com.a.Main".
                    if (KioskApp[1].startsWith(".")) {
                        className = KioskApp[0] + KioskApp[1];
                    } else {
                        className = KioskApp[1];
                    }
                }
            } else {
                packageName = String_KioskApp;
            }
            kiosks.add("packageName = " + packageName);
            if (className.length() > 0) {
                kiosks.add("className = " + className);
            }

            intent.putStringArrayListExtra("KioskApp", kiosks);
            intent.setPackage("com.ute.eu.ELauncher");
            // setPackage makes the broadcast explicit to PKG_ELAUNCHER.
            // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that app even while it is in the stopped
            // state.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(intent);

            // Success means only that the broadcast was sent. Whether the launcher accepted the
            // value is not checked.
            return setBundleResult(0, "ElauncherCtrl, setKioskApp success");
        }

        // This file-based path also runs when the version lookup throws, because the version
        // checks return false on any exception.
        kiosk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "KioskApp.txt");

        // Versions below 10400 read ELauncher.ini instead of KioskApp.txt.
        if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS))
            kiosk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "ELauncher.ini");

        // A failure to create the file is only logged here. The write below then reports the
        // outcome.
        if (!kiosk.exists()) {
            try {
                mFileCtrl.createFile(kiosk.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Input already in key=value form is written unchanged, newlines included, without the
        // space stripping done on the broadcast path.
        if (kioskPkg.contains("packageName")) {
            result = mFileCtrl.writeUTF8ToFile(kiosk.getPath(), kioskPkg);
        } else if (kioskPkg.contains("/")) {
            String[] KioskApp = kioskPkg.split("/");
            // As above, more than two segments keep only the package name.
            if (KioskApp.length == 1 || KioskApp.length > 2) {
                result = mFileCtrl.writeUTF8ToFile(kiosk.getPath(), String.format("packageName=%s", KioskApp[0]));
            } else if (KioskApp.length == 2) {
                result = mFileCtrl.writeUTF8ToFile(kiosk.getPath(), String.format("packageName=%s\nclassName=%s", KioskApp[0], KioskApp[1]));
            }
        } else {
            result = mFileCtrl.writeUTF8ToFile(kiosk.getPath(), String.format("packageName=%s", kioskPkg));
        }

        // The result reflects the FileCtrl write only.
        return (result.getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setKioskApp success") :
                setBundleResult(1, "ElauncherCtrl, setKioskApp failed");
    }

    /**
     * Set the application need display at launcher, set the param as blank to clear setting
     *
     * @param appPkg Kiosk needed apps for creating
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setLauncherAppList(String appPkg) {
        File launcher;
        Log.i(TAG, "ElauncherCtrl, setLauncherAppList(), apps: " + appPkg);
        // Broadcast path: an empty string becomes a delete action for the "LauncherAppV2" key;
        // otherwise a comma-split list is sent. "com.a,com.b" sends ["com.a", "com.b"].
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent launcherAppIntent = new Intent(ELAUNCHER_SETTING_ACTION);
            // The length check means a null appPkg is not handled specially by either path.
            if (appPkg.length() == 0) {
                launcherAppIntent = new Intent(ELAUNCHER_DEL_SETTING_ACTION);
                launcherAppIntent.putExtra("delete", "LauncherAppV2");

            } else {
                ArrayList<String> launcherApp = new ArrayList<String>();
                String[] apps_value = appPkg.split(",");
                if (apps_value != null && apps_value.length > 0) {
                    launcherApp.addAll(Arrays.asList(apps_value));
                }
                // append false asks for the list to replace the stored one rather than be added to
                // it.
                launcherAppIntent.putExtra("append", false);
                launcherAppIntent.putStringArrayListExtra("LauncherApp", launcherApp);
            }
            launcherAppIntent.setPackage("com.ute.eu.ELauncher");
            launcherAppIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(launcherAppIntent);

            return setBundleResult(0, "ElauncherCtrl, setLauncherAppList success");
        }

        // Versions below 10400 use 12Monitor.txt instead of LauncherApp.txt.
        launcher = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "LauncherApp.txt");

        if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS))
            launcher = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "12Monitor.txt");

        if (!launcher.exists()) {
            try {
                mFileCtrl.createFile(launcher.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                return setBundleResult(1, "ElauncherCtrl, setLauncherAppList failed, create new file fail.");
            }
        }

        // Commas become CRLF line breaks, so "com.a,com.b" is written as "com.a\r\ncom.b". An
        // empty string writes an empty file, which clears the list.
        return (mFileCtrl.writeUTF8ToFile(launcher.getPath(), (appPkg.length() > 0) ? appPkg.replaceAll(",", "\r\n") : "")
                .getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setLauncherAppList success") :
                setBundleResult(1, "ElauncherCtrl, setLauncherAppList failed");

    }

    /**
     * Display the specific wallpaper at Elauncher
     *
     * @param filePath full file path include file name
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setWallpaper(String filePath) {
        File wallpaper;
        Bundle result;

        Log.i(TAG, "ElauncherCtrl, setWallpaper(), path: " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return setBundleResult(1, "ElauncherCtrl, setWallpaper() failed: path cannot be empty.");
        }
        // The check is case-insensitive. A source path that already points at
        // Downloads/Wallpaper.png, the copy destination, is refused because it would be copied
        // onto itself.
        if (filePath.toLowerCase().contains("/download/wallpaper.png")) {
            return setBundleResult(1, "ElauncherCtrl, setWallpaper() failed: this file path is already in ELauncher wallpaper path.");
        }
        // The wallpaper is always delivered as Wallpaper.png in public Downloads, whatever the
        // launcher version. No broadcast path exists for it.
        File defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        wallpaper = new File(defaultDownloadPath, "Wallpaper.png");
        File source = new File(filePath);
        // copyFile writes over any existing Wallpaper.png.
        result = mFileCtrl.copyFile(source.getPath(), wallpaper.getPath());
        if (result.getInt(BUNDLE_ERROR_CODE) == 0) {
            // The launcher is told to reload only after a successful copy, so it never reads a
            // half-written file.
            reloadElauncherConfig();
            return setBundleResult(0, "ElauncherCtrl, setWallpaper success");
        }
        return setBundleResult(1, "ElauncherCtrl, setWallpaper failed");
    }

    /**
     * Set ELauncher password
     *
     * @param newPin PIN CODE
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setPINCode(String newPin) {
        // Broadcast path: an empty PIN becomes a delete action for "PinCode". Otherwise the PIN is
        // sent as a one-element list.
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent pinCode = new Intent(ELAUNCHER_SETTING_ACTION);
            if (newPin.length() == 0) {
                pinCode = new Intent(ELAUNCHER_DEL_SETTING_ACTION);
                pinCode.putExtra("delete", "PinCode");

            } else {
                ArrayList<String> password = new ArrayList<String>();
                password.add(newPin);
                pinCode.putStringArrayListExtra("PinCode", password);
            }
            pinCode.setPackage("com.ute.eu.ELauncher");
            pinCode.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(pinCode);

            return setBundleResult(0, "ElauncherCtrl, setPINCode success");
        }

        File file;

        // The PIN itself is never written to the log, only masked.
        Log.i(TAG, "ElauncherCtrl, setPINCode(), PIN: ****");
        File defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file = new File(defaultDownloadPath.getPath() + File.separator + "PinCode.txt");

        // The version gate comes after the File object is built but before any file is created, so
        // an unsupported launcher leaves no PinCode.txt behind.
        if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
            Log.w(TAG, "setPINCode, ELauncher is not supported");
            return setBundleResult(1, "ElauncherCtrl, setPINCode failed, ELauncher is not supported.");
        }
        if (!file.exists()) {
            try {
                mFileCtrl.createFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                return setBundleResult(1, "ElauncherCtrl, setPINCode failed, create new file fail.");
            }
        }

        // The PIN is stored as plain UTF-8 text in public Downloads, and an empty PIN writes an
        // empty file.
        return (mFileCtrl.writeUTF8ToFile(file.getPath(), newPin).getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setPINCode success") :
                setBundleResult(1, "ElauncherCtrl, setPINCode failed");

    }

    /**
     * Set Kiosk mode
     *
     * @param mode Kiosk mode function
     *             0 --> Launcher mode, 1 --> KIOSK mode
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setMode(int mode) {
        Log.i(TAG, "ElauncherCtrl, setMode(), mode:" + mode);
        // Only 0 (launcher mode) and 1 (kiosk mode) are accepted, before any version check.
        if (mode != 0 && mode != 1) {
            return setBundleResult(1, "ElauncherCtrl, setMode failed: mode is out of range (0 or 1).");
        }

        // The broadcast sends KioskMode as the string "false" for mode 0 and "true" for mode 1.
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent kioskModeIntent = new Intent(ELAUNCHER_SETTING_ACTION);
            kioskModeIntent.putExtra("KioskMode", (mode == 0) ? "false" : "true");
            kioskModeIntent.setPackage("com.ute.eu.ELauncher");
            kioskModeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(kioskModeIntent);

            return setBundleResult(0, "ElauncherCtrl, setMode success");
        }

        File file;
        File defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The legacy mode switch edits the same file that setKioskApp writes: KioskApp.txt, or
        // ELauncher.ini below version 10400.
        file = new File(defaultDownloadPath, "KioskApp.txt");
        if (isElauncherVersionCodeLessThan(ELAUNCHER_VERSION_CODE_WITH_NEW_CONFIGS)) {
            file = new File(defaultDownloadPath, "ELauncher.ini");
        }
        // With no kiosk file, launcher mode counts as done because there is nothing to disable.
        // Kiosk mode fails because there is no kiosk app to turn on.
        if (!file.exists()) {
            if (mode == 0) {
                return setBundleResult(0, "ElauncherCtrl, setMode Launcher mode success");
            } else if (mode == 1) {
                return setBundleResult(1, "ElauncherCtrl, setMode failed, kioskmode setting file was not existed.");
            }
        }

        // The whole file is read into memory, rewritten line by line, and written back in one
        // call.
        try {
            Bundle fileBundle = mFileCtrl.readFromFile(file.getPath());
            if (!fileBundle.containsKey("Data")) {
                Log.e(TAG, "ElauncherCtrl, setMode: Failed to read kiosk mode settings file");
                return setBundleResult(1, "ElauncherCtrl, setMode, Failed to read kiosk mode settings file");
            }
            // Lines are decoded with the platform default charset, while the write below uses
            // UTF-8.
            byte[] data = fileBundle.getByteArray("Data");
            InputStream inputStream = new ByteArrayInputStream(data);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String settings = "";

            // Read content; kiosk mode uncomments every line, launcher mode comments them out
            boolean isFirstLine = true;
            while ((line = reader.readLine()) != null) {
                if (isFirstLine) isFirstLine = false;
                else settings += "\n";
                // Kiosk mode strips one leading "//" from each line. "//packageName=com.a" becomes
                // "packageName=com.a", and lines without "//" are kept as they are.
                if (mode == 1) {
                    if ((line.startsWith("//")))
                        settings += line.substring("//".length());
                    else
                        settings += line;
                } else if (mode == 0) {
                    // Launcher mode prefixes "//" only to lines that lack it. Repeating the call
                    // therefore does not stack markers: "packageName=com.a" becomes
                    // "//packageName=com.a" and stays that way.
                    if ((line.startsWith("//")))
                        settings += line;
                    else
                        settings += "//" + line;
                }
            }
            reader.close();
            // Lines are rejoined with "\n" and no trailing newline, whatever line endings the file
            // had before.
            if (mFileCtrl.writeUTF8ToFile(file.getPath(), settings).getInt(BUNDLE_ERROR_CODE) == 0)
                return setBundleResult(0, "ElauncherCtrl, setMode success");
            return setBundleResult(1, "ElauncherCtrl, setMode failed to write to kioskmode setting file.");
        } catch (IOException e) {
            e.printStackTrace();
            return setBundleResult(1, "ElauncherCtrl, setMode failed to write to kioskmode setting file. IOException.");
        }
    }

    /**
     * Lock/Unlock recent key use in ELauncher
     *
     * @param enable true: lock the recent key, false: unlock it
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setRecentKeyLock(boolean enable) {

        Log.i(TAG, "ElauncherCtrl, setRecentKeyLock(), enable:" + enable);
        // The broadcast value is inverted. Locking the recent key sends EnableRecentApps "false".
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent recentKeyIntent = new Intent(ELAUNCHER_SETTING_ACTION);
            recentKeyIntent.putExtra("EnableRecentApps", enable ? "false" : "true");
            recentKeyIntent.setPackage("com.ute.eu.ELauncher");
            recentKeyIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(recentKeyIntent);

            return setBundleResult(0, "ElauncherCtrl, setRecentKeyLock success");
        }

        // The file switch needs launcher version 10531 or above. A failed version lookup passes
        // this check.
        if (isElauncherVersionCodeLessThan(10531)) {
            Log.w(TAG, "setRecentKeyLock, ELauncher is not supported");
            return setBundleResult(1, "ElauncherCtrl, setRecentKeyLock failed, ELauncher is not supported.");
        }

        try {
            Bundle result = null;
            File defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(defaultDownloadPath, "EnableRecentApps.txt");
            // The presence of EnableRecentApps.txt means recents are allowed. Locking deletes the
            // file and unlocking creates it, and a file already in the wanted state returns
            // success without touching disk.
            if (file.exists()) {
                if (!enable)
                    return setBundleResult(0, "ElauncherCtrl, setRecentKeyLock success");
                result = mFileCtrl.deleteFile(file.toString());
            } else {
                if (enable)
                    return setBundleResult(0, "ElauncherCtrl, setRecentKeyLock success");
            }
            // This point is reached either after a delete (lock) or with no file and a request to
            // unlock, which creates the file.
            if (!enable)
                result = mFileCtrl.createFile(file.toString());
            return (result.getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setRecentKeyLock success") :
                    setBundleResult(1, "ElauncherCtrl, setRecentKeyLock failed to write to kioskmode setting file.");
        } catch (Exception e) {
            e.printStackTrace();
            return setBundleResult(1, "ElauncherCtrl, setRecentKeyLock Exception " + e.getMessage());
        }

    }

    /**
     * Add certain application to block list in ELauncher
     * format: package name
     *
     * @param packages packages eg. "com.example.first,com.example.second"
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setBlackPackageList(String packages) {
        File file;

        Log.i(TAG, "ElauncherCtrl, setBlackPackageList(), packages: " + packages);
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent setBlackListIntent = new Intent(ELAUNCHER_SETTING_ACTION);
            // An empty string sends a delete action for "AppBlocker_Blacklist"; otherwise the
            // comma-split names replace the list, because append is false.
            if (packages.length() == 0) {
                setBlackListIntent = new Intent(ELAUNCHER_DEL_SETTING_ACTION);
                setBlackListIntent.putExtra("delete", "AppBlocker_Blacklist");
            } else {
                ArrayList<String> blackList = new ArrayList<String>();
                String[] packages_value = packages.split(",");
                // append is put before the list is filled. The extras travel together in one
                // broadcast, so the order has no effect.
                setBlackListIntent.putExtra("append", false);
                if (packages_value != null && packages_value.length > 0) {
                    blackList.addAll(Arrays.asList(packages_value));
                }
                setBlackListIntent.putStringArrayListExtra("AppBlocker_Blacklist", blackList);
            }
            setBlackListIntent.setPackage("com.ute.eu.ELauncher");
            setBlackListIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(setBlackListIntent);

            return setBundleResult(0, "ElauncherCtrl, setBlackPackageList success");
        }


        File defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file = new File(defaultDownloadPath + File.separator + "AppBlocker_Blacklist.txt");

        // The legacy block list needs version 10535 or above. This is checked before the clear and
        // write steps.
        if (isElauncherVersionCodeLessThan(10535)) {
            Log.w(TAG, "setBlackPackageList, ELauncher is not supported");
            return setBundleResult(1, "ElauncherCtrl, setBlackPackageList failed, ELauncher is not supported.");
        }
        // An empty string clears the block list by deleting the file. Delete errors are ignored
        // and success is reported anyway.
        if (packages.length() == 0) {
            try {
                mFileCtrl.deleteFile(file.getPath());
            } catch (Exception e) {
            }
            return setBundleResult(0, "ElauncherCtrl, clear BlackPackageList success");
        }
        if (!file.exists()) {
            try {
                mFileCtrl.createFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                return setBundleResult(1, "ElauncherCtrl, setBlackPackageList failed, create new file fail.");
            }
        }
        // "com.a,com.b" is written as "com.a\r\ncom.b", one package per line.
        return (mFileCtrl.writeUTF8ToFile(file.getPath(), packages.replaceAll(",", "\r\n")).getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setBlackPackageList success") :
                setBundleResult(1, "ElauncherCtrl, setBlackPackageList failed");
    }

    /**
     * Allow certain application activity to ELauncher
     * format: package name/activity name
     *
     * @param activities eg. "com.example.app/com.example.app.PickerActivity,com.android.settings/com.android.settings.Settings"
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle setWhiteAppActivityList(String activities) {
        File file;
        Log.i(TAG, "ElauncherCtrl, setWhiteAppActivityList(), packages: " + activities);

        // Empty or null input is rejected first, so both paths below always receive a non-empty
        // list.
        if (TextUtils.isEmpty(activities)) {
            return setBundleResult(1, "ElauncherCtrl, setWhiteAppActivityList() failed: activities cannot be empty.");
        }
        // Entries keep the "package/activity" form as given. "com.a/com.a.Picker,com.b/com.b.Main"
        // is sent as two list items.
        if (isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE)) {
            Intent setWhiteListIntent = new Intent(ELAUNCHER_SETTING_ACTION);
            if (activities.length() == 0) {
                setWhiteListIntent = new Intent(ELAUNCHER_DEL_SETTING_ACTION);
                setWhiteListIntent.putExtra("delete", "AppBlocker_Whitelist");
            } else {
                ArrayList<String> whiteList = new ArrayList<String>();
                String[] pkg_value = activities.split(",");
                setWhiteListIntent.putExtra("append", false);
                if (pkg_value != null && pkg_value.length > 0) {
                    whiteList.addAll(Arrays.asList(pkg_value));
                }
                setWhiteListIntent.putStringArrayListExtra("AppBlocker_Whitelist", whiteList);
            }
            setWhiteListIntent.setPackage("com.ute.eu.ELauncher");
            setWhiteListIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mContext.sendBroadcast(setWhiteListIntent);

            return setBundleResult(0, "ElauncherCtrl, setWhiteAppActivityList success");
        }


        File defaultDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        file = new File(defaultDownloadPath + File.separator + "AppBlocker_Whitelist.txt");

        // Same 10535 minimum as the block list. Older launchers get an unsupported error.
        if (isElauncherVersionCodeLessThan(10535)) {
            Log.w(TAG, "setWhiteAppActivityList, ELauncher is not supported");
            return setBundleResult(1, "ElauncherCtrl, setWhiteAppActivityList failed, ELauncher is not supported.");
        }
        if (activities.length() == 0) {
            try {
                mFileCtrl.deleteFile(file.getPath());
            } catch (Exception e) {
            }
            return setBundleResult(0, "ElauncherCtrl, clear WhiteAppActivityList success");
        }
        if (!file.exists()) {
            try {
                mFileCtrl.createFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                return setBundleResult(1, "ElauncherCtrl, setWhiteAppActivityList failed, create new file fail.");
            }
        }
        return (mFileCtrl.writeUTF8ToFile(file.getPath(), activities.replaceAll(",", "\r\n")).getInt(BUNDLE_ERROR_CODE) == 0) ? setBundleResult(0, "ElauncherCtrl, setWhiteAppActivityList success") :
                setBundleResult(1, "ElauncherCtrl, setWhiteAppActivityList failed");
    }

    /**
     * Reset ELauncher settings
     *
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle resetSettings() {
        Log.i(TAG, "ElauncherCtrl, resetSettings()");
        setBundleResult(0, "");
        if (!isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE))
            return setBundleResult(1, "ElauncherCtrl, resetSettings(), not support.");
        // Sends the reset action with no extras. It is available only to launchers at version
        // 20003 or above.
        Intent intent = new Intent("com.ute.eu.ELauncher.action.reset");
        intent.setPackage("com.ute.eu.ELauncher");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContext.sendBroadcast(intent);
        return setBundleResult(0, "ElauncherCtrl, resetSettings success");
    }

    /**
     * Export ELauncher settings to file
     *
     * @param filepath assign storage location for the settings file
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle exportSettings(String filepath) {
        Bundle res = null;
        Log.i(TAG, "ElauncherCtrl, exortSetting(), filePath:" + filepath);
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(1, "invalid parameters");
        }
        setBundleResult(0, "");
        if (!isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE))
            return setBundleResult(1, "ElauncherCtrl, resetSettings(), not support.");

        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        // pathConverter may map the caller's path to a real path under REAL_PATH. If it reports
        // NOT_EXIST the export fails; any other error keeps the path as given.
        Bundle result = fileCtrl.pathConverter(filepath);
        if (result.getInt(BUNDLE_ERROR_CODE) == 0) {
            filepath = result.getString("REAL_PATH");
        } else if (result.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")) {
            return setBundleResult(1, "ElauncherCtrl, exportSettings() failed: filepath not exist.");
        }

        File path = new File(filepath);
        // A path that is an existing directory, or that ends in "/", gets the default file name
        // appended, so the launcher is always given a file path.
        if ((path.exists() && path.isDirectory()) || filepath.endsWith("/")) {
            filepath += ConfigFilePath;
        }
        // The launcher writes the file itself. This method only asks for it, then polls for the
        // result.
        Intent intent = new Intent("com.ute.eu.ELauncher.action.export");
        intent.setPackage("com.ute.eu.ELauncher");
        intent.putExtra("path", filepath);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContext.sendBroadcast(intent);

        // The loop below polls up to five times at 500 ms, so the calling thread may block for
        // about 2.5 seconds.
        int retry = 0;
        final int max_retry = 5;

        // Wait for ELauncher to write the exported file
        for (retry = 1; retry <= max_retry; retry++) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            // Success is judged only by the file existing. Its content is not checked, and a file
            // left from an earlier export also counts.
            res = fileCtrl.exists(filepath);
            if (res.getInt(BUNDLE_ERROR_CODE) == 0)
                break;
            else if (retry == max_retry)
                return setBundleResult(1, "exportSettings fail, config file no generate.");
        }
        return setBundleResult(0, "");
    }

    /**
     * import ELauncher settings from assign location
     *
     * @param filepath assign storage location of the settings file
     * @return RESULT (ErrorCode / ErrorMsg)
     */
    public Bundle importSettings(String filepath) {
        Log.i(TAG, "ElauncherCtrl, importSettings(), filePath:" + filepath);
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(1, "invalid parameters");
        }
        Bundle res = new Bundle();
        // Like export and reset, import exists only for launchers at version 20003 or above.
        if (!isElauncherVersionCodeMoreThan(ELAUNCHER2_VERSION_CODE))
            return setBundleResult(1, "ElauncherCtrl, resetSettings(), not support.");
        FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
        Bundle result = fileCtrl.pathConverter(filepath);
        if (result.getInt(BUNDLE_ERROR_CODE) == 0) {
            filepath = result.getString("REAL_PATH");
        } else if (result.getString(BUNDLE_ERROR_MSG).equals("NOT_EXIST")) {
            return setBundleResult(1, "ElauncherCtrl, importSettings() failed: filepath not exist.");
        }
        File path = new File(filepath);
        if ((path.exists() && path.isDirectory()) || filepath.endsWith("/")) {
            filepath += ConfigFilePath;
        }
        // The file's existence is checked here before the broadcast, because after sending, the
        // method does not wait for or check the launcher's import.
        res = fileCtrl.exists(filepath);
        if (res.getInt(BUNDLE_ERROR_CODE) == 1) {
            return setBundleResult(1, "ElauncherCtrl, importSetting(), assign file path is not exist.");
        }

        Intent intent = new Intent("com.ute.eu.ELauncher.action.import");
        intent.setPackage("com.ute.eu.ELauncher");
        intent.putExtra("path", filepath);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContext.sendBroadcast(intent);

        // Success means the file existed and the broadcast was sent.
        return setBundleResult(0, "ElauncherCtrl, importSetting success");

    }

    /**
     * Starts the launcher's reload activity so it picks up a file changed on disk, such as the new
     * wallpaper. It does nothing if PKG_ELAUNCHER is not installed.
     */
    private void reloadElauncherConfig() {
        if (!isAppInstalled(PKG_ELAUNCHER)) return;
        Intent intent = new Intent();
        // The flags start the reload activity in a fresh task, kept out of history and recents and
        // without animation, so it stays out of the user's way.
        intent.setClassName(PKG_ELAUNCHER, "com.ute.eu.ELauncher.ReloadConfigActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Scans the full installed-package list by exact name match, which is a linear walk over every
     * package.
     */
    private boolean isAppInstalled(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : pkgList) {
            if (packageInfo.packageName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Strict less-than on the launcher's version code from AppManagementCtrl. Any lookup or parse
     * failure returns false, so callers take their newer-file branch.
     */
    private boolean isElauncherVersionCodeLessThan(int versionCode) {
        try {
            String elauncher_versionCode = mAppManagementCtrl.getAppInfoByPkgName(PKG_ELAUNCHER).getBundle("AppInfo").getString("AppVersionCode");
            return Integer.parseInt(elauncher_versionCode) < versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Despite its name, this compares with >=, so exactly 20003 counts. It also returns false on
     * any failure, which sends callers to the file-based path.
     */
    private boolean isElauncherVersionCodeMoreThan(int versionCode) {
        try {
            String elauncher_versionCode = mAppManagementCtrl.getAppInfoByPkgName(PKG_ELAUNCHER).getBundle("AppInfo").getString("AppVersionCode");
            return Integer.parseInt(elauncher_versionCode) >= versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
