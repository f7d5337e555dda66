/*
 * Tests AppBarcodeManager together with the scan service and the key mapping service under
 * Robolectric. setUp nulls the statics of KeymappingCtrl and AppBarcodeManager and creates the
 * scanner object. inFront binds the key service through a wrapper that records each mapping,
 * initialises the process lifecycle, and opens KenpinYoteiListClass over one NYKYTI row. Screen
 * tests press scan keys and check the started activity, the beep, alerts and the scan count.
 * Lower-level tests call init, startScanService, addListener and enableTriggerKey directly and
 * collect every delivered list in reads.
 */
package com.dorsavio.stormhtsystem.common

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.activity.KenpinYoteiGaiyoClass
import com.dorsavio.stormhtsystem.activity.KenpinYoteiListClass
import com.dorsavio.stormhtsystem.app
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.sql
import com.dorsavio.stormhtsystem.waitFor
import com.drametix.api.keymap.KeymappingCtrl
import com.drametix.dmservice.IKeymapCtrlAidl
import com.drametix.dmservice.KeymapService
import com.drametix.scanservice.ScanServiceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /**
     * The EAN13 code inserted as the NYKYTI REGNO; reading it opens that schedule's summary.
     */
    private val regno = "4901234567894"
    private lateinit var scanner: ScanServiceStandIn
    private lateinit var keys: KeymapService
    /** Key name -> key code, as last set through the key service. */
    private val mapped = ConcurrentHashMap<String, String>()
    /**
     * Kept so toBackground can pause and stop the screen; it stays null when a test never calls
     * inFront.
     */
    private var controller: ActivityController<KenpinYoteiListClass>? = null
    /**
     * Each onReadData delivery becomes one element. Being a CopyOnWriteArrayList, it can take
     * appends from the callback while a wait reads its size.
     */
    private val reads = CopyOnWriteArrayList<List<AppBarcodeData>>()
    private val listener = object : AppBarcodeEventListener {
        override fun onDecodeStart() {}
        override fun onDecodeTimeout() {}
        // toList copies the delivered list, so later changes to the caller's list do not alter
        // what was recorded.
        override fun onReadData(barcodeData: List<AppBarcodeData>) { reads += barcodeData.toList() }
    }

    /** The singletons keep their context and connection in statics, which outlive a test. */
    @Before
    fun setUp() {
        for (c in listOf(KeymappingCtrl::class.java, AppBarcodeManager::class.java)) {
            for (f in c.declaredFields) {
                // Only static, non-final, non-primitive fields are cleared, because set(null,
                // null) throws on a final static or a primitive field.
                if (Modifier.isStatic(f.modifiers) && !Modifier.isFinal(f.modifiers) && !f.type.isPrimitive) {
                    f.isAccessible = true
                    f.set(null, null)
                }
            }
        }
        scanner = ScanServiceStandIn(app)
    }

    /** ProcessLifecycleOwner counts started activities in a static: every test ends in the background. */
    @After
    fun toBackground() {
        // Pausing and stopping the only started activity is what moves the process lifecycle to
        // the background. Tests that never opened a screen skip it through the null.
        controller?.pause()?.stop()
        controller = null
        later()
    }

    /**
     * Counts receivers registered for the scan data action: 1 in front and 0 behind.
     */
    private fun scanners() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("drametix.scanservice.data") }

    /** The schedule list (mode 21, one row) brings the app to the front: Scan2Key off, scan keys mapped. */
    private fun inFront(): KenpinYoteiListClass {
        keys = Robolectric.setupService(KeymapService::class.java)
        // The wrapper forwards each addKeyMappings to the service's own binder, then records the
        // key name and code in mapped.
        val bind = Intent("com.drametix.dmservice.action.keymap").setPackage("com.drametix.dmservice")
        val service = IKeymapCtrlAidl.Stub.asInterface(keys.onBind(bind))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName("com.drametix.dmservice",
            KeymapService::class.java.name), object : IKeymapCtrlAidl.Stub() {
            override fun addKeyMappings(keyName: String, keyCode: String, exclusive: Boolean, downAction: String?,
                downExtras: Bundle?, upAction: String?, upExtras: Bundle?): Bundle =
                service.addKeyMappings(keyName, keyCode, exclusive, downAction, downExtras, upAction, upExtras)
                    .also { mapped[keyName] = keyCode }
        })
        // Without this provider, ProcessLifecycleOwner is not initialised, and the app never sees
        // itself come to the front or go behind.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
        // GYMNO 21 and OWNCD 01 match the inserted NYKYTI row, so the list shows exactly one
        // schedule.
        StormHTApplication.getInstance().appExtVar.GYMNO = "21"
        StormHTApplication.getInstance().appEnvOWNCD[0] = "01"
        sql("INSERT INTO NYKYTI(GYMNO,OWNCD1,OWNCD2,REGNO,YTIDATE,AITSKCD,AITSKNM,CFMFLG) VALUES('21','01','','$regno','20240401','S1','出庫元１','0')")
        controller = Robolectric.buildActivity(KenpinYoteiListClass::class.java).setup()
        val screen = controller!!.get()
        waitFor("schedule list") { screen.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount == 1 }
        waitFor("Scan2Key off") { scanner.started && !scanner.scan2key }
        // In front, both scan keys map to code 0. The comparison is against the whole map, so an
        // extra or stale entry fails the wait.
        waitFor("scan keys mapped") { mapped == mapOf("SCAN_LEFT" to "0", "SCAN_RIGHT" to "0") }
        return screen
    }

    /**
     * Looks up the AlertDialogFragmentEx by the screen's own tag; returns null when no such
     * fragment is shown.
     */
    private fun alert(screen: KenpinYoteiListClass) =
        (screen.supportFragmentManager.findFragmentByTag(screen.alertDailogTag) as AlertDialogFragmentEx?)?.dialog as AlertDialog?

    @Test
    fun scanKeysAreMappedInFrontAndGoBackTo388And389Behind() {
        inFront()
        assertEquals(1, scanners())
        keys.pressKey("SCAN_LEFT")
        // With the key mapped to 0, a press records no key event.
        assertTrue(keys.keyEvents.isEmpty())

        toBackground()
        assertEquals(0, scanners())
        // Behind, the keys map back to 388 and 389. Each press then records two events of its
        // code, giving 388, 388, 389, 389.
        waitFor("keys back") { mapped == mapOf("SCAN_LEFT" to "388", "SCAN_RIGHT" to "389") }
        keys.pressKey("SCAN_LEFT")
        keys.pressKey("SCAN_RIGHT")
        assertEquals(listOf(388, 388, 389, 389), keys.keyEvents.map { it.keyCode })
    }

    @Test
    fun aReadOpensItsScheduleOrReportsNoneFound() {
        val screen = inFront()
        // With FGBUZZ on, the read plays a buffer through AudioTrack, which the listener below
        // collects.
        StormHTApplication.getInstance().appEnv.FGBUZZ = true
        val tones = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> tones += data }

        scanner.present(regno, BarcodeType.EAN13.id)
        keys.pressKey("SCAN_LEFT")
        waitFor("summary") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(KenpinYoteiGaiyoClass::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(regno, StormHTApplication.getInstance().appExtVar.REGNO)
        // The read beeped: 70 ms of 16-bit tone, then as long a pause.
        assertEquals(44100 * 70 / 1000 * 4, tones.single().size)
        // At least one nonzero byte shows the buffer holds a tone and not only silence.
        assertTrue(tones.single().any { it != 0.toByte() })

        // The new code has no NYKYTI row, so the right key's read ends in the ErrorKenpinNoNone
        // alert and starts no activity.
        scanner.takeAway()
        scanner.present("1111111111111", BarcodeType.EAN13.id)
        later()
        keys.pressKey("SCAN_RIGHT")
        waitFor("error") { alert(screen) != null }
        assertEquals(screen.getString(R.string.ErrorKenpinNoNone), shadowOf(alert(screen)).message.toString())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aDialogDisablesTheTrigger() {
        val screen = inFront()
        scanner.present(regno, BarcodeType.EAN13.id)
        later()
        screen.findViewById<android.view.View>(R.id.funcPanel4).performClick() // 選択, nothing selected
        later()
        // While this alert is up, the left key starts no scan, so scans stays 0. After its
        // negative button, the same key reads regno and opens the summary.
        assertEquals("入荷予定を選択して下さい。", shadowOf(alert(screen)).message.toString())
        keys.pressKey("SCAN_LEFT")
        later()
        assertEquals(0, scanner.scans)

        alert(screen)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later()
        keys.pressKey("SCAN_LEFT")
        waitFor("summary") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(1, scanner.scans)
    }

    @Test
    fun noReadEndsTheScanAsATimeout() {
        val screen = inFront()
        // No code is presented, so the press ends without data.
        keys.pressKey("SCAN_LEFT")
        later()
        assertEquals(1, scanner.scans)
        // The press leaves no alert, and the next key press still starts a second scan.
        assertNull(screen.supportFragmentManager.findFragmentByTag("A")) // the progress dialog
        assertNull(alert(screen))
        keys.pressKey("SCAN_RIGHT")
        later()
        assertEquals(2, scanner.scans)
    }

    private fun scannerReady() {
        // Order here is init, start the service, wait for started with scan2key off, then add the
        // listener and enable the trigger key.
        AppBarcodeManager.init(app)
        AppBarcodeManager.startScanService()
        waitFor("Scan2Key off") { scanner.started && !scanner.scan2key }
        AppBarcodeManager.addListener(listener)
        AppBarcodeManager.enableTriggerKey()
    }

    /** Reads in both orders of .data and .datatype; each delivery is one list. */
    private fun readTwice(): List<List<AppBarcodeData>> {
        // The pass with typeFirst false must bring one delivery and the pass with true a second.
        // So one trigger gives exactly one list, whichever broadcast comes first.
        for (typeFirst in listOf(false, true)) {
            scanner.typeFirst = typeFirst
            AppBarcodeManager.startScan()
            waitFor("read") { reads.size == (if (typeFirst) 2 else 1) }
        }
        return reads
    }

    @Test
    fun singleReadPairsDataAndTypeInEitherOrder() {
        scannerReady()
        // In the KenpinYoteiList configuration only the EAN13 code is delivered, although a CODE39
        // code is presented too.
        AppBarcodeManager.configureKenpinYoteiList()
        scanner.present(regno, BarcodeType.EAN13.id)
        scanner.present("A123", BarcodeType.CODE39.id)
        val one = listOf(AppBarcodeData(regno, BarcodeType.EAN13.id))
        assertEquals(listOf(one, one), readTwice())
    }

    @Test
    fun twoCodeModeDeliversBothCodesOfOneRead() {
        // Two tiers with upper id A and lower id B: one read delivers the A code then the B code,
        // each with its own type.
        StormHTApplication.getInstance().appEnv.DANSUU = 2
        StormHTApplication.getInstance().appEnvBCDID[0] = "A"
        StormHTApplication.getInstance().appEnvBCDID[1] = "B"
        scannerReady()
        AppBarcodeManager.configureShohinRegist()
        scanner.present("A123", BarcodeType.CODE39.id)
        scanner.present("B456", BarcodeType.NW7.id)
        val two = listOf(AppBarcodeData("A123", BarcodeType.CODE39.id), AppBarcodeData("B456", BarcodeType.NW7.id))
        assertEquals(listOf(two, two), readTwice())

        // A pair cut short by the device's timeout is not mixed into the next read.
        scanner.takeAway()
        // A111 alone leaves the pair unfinished when the No Read broadcast arrives, so reads[2]
        // must hold only A123 and B456.
        scanner.present("A111", BarcodeType.CODE39.id)
        AppBarcodeManager.startScan()
        later()
        app.sendBroadcast(Intent("drametix.scanservice.data").putExtra("text", "No Read"))
        later()
        scanner.takeAway()
        scanner.present("A123", BarcodeType.CODE39.id)
        scanner.present("B456", BarcodeType.NW7.id)
        AppBarcodeManager.startScan()
        waitFor("read") { reads.size == 3 }
        assertEquals(two, reads[2])
    }

    @Test
    fun aListenerThatFailsLeavesTheTriggerWorking() {
        scannerReady()
        AppBarcodeManager.configureKenpinYoteiList()
        // The other callbacks delegate to listener. This one records and then throws, so the
        // second startScan shows reads continue after a listener threw.
        AppBarcodeManager.addListener(object : AppBarcodeEventListener by listener {
            override fun onReadData(barcodeData: List<AppBarcodeData>) {
                listener.onReadData(barcodeData)
                throw IllegalStateException("the screen failed")
            }
        })
        scanner.present(regno, BarcodeType.EAN13.id)
        AppBarcodeManager.startScan()
        waitFor("first read") { reads.size == 1 }
        AppBarcodeManager.startScan()
        waitFor("second read") { reads.size == 2 }
    }
}
