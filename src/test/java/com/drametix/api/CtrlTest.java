/*
 * Drives each control class against services that Robolectric hands out for its bind intent. Every
 * test first calls with nothing registered and checks the error bundle. It then registers a
 * service with serve, performs a set and a read through offMain, and finally passes invalid input.
 * resetStatics runs before each test, and again mid-test where a fresh binding is needed, because
 * the controls hold their connection in static fields. offMain keeps the main looper turning so
 * the connections arrive while the worker thread waits, and check compares the errorCode and, when
 * given, errorMsg entries of the returned Bundle.
 */
package com.drametix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.drametix.api.audio.AudioCtrl;
import com.drametix.api.battery.BatteryCtrl;
import com.drametix.api.dmi.DmiCtrl;
import com.drametix.api.general.GeneralCtrl;
import com.drametix.api.general.ServiceCtrl;
import com.drametix.api.keypad.KeypadCtrl;
import com.drametix.api.location.LocationCtrl;
import com.drametix.api.scanner.ScannerCtrl;
import com.drametix.api.security.SecurityCtrl;
import com.drametix.api.uapps.LoggerCtrl;
import com.drametix.dmiservice.DmiService;
import com.drametix.dmservice.AudioService;
import com.drametix.dmservice.BatteryService;
import com.drametix.dmservice.DmiCtrlService;
import com.drametix.dmservice.GeneralService;
import com.drametix.dmservice.IDmiCtrlAidl;
import com.drametix.dmservice.KeypadService;
import com.drametix.dmservice.LocationService;
import com.drametix.dmservice.ScannerService;
import com.drametix.dmservice.SecurityService;
import com.drametix.logger.LoggerAPIAIDLService;
import com.drametix.scanservice.ScanServiceStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each Ctrl as a caller runs it: off the main thread, on the stand-in service bound for its
 * intent. Per class: the "no service" error, a set and a read, and a bad input.
 */
@RunWith(RobolectricTestRunner.class)
public class CtrlTest {
    /**
     * Package of the controls' services: dm builds actions under it, and serve falls back to it
     * when an intent carries no package.
     */
    private static final String DM= "com.drametix.dmservice";
    private final Application app= RuntimeEnvironment.getApplication();

    /** The Ctrls keep their connection in statics, which outlive a test. */
    @Before
    public void resetStatics() throws Exception {
        // Any control class left out of this list keeps a binding from an earlier test, and its
        // "no service" case would then no longer fail.
        for (Class<?> c : new Class<?>[] {AudioCtrl.class, BatteryCtrl.class, DmiCtrl.class, GeneralCtrl.class, ServiceCtrl.class,
                KeypadCtrl.class, LocationCtrl.class, ScannerCtrl.class, SecurityCtrl.class, LoggerCtrl.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Final statics are skipped because reflection cannot reset them, so constants
                // keep their values.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    // Reference fields become null and int fields become -1. Static fields of
                    // other primitive types are left as they are.
                    if (!f.getType().isPrimitive()) f.set(null, null);
                    else if (f.getType() == int.class) f.setInt(null, -1);
                }
            }
        }
    }

    /** Runs call on a worker thread while the main looper delivers the connections. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task= new FutureTask<>(call);
        new Thread(task).start();
        // The worker waits on connections delivered through the main looper, so this thread must
        // keep idling it or the call never finishes. The 2 ms sleep keeps the loop from spinning.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // get rethrows any exception from call inside an ExecutionException, so a crash in a
        // control fails the test.
        return task.get();
    }

    /**
     * Starts the service and tells Robolectric to return its onBind binder to any bindService for
     * an intent equal to intent. The service is returned so tests can read its fields.
     */
    private <S extends Service> S serve(Class<S> cls, Intent intent) {
        S service= Robolectric.setupService(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(intent.getPackage() != null ? intent.getPackage() : DM, cls.getName()), service.onBind(intent));
        return service;
    }

    private static Intent dm(String action) {
        // For example, dm("audio") gives the action com.drametix.dmservice.action.audio, limited
        // to the package com.drametix.dmservice.
        return new Intent(DM + ".action." + action).setPackage(DM);
    }

    private static void check(Bundle b, int code, String msg) {
        // The bundle's text is used as the failure message, so a wrong code shows every returned
        // entry. A missing errorCode reads as 0.
        assertEquals(b.toString(), code, b.getInt("errorCode"));
        // A null msg skips the message check for calls whose success text is not pinned.
        if (msg != null) assertEquals(msg, b.getString("errorMsg"));
    }

    private static File dir(String name) {
        // Tests pass /sdcard/name paths to the controls and read or write dir(name), so both must
        // refer to the same folder under external storage.
        File dir= new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void audioCtrl() throws Exception {
        AudioCtrl ctrl= new AudioCtrl(app);
        check(offMain(() -> ctrl.setVolume(AudioManager.STREAM_MUSIC, 50)), 1, "AudioCtrlAidl is null.");
        serve(AudioService.class, dm("audio"));
        check(offMain(() -> ctrl.setVolume(AudioManager.STREAM_MUSIC, 50)), 0, null);
        AudioManager am= app.getSystemService(AudioManager.class);
        // The expected level is the stream maximum divided by 2 with integer division, so with a
        // maximum of 15 it is 7.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Called without offMain because the range check answers without waiting on a connection.
        // Type 5 lies outside the listed 2, 3, 4.
        check(ctrl.setVolume(5, 50), 1, "AudioCtrl, setVolume failed: type is out of range (2, 3, 4).");
    }

    @Test
    public void batteryCtrl() throws Exception {
        check(offMain(() -> new BatteryCtrl(app).getBatteryLevel()), 1, "BatteryCtrl is null.");
        serve(BatteryService.class, dm("battery"));
        // Fixes the capacity the service reads, so the level returned can be matched exactly.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        Bundle level= offMain(() -> new BatteryCtrl(app).getBatteryLevel());
        check(level, 0, null);
        assertEquals(42, level.getInt("BatteryLevel"));
        // Its getters take no input: the one check is in execAidl.
        Method exec= BatteryCtrl.class.getDeclaredMethod("execAidl", String.class);
        exec.setAccessible(true);
        // Reaches the private execAidl by reflection: an empty command is rejected with code 1.
        check((Bundle) exec.invoke(new BatteryCtrl(app), ""), 1, "BatteryCtrl, execAidl failed: command cannot be empty.");
    }

    @Test
    public void dmiCtrl() throws Exception {
        check(offMain(() -> new DmiCtrl(app).DCMO_Get("GPS")), 1, "DmiCtrlAidl = null");
        // Clears the connection state left by the failed attempt, so the next DmiCtrl binds
        // afresh.
        resetStatics();
        PackageInfo dmservice= new PackageInfo();
        dmservice.packageName= DM;
        // Unlike the other cases, the DmiCtrl case registers the service package with the package
        // manager before binding.
        shadowOf(app.getPackageManager()).installPackage(dmservice);
        serve(DmiCtrlService.class, dm("dmi"));
        DmiCtrl ctrl= new DmiCtrl(app);
        // Here the success messages are pinned as well as the codes.
        check(offMain(() -> ctrl.DCMO_Set("GPS", DmiCtrl.ENABLE)), 0, "DmiCtrl, DCMO_Set success");
        Bundle gps= offMain(() -> ctrl.DCMO_Get("GPS"));
        check(gps, 0, "DmiCtrl, DCMO_Get success");
        assertEquals(DmiCtrl.ENABLE, gps.getInt("Status"));
        // 5 lies outside the allowed 0 or 1, so the call fails without a connection round trip.
        check(ctrl.DCMO_Set("GPS", 5), 1, "DmiCtrl, DCMO_Set failed, parameter enable is out of range (0 or 1).");

        // A service that refuses doze mode: the refusal is reported as a failure.
        resetStatics();
        Bundle refused= new Bundle();
        refused.putBoolean("Result", false);
        // Binds an inline IDmiCtrlAidl stub in place of DmiCtrlService. All three of its methods
        // return Result=false.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(dm("dmi"), new ComponentName(DM, "Refusing"), new IDmiCtrlAidl.Stub() {
            @Override public Bundle GetModuleStatus(String module) { return refused; }
            @Override public Bundle EnableModule(String module) { return refused; }
            @Override public Bundle DisableModule(String module) { return refused; }
        });
        DmiCtrl refusing= new DmiCtrl(app);
        // A Result of false from the service becomes code 1 with "DCMO_Set fail".
        check(offMain(() -> refusing.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.ENABLE)), 1, "DmiCtrl, DCMO_Set fail");
    }

    @Test
    public void generalCtrl() throws Exception {
        GeneralCtrl ctrl= new GeneralCtrl(app);
        check(offMain(ctrl::getDeviceBuildNumber), 1, "GeneralCtrlAidl is null.");
        GeneralService service= serve(GeneralService.class, dm("general"));
        check(offMain(() -> ctrl.setLanguage("ja-JP")), 0, null);
        // The service records the language it was given, so the value must arrive unchanged.
        assertEquals("ja-JP", service.language);
        Bundle build= offMain(ctrl::getDeviceBuildNumber);
        check(build, 0, null);
        // The build number is read back as Build.DISPLAY of the test environment.
        assertEquals(Build.DISPLAY, build.getString("BuildNumber"));
        check(ctrl.setLanguage(""), 1, "GeneralCtrl, setLanguage failed: language cannot be empty.");
    }

    @Test
    public void serviceCtrl() throws Exception {
        ServiceCtrl ctrl= new ServiceCtrl(app);
        String action= DM + ".action.keypadctrl";
        // ExecuteMethod returns a Map rather than a Bundle, so check cannot be used. Before serve,
        // the failure carries "Service is not connected".
        Map<?, ?> result= (Map<?, ?>) offMain(() -> ctrl.ExecuteMethod(DM, action, null, "getSound", List.of()));
        assertEquals("Service is not connected", result.get("errorMsg"));
        serve(KeypadService.class, dm("keypadctrl"));
        // Arguments travel as strings: "true" is accepted here, and a later getSound reads
        // enable=1.
        result= (Map<?, ?>) offMain(() -> ctrl.ExecuteMethod(DM, action, null, "setSound", List.<Object>of("true")));
        assertEquals(0, result.get("errorCode"));
        result= (Map<?, ?>) offMain(() -> ctrl.ExecuteMethod(DM, action, null, "getSound", List.of()));
        // retInvoke holds the Bundle returned by the invoked method.
        assertEquals(1, ((Bundle) result.get("retInvoke")).getInt("enable"));
        result= (Map<?, ?>) offMain(() -> ctrl.ExecuteMethod(DM, action, null, "setSound", List.<Object>of("maybe")));
        // A string other than true or false is rejected with code 1.
        assertEquals(1, result.get("errorCode"));
        assertEquals("boolean value is not true or false", result.get("errorMsg"));
    }

    @Test
    public void keypadCtrl() throws Exception {
        KeypadCtrl ctrl= new KeypadCtrl(app);
        check(offMain(ctrl::getBacklight), 1, "KeypadCtrlAidl is null.");
        serve(KeypadService.class, dm("keypadctrl"));
        check(offMain(() -> ctrl.setBacklight(true)), 0, null);
        // setBacklight(true) is read back as enable=1.
        assertEquals(1, offMain(ctrl::getBacklight).getInt("enable"));
        // Vibration was never set, so it reads 0.
        assertEquals(0, offMain(ctrl::getVibration).getInt("enable"));
        // Run through offMain because this message comes from the call to the connected service,
        // not from a check made beforehand.
        check(offMain(() -> ctrl.setMode(-1)), 1, "KeypadCtrlAidl.setMode exception: mode -1 is out of range");
    }

    @Test
    public void locationCtrl() throws Exception {
        LocationCtrl ctrl= new LocationCtrl(app);
        check(offMain(ctrl::getGpsOpenStatus), 1, "LocationCtrlAidl is null.");
        serve(LocationService.class, dm("location"));
        check(offMain(() -> ctrl.setLocationMode(1)), 0, null);
        Bundle status= offMain(ctrl::getGpsOpenStatus);
        check(status, 0, null);
        assertEquals(1, status.getInt("enable"));
        // After setLocationMode(1), the read reports enable=1 and mode=3. The mode read back is
        // not the value passed in.
        assertEquals(3, status.getInt("mode"));
        // 4 lies outside the accepted 0-3.
        check(ctrl.setLocationMode(4), 1, "LocationCtrl, setLocationMode failed: mode is out of range (0-3).");
    }

    @Test
    public void scannerCtrl() throws Exception {
        ScannerCtrl ctrl= new ScannerCtrl(app);
        // Before serve, the path does not matter: the missing connection is reported first.
        check(offMain(() -> ctrl.importSettings("/sdcard/in")), 1, "ScannerCtrlAidl is null.");
        serve(ScannerService.class, dm("scanner"));
        // Import expects the settings file to be inside the given folder.
        Files.write(new File(dir("in"), ScannerService.SETTINGS_FILE).toPath(), "beep=on".getBytes());
        // The export target folder is created beforehand.
        dir("out");
        check(offMain(() -> ctrl.importSettings("/sdcard/in")), 0, null);
        check(offMain(() -> ctrl.exportSettings("/sdcard/out")), 0, null);
        assertEquals("beep=on", new String(Files.readAllBytes(new File(dir("out"), ScannerService.SETTINGS_FILE).toPath())));
        check(ctrl.importSettings(""), 1, "ScannerCtrl, importSettings failed: folderPath cannot be empty.");

        // USS profiles: the scan service's profile management launcher.
        ComponentName profiles= new ComponentName("com.drametix.scanservice", "com.drametix.scanservice.ProfileManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(profiles);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(profiles,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // While the scan service does not answer, a profile left by an earlier export is not taken
        // for a new one, and the binding is let go once idle.
        Files.write(new File(dir("USSExport/Profile"), "default_uss_profile.profile").toPath(), "stale".getBytes());
        // A leftover profile is placed in the default export folder. While the scan service gives
        // no answer, export still fails with "no data".
        check(offMain(() -> ctrl.exportUSSProfile("/sdcard/uss/stale")), 1, "USS profile Export function fail, USS profile default folder no data.");
        // Moves the main looper 31 seconds ahead. The one unbound connection that follows shows
        // the control released the binding it made for the failed export.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The scan service (its stand-in) answers.
        new ScanServiceStandIn(app);
        Files.write(new File(dir("uss"), "default_uss_profile.profile").toPath(), "beep=off".getBytes());
        // Profile calls report an empty message on success rather than none, so "" is checked.
        check(offMain(() -> ctrl.importUSSProfile("/sdcard/uss/default_uss_profile.profile")), 0, "");
        check(offMain(() -> ctrl.exportUSSProfile("/sdcard/uss/set")), 0, "");
        assertEquals("beep=off", new String(Files.readAllBytes(new File(dir("uss/set"), "default_uss_profile.profile").toPath())));
        check(offMain(ctrl::resetUSSProfile), 0, "");
        check(offMain(() -> ctrl.exportUSSProfile("/sdcard/uss/reset")), 0, "");
        // After reset, the exported profile exists but is empty.
        assertEquals("", new String(Files.readAllBytes(new File(dir("uss/reset"), "default_uss_profile.profile").toPath())));
    }

    @Test
    public void securityCtrl() throws Exception {
        SecurityCtrl ctrl= new SecurityCtrl(app);
        check(offMain(() -> ctrl.setAdbDebugging(true)), 1, "SecurityCtrlAidl is null.");
        serve(SecurityService.class, dm("security"));
        // SecurityCtrl also needs a binding in the dmiservice package, so a DmiService is served
        // for that package's bind action.
        serve(DmiService.class, new Intent("com.drametix.dmiservice.action.bind").setPackage("com.drametix.dmiservice"));
        check(offMain(() -> ctrl.setAdbDebugging(true)), 0, null);
        // Enabling ADB debugging is visible as Settings.Global ADB_ENABLED = 1.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED));
        // Sets a PIN of 1234 from type None with an empty old password.
        check(offMain(() -> ctrl.LockscreenSetType("PIN", "1234", "None", "")), 0, null);
        assertEquals("PIN", offMain(ctrl::LockscreenGetType).getString("Type"));
        // "Face" is rejected as an unsupported new type before any service call.
        check(ctrl.LockscreenSetType("Face", "", "PIN", "1234"), 1, "SecurityCtrl LockscreenSetType newType is not supported.");
    }

    @Test
    public void loggerCtrl() throws Exception {
        // getInstance returns one shared LoggerCtrl rather than a new object.
        LoggerCtrl ctrl= LoggerCtrl.getInstance(app);
        // Its failure message speaks of binding, not of a null interface as the other controls do.
        check(offMain(ctrl::startLogging), 1, "LoggerCtrl, StartLogging failed: cannot bind LoggerAPIAIDLService");
        // The logger is bound through an explicit component, not through an action.
        LoggerAPIAIDLService service= serve(LoggerAPIAIDLService.class,
                new Intent().setComponent(new ComponentName("com.drametix.logger", "com.drametix.logger.LoggerAPIAIDLService")));
        check(offMain(ctrl::startLogging), 0, null);
        // The service flag shows that startLogging reached it.
        assertTrue(service.logging);
        Files.write(new File(dir("log"), "mine.txt").toPath(), "level=debug".getBytes());
        check(offMain(() -> ctrl.importSettings("/sdcard/log/mine.txt")), 0, null);
        check(offMain(() -> ctrl.exportSettings("/sdcard/log/copy.txt")), 0, null);
        assertEquals("level=debug", new String(Files.readAllBytes(new File(dir("log"), "copy.txt").toPath())));
        // Empty paths are rejected directly with code 1.
        check(ctrl.importSettings(""), 1, "LoggerCtrl, ImportSettings failed: filePath cannot be empty.");
    }
}
