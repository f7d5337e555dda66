/*
 * Tests the control classes that act on other apps through broadcasts, activity starts and shared
 * files, using Robolectric's package manager and external storage. Tests register fake packages
 * with install, inspect sent broadcasts through lastBroadcast, and read exported files through
 * sdcard. offMain runs a call on a worker while the main thread delivers broadcasts and creates
 * each activity the call started, so the target app's activity can answer within the same call.
 * check pins both the errorCode and the errorMsg.
 */
package com.drametix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.drametix.api.uapps.ElauncherCtrl;
import com.drametix.api.uapps.EnterpriseKeyboardCtrl;
import com.drametix.api.uapps.MoboLinkCtrl;
import com.drametix.api.uapps.StageGoCtrl;
import com.drametix.api.util.BroadcastHandler;
import com.drametix.lib.appctrl.AppCtrl;
import com.drametix.enterprisekeyboard.service.SettingsByIntentActivity;
import com.drametix.stagego2.StageGoStandIn;
import com.ute.eu.ELauncher.ELauncherStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK classes that drive other apps and files, run as a caller would: per class one call that
 * reaches its target with the values given, and one bad input; where a stand-in plays the app,
 * its settings' round trip (set or import, export, reset).
 */
@RunWith(RobolectricTestRunner.class)
public class UappsTest {
    private final Application app= RuntimeEnvironment.getApplication();

    /**
     * Runs call on a worker thread while the main looper delivers the broadcasts and, as the device
     * would, the activities asked for are started.
     */
    private <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task= new FutureTask<>(call);
        new Thread(task).start();
        // done is read before idling, so after the task finishes one more idle and activity pass
        // still runs before the loop exits.
        for (boolean done= false; !done; Thread.sleep(2)) {
            done= task.isDone();
            shadowOf(Looper.getMainLooper()).idle();
            // Creates every queued activity start from the class named in its component. The
            // intent must therefore be explicit and its class on the test classpath, or
            // Class.forName throws.
            for (Intent next; (next= shadowOf(app).getNextStartedActivity()) != null; ) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
            }
        }
        return task.get();
    }

    /**
     * Registers a package with the given versionCode and ApplicationInfo flags, such as
     * FLAG_SYSTEM for a system app. Installing the same name again changes its version, which the
     * ELauncher test relies on.
     */
    private void install(String pkg, int versionCode, int flags) {
        PackageInfo info= new PackageInfo();
        info.packageName= pkg;
        info.versionCode= versionCode;
        info.applicationInfo= new ApplicationInfo();
        info.applicationInfo.packageName= pkg;
        info.applicationInfo.flags= flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void check(Bundle b, int code, String msg) {
        assertEquals(b.toString(), code, b.getInt("errorCode"));
        // Unlike CtrlTest's check, msg is always compared, so null asserts that no errorMsg was
        // set.
        assertEquals(msg, b.getString("errorMsg"));
    }

    /** The file at path under /sdcard, which is the test's external storage. */
    private static File sdcard(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Returns the latest broadcast with that action, or null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found= null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found= intent;
        }
        return found;
    }

    @Test
    public void elauncherCtrl() throws Exception {
        // Version 20003 takes the broadcast path for setKioskApp.
        install("com.ute.eu.ELauncher", 20003, 0);
        new ELauncherStandIn(app);
        ElauncherCtrl ctrl= new ElauncherCtrl(app);
        // The short form "pkg/.Main" is split into the package and a class name completed with
        // that package.
        check(ctrl.setKioskApp("com.example.kiosk/.Main"), 0, "ElauncherCtrl, setKioskApp success");
        Intent sent= lastBroadcast("com.ute.eu.ELauncher.action.setting");
        assertEquals("com.ute.eu.ELauncher", sent.getPackage());
        // The broadcast carries both parts as "name = value" strings in one string list.
        assertEquals(List.of("packageName = com.example.kiosk", "className = com.example.kiosk.Main"),
                sent.getStringArrayListExtra("KioskApp"));
        // The stand-in keeps the setting, exports it and forgets it on reset.
        check(offMain(() -> ctrl.exportSettings("/sdcard/set.txt")), 0, "");
        assertEquals("KioskApp=packageName = com.example.kiosk\nKioskApp=className = com.example.kiosk.Main\n",
                new String(Files.readAllBytes(sdcard("set.txt").toPath())));
        check(ctrl.resetSettings(), 0, "ElauncherCtrl, resetSettings success");
        check(offMain(() -> ctrl.exportSettings("/sdcard/reset.txt")), 0, "");
        assertEquals("", new String(Files.readAllBytes(sdcard("reset.txt").toPath())));
        // An empty value is rejected before anything is sent.
        check(ctrl.setKioskApp(""), 1, "ElauncherCtrl, setKioskApp() failed: pkg cannot be empty.");

        // An older ELauncher reads the kiosk app from a file: more than two parts keep the package alone.
        install("com.ute.eu.ELauncher", 10400, 0);
        // With three parts, only the first, the package, is kept.
        check(ctrl.setKioskApp("com.example.kiosk/com.example.kiosk/Main"), 0, "ElauncherCtrl, setKioskApp success");
        // The file form has no spaces around "=", unlike the broadcast form.
        assertEquals("packageName=com.example.kiosk", new String(Files.readAllBytes(
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "KioskApp.txt").toPath())));
    }

    @Test
    public void enterpriseKeyboardCtrl() throws Exception {
        install("com.drametix.enterprisekeyboard", 1, 0);
        sdcard("kb").mkdirs();
        Files.write(sdcard("kb/settings.conf").toPath(), "lang=ja".getBytes());
        EnterpriseKeyboardCtrl ctrl= new EnterpriseKeyboardCtrl(app);
        // The import copies settings.conf into the keyboard's shared folder and starts its
        // settings activity with Request=import.
        check(ctrl.importSettings("/sdcard/kb"), 0, "");
        assertEquals("lang=ja", new String(Files.readAllBytes(sdcard("drametix/EnterpriseKeyboard/settings.conf").toPath())));
        // importSettings was called directly, so the activity it started is only queued and is
        // created by hand below.
        Intent started= shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.drametix.enterprisekeyboard", "com.drametix.enterprisekeyboard.service.SettingsByIntentActivity"),
                started.getComponent());
        assertEquals("drametix.service.keyboard.settingbyintent", started.getAction());
        assertEquals("import", started.getStringExtra("Request"));
        // The keyboard (its stand-in) takes the imported settings, exports them and forgets them on reset.
        Robolectric.buildActivity(SettingsByIntentActivity.class, started).create();
        check(offMain(() -> ctrl.exportSettings("/sdcard/kb/set.conf")), 0, "");
        assertEquals("lang=ja", new String(Files.readAllBytes(sdcard("kb/set.conf").toPath())));
        // Reset waits for the activity's answer, so it runs through offMain.
        check(offMain(ctrl::resetSettings), 0, "");
        check(offMain(() -> ctrl.exportSettings("/sdcard/kb/reset.conf")), 0, "");
        assertEquals("", new String(Files.readAllBytes(sdcard("kb/reset.conf").toPath())));
        // A folder that does not exist is reported as a missing path.
        check(ctrl.importSettings("/sdcard/none"), 1, "EnterpriseKeyboardCtrl, importSetting(), assign file path is not exist.");

        // The shared config file itself, named by its folder, is imported as it stands.
        Files.write(sdcard("drametix/EnterpriseKeyboard/settings.conf").toPath(), "lang=en".getBytes());
        // The folder given is the destination itself. The file must come through unchanged rather
        // than be emptied by copying onto itself.
        check(ctrl.importSettings("/sdcard/drametix/EnterpriseKeyboard/"), 0, "");
        assertEquals("lang=en", new String(Files.readAllBytes(sdcard("drametix/EnterpriseKeyboard/settings.conf").toPath())));
    }

    @Test
    public void moboLinkCtrl() throws Exception {
        MoboLinkCtrl ctrl= new MoboLinkCtrl(app);
        // Each setter writes its value into MoboLink.conf as JSON, read back below.
        check(ctrl.SetServerURL("https://mdm.example.com/enroll"), 0, "MoboLinkCtrl, SetserverURL success");
        check(ctrl.SetAutoRun(true), 0, "MoboLinkCtrl, SetautoRun success");
        JSONObject conf= new JSONObject(new String(Files.readAllBytes(sdcard("MoboLink.conf").toPath())));
        assertEquals("https://mdm.example.com/enroll", conf.getString("serverURL"));
        assertTrue(conf.getBoolean("autoRun"));
        // A URL with the ftp scheme is rejected as invalid parameters.
        check(ctrl.SetServerURL("ftp://mdm.example.com"), 1, "invalid parameters");
    }

    @Test
    public void stageGoCtrl() throws Exception {
        // A reply that comes after its call gave up (here while another call holds the receiver)
        // does not stand for the next call, which StageGo does not answer.
        StageGoCtrl unanswered= new StageGoCtrl(app);
        // The handler is a private field, reached by reflection to hold its ticket from outside a
        // call.
        Field handler= StageGoCtrl.class.getDeclaredField("mBroadcastHandler");
        handler.setAccessible(true);
        BroadcastHandler receiver= (BroadcastHandler) handler.get(unanswered);
        // While this ticket is held, no setReportPath call owns the handler, so the broadcast sent
        // next arrives unclaimed.
        long held= receiver.getTicket();
        app.sendBroadcast(new Intent("ActionStageGoResult").putExtra("SetReportPath", "Success"));
        shadowOf(Looper.getMainLooper()).idle();
        // No receiver answers here, so the earlier Success must not count for this call, and it
        // fails.
        check(offMain(() -> unanswered.setReportPath("/sdcard/late")), 1, "StageGoCtrl, setReportPath fail");
        // Releases the ticket so the handler is free again.
        receiver.releaseTicket(held);

        StageGoStandIn stageGo= new StageGoStandIn();
        // Registered as exported so the control's package-limited broadcast reaches it.
        app.registerReceiver(stageGo, new IntentFilter(StageGoStandIn.ACTION), Context.RECEIVER_EXPORTED);
        StageGoCtrl ctrl= new StageGoCtrl(app);
        check(offMain(() -> ctrl.setReportPath("/sdcard/reports")), 0, "StageGoCtrl, setReportPath success");
        Intent sent= lastBroadcast(StageGoStandIn.ACTION);
        assertEquals("com.drametix.stagego2", sent.getPackage());
        // The request names the calling app's package.
        assertEquals(app.getPackageName(), sent.getStringExtra("PackageName"));
        assertEquals("/sdcard/reports", sent.getStringExtra("SetReportPath"));
        // StageGoStandIn stores the path under the same key it was sent with.
        assertEquals("/sdcard/reports", stageGo.settings.get("SetReportPath"));
        // An empty path is answered with the same failure message as an unanswered call.
        check(offMain(() -> ctrl.setReportPath("")), 1, "StageGoCtrl, setReportPath fail");
    }

    @Test
    public void appCtrl() throws Exception {
        install("com.example.one", 3, 0);
        install("com.example.system", 1, ApplicationInfo.FLAG_SYSTEM);
        AppCtrl ctrl= new AppCtrl(app);
        // The installed-package list leaves out apps flagged FLAG_SYSTEM, while GetAllPkgNameList
        // includes them.
        List<String> installed= ctrl.GetInstallPkgNameList();
        assertTrue(installed.toString(), installed.contains("com.example.one"));
        assertFalse(installed.contains("com.example.system"));
        assertTrue(ctrl.GetAllPkgNameList().contains("com.example.system"));
        // The version code comes back as the string "3".
        assertEquals("3", ctrl.getAppInfoByPkgName("com.example.one").get("AppVersionCode"));
        // A path with no file returns 1.
        assertEquals(1, ctrl.InstallApp(sdcard("none.apk").getPath(), "com.example.none"));
        // An apk whose path holds a '$' is read from that very path.
        File apk= sdcard("app$1.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent done= PendingIntent.getBroadcast(app, 0, new Intent("installed"), PendingIntent.FLAG_IMMUTABLE);
        // Given a status PendingIntent, the install of this apk returns 0.
        assertEquals(0, ctrl.InstallApp(apk.getPath(), "com.example.app", done));

        // A shell that cannot start or times out gives no output: starting a package that has no
        // activity then fails.
        AppCtrl noShell= new AppCtrl(app) {
            @Override
            public String runSysCmd(String cmd) {
                // Gives null for every shell command, as a shell that cannot start or times out
                // would.
                return null;
            }
        };
        // Both start methods return 1 when the shell gives no output and the package has no
        // activity.
        assertEquals(1, noShell.ActivateApp("com.example.one"));
        assertEquals(1, noShell.ActivateAppWithClassName("com.example.one", "com.example.one.Main"));
    }
}
