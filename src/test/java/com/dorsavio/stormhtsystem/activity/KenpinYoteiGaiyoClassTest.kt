/*
 * Runs the inspection flow, from menu to schedule list to summary to product entry, for the three
 * inspected businesses on four seeded schedules and their lines. Helpers open the list from a menu
 * button, pick a row and press select, and read each summary line as name, planned and checked
 * quantity. The tests scan or type barcodes on the entry screen, save a quantity, and check both
 * the summary's checked quantity and the rows returned by sent(). They cover completion with the
 * planned quantity only, a barcode with no product, and quantities above the plan adding up.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.AlertDialogFragmentEx
import com.dorsavio.stormhtsystem.common.BarcodeType
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.launch
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.sql
import com.dorsavio.stormhtsystem.waitFor
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// 端末の画面の大きさ（明細が並ぶ高さ）
@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner::class)
class KenpinYoteiGaiyoClassTest : RegistTestBase() {
    /**
     * Today's date in basic ISO form, the form expected in the sent rows.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)

    /** 受信した検品予定（R32 は確定済みの出荷）と明細（S1 を 5、S2 を 3） */
    @Before
    fun schedules() {
        // R11, R21 and R31 each have S1 planned 5 and S2 planned 3 with nothing checked; R32 has
        // CFMFLG 1 and no lines.
        sql("INSERT INTO NYKYTI(GYMNO, OWNCD1, OWNCD2, REGNO, YTIDATE, AITSKCD, AITSKNM, CFMFLG) VALUES" +
                "('11', '01', '', 'R11', '20261201', 'T1', '取引先１', '0'), ('21', '01', '', 'R21', '20261202', 'T1', '取引先１', '0')," +
                "('31', '01', '', 'R31', '20261203', 'T1', '取引先１', '0'), ('31', '01', '', 'R32', '20261204', 'T1', '取引先１', '1')",
            "INSERT INTO NYKYTIMEI(GYMNO, REGNO, SHOCD, PREQTY, CHKQTY) VALUES('11', 'R11', 'S1', 5, 0), ('11', 'R11', 'S2', 3, 0)," +
                "('21', 'R21', 'S1', 5, 0), ('21', 'R21', 'S2', 3, 0), ('31', 'R31', 'S1', 5, 0), ('31', 'R31', 'S2', 3, 0)")
    }

    /** メニューの業務ボタンから予定一覧を開く */
    private fun scheduleList(button: Int, rows: Int): KenpinYoteiListClass {
        // A new menu is launched on each call, so each pass of the loop in the first test starts
        // from a fresh menu.
        val menu = launch(MainMenu::class.java)
        later()
        menu.findViewById<Button>(com.dorsavio.stormhtsystem.menuButtons.getValue(button)).performClick()
        val list = Robolectric.buildActivity(KenpinYoteiListClass::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        // Rows load on another thread, so the list is polled until it shows exactly rows children.
        waitFor("schedules") { list.findViewById<RecyclerView>(R.id.recyclerview).childCount == rows }
        return list
    }

    /** 行をタップして選択を押す。概要が開けばそれを返す */
    private fun KenpinYoteiListClass.choose(row: Int): KenpinYoteiGaiyoClass? {
        later()
        findViewById<RecyclerView>(R.id.recyclerview).getChildAt(row).performClick()
        later()
        findViewById<Button>(R.id.funcPanel4).performClick()
        // Returns null when select starts nothing, as for the confirmed schedule.
        val intent = shadowOf(this).nextStartedActivity ?: return null
        return Robolectric.buildActivity(KenpinYoteiGaiyoClass::class.java, intent).setup().get()
    }

    private fun KenpinYoteiGaiyoClass.inspect(): ShohinRegistClass {
        later()
        findViewById<Button>(R.id.funcPanel4).performClick()
        return Robolectric.buildActivity(ShohinRegistClass::class.java, shadowOf(this).nextStartedActivity).setup().get()
    }

    /** 概要の明細（商品 指示数 検品数） */
    private fun KenpinYoteiGaiyoClass.lines(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.recyclerview)
        // Each visible row becomes, for example, "商品１ 5 0": name, planned and checked quantity
        // joined by spaces.
        return (0 until rv.childCount).map { i ->
            listOf(R.id.textSHONM, R.id.textPREQTY, R.id.textCHKQTY).joinToString(" ") { rv.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    @Test
    fun anInspectedLineShowsItsCheckedQuantityOnTheSummaryInEachMode() {
        prefs("仕入入荷(検品)" to true, "移動入荷(検品)" to true, "出荷(検品)" to true)
        // Menu buttons 11, 12 and 21 open the schedules of businesses 11, 21 and 31; for 31 the
        // list has two rows, R31 and the confirmed R32.
        for ((button, gymno) in listOf(11 to "11", 12 to "21", 21 to "31")) {
            val list = scheduleList(button, if (gymno == "31") 2 else 1)
            // Row 1 is R32, and choosing it opens no summary.
            if (gymno == "31") assertNull(list.choose(1)) // 確定済みの出荷は開かない
            val summary = list.choose(0)!!
            // The expected date is built from the first digit of gymno, to match the seeded
            // schedule dates.
            assertEquals(listOf("R$gymno", "2026120${gymno[0]}", "取引先１"), listOf(R.id.textREGNO, R.id.textYTIDATE, R.id.textAITSKNM)
                .map { summary.findViewById<TextView>(it).text.toString() })
            waitFor("lines") { summary.lines() == listOf("商品１ 5 0", "商品２ 3 0") }

            val screen = summary.inspect()
            // Reads the barcode of S1 as an EAN-13 scan, and the entry screen then fills with that
            // product's line.
            scanner.read("4900000000011" to BarcodeType.EAN13.id)
            waitFor("line") { screen.text(R.id.textSHONM) == "商品１" }
            // Planned 5, checked 0, remaining 5.
            assertEquals(listOf("5", "0", "5"), listOf(R.id.textNumber1b, R.id.textNumber2b, R.id.textNumber3).map { screen.text(it) })
            // Saving 4 of the planned 5 finishes the entry screen, and the summary then shows 4
            // checked.
            screen.save(null, "4")
            assertTrue(screen.isFinishing)
            waitFor("checked quantity") { summary.lines() == listOf("商品１ 5 4", "商品２ 3 0") }
            summary.finish()

            // 新規は登録業務の作業者入力へ
            later()
            // funcPanel2 on the list is New. It goes to worker entry and moves GYMNO on to the
            // registration business: 11 to 12, 21 to 22, 31 to 32.
            list.findViewById<Button>(R.id.funcPanel2).performClick()
            assertEquals(SetSagyosyaClass::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
            assertEquals(mapOf("11" to "12", "21" to "22", "31" to "32")[gymno], StormHTApplication.getInstance().appExtVar.GYMNO)
        }
        // One sent row per business, each with S1, its barcode, planned 5 and checked 4, dated
        // today.
        assertEquals(listOf("11", "21", "31").map { "$it,,$today,T1,S1,4900000000011,,5,,4" }, sent())
    }

    @Test
    fun onlyThePlannedQuantityCompletesWhenOtherQuantitiesAreNotAllowed() {
        // With other quantities disallowed, the entry field is filled with the planned 5 and
        // cannot be edited.
        prefs("移動入荷(検品)" to true, "指示数以外の完了" to false)
        val summary = scheduleList(12, 1).choose(0)!!
        val first = summary.inspect()
        first.type("4900000000011")
        assertEquals("5", first.text(R.id.textNumber3))
        assertFalse(first.findViewById<TextView>(R.id.textNumber3).isEnabled)
        first.save()
        waitFor("checked quantity") { summary.lines() == listOf("商品１ 5 5", "商品２ 3 0") }

        // A second inspection of the same schedule: S1 is now complete, so typing its barcode
        // raises the already-inspected alert.
        val again = summary.inspect()
        again.type("4900000000011")
        later()
        assertEquals("検品済みです。\n商品１", again.alert()!!.message())
        again.alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later()
        // 予定にない商品
        again.type("A123")
        later()
        // A code that is not in the schedule still names its product, 商品３, in the alert.
        assertEquals("予定にない商品です。\n商品３", again.alert()!!.message())
        again.alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        again.save()
        assertTrue(again.isFinishing)
        // Only the first save produced a row; the rejected entries add nothing.
        assertEquals(listOf("21,,$today,T1,S1,4900000000011,,5,,5"), sent())
    }

    @Test
    fun aBarcodeWithNoProductLeavesNoLineOfTheEarlierProduct() {
        prefs("移動入荷(検品)" to true, "指示数以外の完了" to false)
        val screen = scheduleList(12, 1).choose(0)!!.inspect()
        // Planned, checked and remaining as shown, read again on each call.
        val figures = { listOf(R.id.textNumber1b, R.id.textNumber2b, R.id.textNumber3).map { screen.text(it) } }
        scanner.read("4900000000028" to BarcodeType.EAN13.id)
        waitFor("line") { figures() == listOf("3", "0", "3") }
        // A barcode with no product must clear the fields left by S2 instead of keeping 3, 0, 3.
        scanner.read("4999999999990" to BarcodeType.EAN13.id)
        waitFor("message") { screen.alert() != null }
        assertEquals(listOf("", "", ""), figures())
        // Exactly one dialog fragment is showing, and it carries the not-registered message and
        // the barcode.
        assertEquals(listOf("商品が登録されていません。\n4999999999990"),
            screen.supportFragmentManager.fragments.map { ((it as AlertDialogFragmentEx).dialog as AlertDialog).message() })
        screen.alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later()
        scanner.read("4900000000028" to BarcodeType.EAN13.id)
        // After the dialog is dismissed, S2 can be scanned again and fills the line as before.
        waitFor("line again") { figures() == listOf("3", "0", "3") }
    }

    @Test
    fun otherQuantitiesAddUpInOneUnsentLinePerProduct() {
        prefs("出荷(検品)" to true)
        val summary = scheduleList(21, 2).choose(0)!!
        // Two passes on S2, planned 3. The first shows remaining 3 and saves 2. The second shows
        // remaining 1 and "+3" adds 3, giving 5 checked, above the plan.
        for ((rest, quantity) in listOf("3" to "2", "1" to "+3")) {
            val screen = summary.inspect()
            screen.type("4900000000028")
            assertEquals(rest, screen.text(R.id.textNumber3))
            screen.save(null, quantity)
        }
        waitFor("checked quantity") { summary.lines() == listOf("商品１ 5 0", "商品２ 3 5") }
        // Both saves end in one unsent row with checked 5, not two rows.
        assertEquals(listOf("31,,$today,T1,S2,4900000000028,,3,,5"), sent())
    }
}
