package com.dorsavio.stormhtsystem

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import com.drametix.api.audio.AudioCtrl
import com.drametix.api.battery.BatteryCtrl
import com.drametix.api.dmi.DmiCtrl
import com.drametix.api.general.GeneralCtrl
import com.drametix.api.general.ServiceCtrl
import com.drametix.api.keypad.KeypadCtrl
import com.drametix.api.location.LocationCtrl
import com.drametix.api.scanner.ScannerCtrl
import com.drametix.api.security.SecurityCtrl
import com.drametix.api.uapps.ElauncherCtrl
import com.drametix.api.uapps.EnterpriseKeyboardCtrl
import com.drametix.api.uapps.LoggerCtrl
import com.drametix.api.uapps.MoboLinkCtrl
import com.drametix.api.uapps.StageGoCtrl
import com.drametix.dmiservice.DmiService
import com.drametix.dmservice.AudioService
import com.drametix.dmservice.BatteryService
import com.drametix.dmservice.DmiCtrlService
import com.drametix.dmservice.GeneralService
import com.drametix.dmservice.KeypadService
import com.drametix.dmservice.LocationService
import com.drametix.dmservice.ScannerService
import com.drametix.dmservice.SecurityService
import com.drametix.lib.appctrl.AppCtrl
import com.drametix.logger.LoggerAPIAIDLService
import com.drametix.scanservice.ScanServiceStandIn
import com.drametix.stagego2.StageGoStandIn
import com.ute.eu.ELauncher.ELauncherStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.FutureTask

/**
 * An example of the vendor SDK (not a test): Robolectric is the device. Android's part installs the
 * device's apps and binds its services, the stand-ins in stubs/; then, as a caller, it calls each of
 * the SDK's Ctrl classes with its own values and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /**
     * The one application context used for every install, binding, receiver and Ctrl below, so
     * each Ctrl sees what device() set up.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's external storage directory; the input files are written under it and the
     * exported files are read from it.
     */
    private val sdcard = Environment.getExternalStorageDirectory()

    /** Android's part: the device's packages, its bound services and its apps' receivers. */
    private fun device() {
        val pm = shadowOf(app.packageManager)
        // Each package gets a PackageInfo with a matching ApplicationInfo, so lookups by package
        // name see it as installed with this versionCode; only ELauncher carries 20003, the rest
        // 1.
        for ((pkg, version) in listOf("com.drametix.dmservice" to 1, "com.drametix.dmiservice" to 1, "com.drametix.logger" to 1,
                "com.drametix.stagego2" to 1, "com.drametix.enterprisekeyboard" to 1, "com.ute.eu.ELauncher" to 20003)) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                versionCode = version
                applicationInfo = ApplicationInfo().also { it.packageName = pkg }
            })
        }
        // The scan service package gets only this activity entry, so a query for that package's
        // MAIN/LAUNCHER activity resolves to ProfileManagementActivity.
        val profiles = ComponentName("com.drametix.scanservice", "com.drametix.scanservice.ProfileManagementActivity")
        pm.addActivityIfNotPresent(profiles)
        pm.addIntentFilterForActivity(profiles, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val dm = "com.drametix.dmservice"
        // Each dmservice intent is the package-scoped action
        // "com.drametix.dmservice.action.<name>", e.g. "keypadctrl" gives
        // com.drametix.dmservice.action.keypadctrl, the action ServiceCtrl uses below; a caller
        // reaches the service only by binding with this action and package.
        for ((action, cls) in listOf("audio" to AudioService::class.java, "battery" to BatteryService::class.java,
                "dmi" to DmiCtrlService::class.java, "general" to GeneralService::class.java, "keypadctrl" to KeypadService::class.java,
                "location" to LocationService::class.java, "scanner" to ScannerService::class.java, "security" to SecurityService::class.java)) {
            bind(cls, ComponentName(dm, cls.name), Intent("$dm.action.$action").setPackage(dm))
        }
        val dmi = ComponentName("com.drametix.dmiservice", DmiService::class.java.name)
        val bindDmi = "com.drametix.dmiservice.action.bind"
        // DmiService is registered under two intents, one naming only its package and one naming
        // its component, and its onBind returns one binder for both, so either way of binding
        // reaches the same module and lock-screen state.
        bind(DmiService::class.java, dmi, Intent(bindDmi).setPackage(dmi.packageName), Intent(bindDmi).setComponent(dmi))
        val logger = ComponentName("com.drametix.logger", LoggerAPIAIDLService::class.java.name)
        // The logger is reachable only through an intent that names its component.
        bind(LoggerAPIAIDLService::class.java, logger, Intent().setComponent(logger))
        // Sets the capacity that BatteryService.getBatteryLevel reads, so BatteryCtrl below
        // reports BatteryLevel=76.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)

        ScanServiceStandIn(app)
        ELauncherStandIn(app)
        // When the app targets Android 14 or later, a context-registered receiver for a non-system
        // action must pass RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED, or registration throws.
        app.registerReceiver(StageGoStandIn(), IntentFilter(StageGoStandIn.ACTION), Context.RECEIVER_EXPORTED)
    }

    /** One service, bound for each of its intents. */
    private fun bind(cls: Class<out Service>, name: ComponentName, vararg intents: Intent) {
        // setupService creates the service and runs onCreate, so one instance serves all of its
        // intents.
        val service = Robolectric.setupService(cls)
        // Each intent is mapped to the component and to the binder onBind returns for it; a later
        // bindService with a matching intent connects to that binder, and the connection callback
        // is posted to the main looper.
        for (intent in intents) shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent))
    }

    /** One Ctrl's calls, on a thread of their own. */
    private fun ctrl(name: String, calls: () -> Unit) {
        println("== $name")
        offMain(calls)
    }

    /** The caller runs on a thread of its own; the main looper delivers, and the activities asked for start. */
    private fun offMain(caller: () -> Unit) {
        // FutureTask keeps any exception the calls throw, so task.get() below can rethrow it on
        // the test thread wrapped in ExecutionException.
        val task = FutureTask(caller, Unit)
        Thread(task).start()
        // Service connections and broadcasts arrive only when this loop idles the main looper, so
        // a call that blocked waiting for one on the main thread would block the very thread that
        // delivers it.
        do {
            // done is read before idling, so after the calls end the loop makes one more full pass
            // of idling and activity creation, which delivers what their last step posted.
            val done = task.isDone
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                // Drains every activity started so far and creates each with its start intent
                // (onCreate only, not resumed); an intent without a component makes the !! throw.
                val next = shadowOf(app).nextStartedActivity ?: break
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).create()
            }
            // A short sleep keeps the loop from spinning while the worker thread runs.
            Thread.sleep(2)
        } while (!done)
        task.get()
    }

    private fun show(call: String, result: Any?) {
        // A Bundle prints as its keys sorted by name with their values, e.g. errorCode 0 and
        // errorMsg "" give "errorCode=0, errorMsg="; anything else, null included, prints through
        // toString.
        val text = if (result is Bundle) result.keySet().sorted().joinToString(", ") { "$it=${result.get(it)}" } else result.toString()
        println("  $call -> $text")
    }

    /**
     * Prints the file's path and its whole text on one line, with each newline shown as \n; a
     * missing file throws, and because this runs inside offMain the failure reaches run() through
     * task.get().
     */
    private fun showFile(path: String) = println("    ${File(sdcard, path)}: \"${File(sdcard, path).readText().replace("\n", "\\n")}\"")

    @Test
    fun run() {
        // device() must come first, because every Ctrl call below relies on the packages, bindings
        // and receivers it registers.
        device()
        File(sdcard, "out").mkdirs()
        File(sdcard, "in").mkdirs()
        // Input for the EnterpriseKeyboardCtrl import further down.
        File(sdcard, "in/settings.conf").writeText("layout=qwerty\nautoCapitalize=false")
        // Input for the ScannerCtrl import.
        File(sdcard, "in/default_uss_profile.profile").writeText("trigger=level\nbeep=off")
        ctrl("AudioCtrl") {
            show("setVolume(STREAM_MUSIC, 40)", AudioCtrl(app).setVolume(AudioManager.STREAM_MUSIC, 40))
            val am = app.getSystemService(AudioManager::class.java)
            println("    music volume: ${am.getStreamVolume(AudioManager.STREAM_MUSIC)} of ${am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
        }
        ctrl("BatteryCtrl") {
            show("getBatteryLevel()", BatteryCtrl(app).getBatteryLevel())
        }
        ctrl("DmiCtrl") {
            val dmi = DmiCtrl(app)
            show("DCMO_Set(\"GPS\", DISABLE)", dmi.DCMO_Set("GPS", DmiCtrl.DISABLE))
            show("DCMO_Get(\"GPS\")", dmi.DCMO_Get("GPS"))
        }
        ctrl("GeneralCtrl") {
            val general = GeneralCtrl(app)
            show("setLanguage(\"ja-JP\")", general.setLanguage("ja-JP"))
            show("getDeviceBuildNumber()", general.getDeviceBuildNumber())
        }
        ctrl("ServiceCtrl") {
            val keypadAction = "com.drametix.dmservice.action.keypadctrl"
            // ExecuteMethod names a service by package and action and a method by name, with its
            // arguments as strings; both calls use the keypad action bound in device(), so they
            // reach the one KeypadService instance and the get can see the set.
            show("ExecuteMethod(setVibration true)", ServiceCtrl(app).ExecuteMethod("com.drametix.dmservice", keypadAction, null, "setVibration", listOf("true")))
            show("ExecuteMethod(getVibration)", ServiceCtrl(app).ExecuteMethod("com.drametix.dmservice", keypadAction, null, "getVibration", listOf()))
        }
        ctrl("KeypadCtrl") {
            val keypad = KeypadCtrl(app)
            show("setSound(false)", keypad.setSound(false))
            show("getSound()", keypad.getSound())
        }
        ctrl("LocationCtrl") {
            val location = LocationCtrl(app)
            // 0 is Settings.Secure.LOCATION_MODE_OFF.
            show("setLocationMode(0)", location.setLocationMode(0))
            show("getGpsOpenStatus()", location.getGpsOpenStatus())
        }
        ctrl("ScannerCtrl") {
            val scanner = ScannerCtrl(app)
            show("importUSSProfile(\"/sdcard/in/default_uss_profile.profile\")", scanner.importUSSProfile("/sdcard/in/default_uss_profile.profile"))
            // The export is read back below under the imported file's name, so showFile fails if
            // the export wrote no file under that name.
            show("exportUSSProfile(\"/sdcard/out\")", scanner.exportUSSProfile("/sdcard/out"))
            showFile("out/default_uss_profile.profile")
            show("resetUSSProfile()", scanner.resetUSSProfile())
        }
        ctrl("SecurityCtrl") {
            val security = SecurityCtrl(app)
            show("LockscreenSetType(\"PIN\", \"2580\", \"None\", \"\")", security.LockscreenSetType("PIN", "2580", "None", ""))
            show("LockscreenGetType()", security.LockscreenGetType())
        }
        ctrl("LoggerCtrl") {
            show("startLogging()", LoggerCtrl.getInstance(app).startLogging())
            show("stopLogging()", LoggerCtrl.getInstance(app).stopLogging())
        }
        ctrl("ElauncherCtrl") {
            val eLauncher = ElauncherCtrl(app)
            show("setKioskApp(\"com.dorsavio.stormhtsystem/.activity.MainMenu\")", eLauncher.setKioskApp("com.dorsavio.stormhtsystem/.activity.MainMenu"))
            show("setPINCode(\"2580\")", eLauncher.setPINCode("2580"))
            show("exportSettings(\"/sdcard/out\")", eLauncher.exportSettings("/sdcard/out"))
            showFile("out/ELauncherSettings.txt")
            show("resetSettings()", eLauncher.resetSettings())
        }
        ctrl("EnterpriseKeyboardCtrl") {
            show("importSettings(\"/sdcard/in/settings.conf\")", EnterpriseKeyboardCtrl(app).importSettings("/sdcard/in/settings.conf"))
        }
        // The keyboard app has taken the import before the export starts.
        offMain {
            // Runs through offMain rather than ctrl, so no heading prints and its lines appear
            // under EnterpriseKeyboardCtrl's.
            show("exportSettings(\"/sdcard/out\")", EnterpriseKeyboardCtrl(app).exportSettings("/sdcard/out"))
            showFile("out/settings.conf")
        }
        ctrl("MoboLinkCtrl") {
            show("SetServerURL(\"https://mdm.example.com/enroll\")", MoboLinkCtrl(app).SetServerURL("https://mdm.example.com/enroll"))
            // MoboLink.conf is read from the storage root, not from an output folder.
            showFile("MoboLink.conf")
        }
        ctrl("StageGoCtrl") {
            // If this call broadcasts to StageGoStandIn, registered in device(), the receiver runs
            // when offMain idles the main looper.
            show("setReportPath(\"/sdcard/reports\")", StageGoCtrl(app).setReportPath("/sdcard/reports"))
        }
        ctrl("AppCtrl") {
            val apps = AppCtrl(app)
            // The list comes from the packages installed in device(), and ELauncher's info carries
            // the versionCode 20003 set there.
            show("GetInstallPkgNameList()", apps.GetInstallPkgNameList())
            show("getAppInfoByPkgName(\"com.ute.eu.ELauncher\")", apps.getAppInfoByPkgName("com.ute.eu.ELauncher"))
        }
    }
}
