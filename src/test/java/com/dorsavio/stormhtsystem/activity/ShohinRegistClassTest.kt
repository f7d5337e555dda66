/*
 * Tests the product registration flow on top of RegistTestBase. The cases are header validation,
 * scanned and typed codes, the confirmation shown when figures are missing, and two-tier codes.
 * Each test opens a header from a menu button, moves on to ShohinRegistClass, picks a product by
 * scanner.read or type, and saves. It then compares sent() with the SNDDAT rows it expects.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.DialogInterface
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.common.BarcodeType
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.launch
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShohinRegistClassTest : RegistTestBase() {
    /**
     * The EAN13 type id that read passes with each presented code.
     */
    private val jan = BarcodeType.EAN13.id

    @Test
    fun eachModeRegistersAScannedAndATypedProduct() {
        val menu = launch(MainMenu::class.java)
        // 業務ボタン → 業務番号（売価を入れなくてよい業務は 22, 4, 5）
        for ((button, gymno) in listOf(11 to "12", 12 to "22", 21 to "32", 31 to "4", 41 to "5", 51 to "6")) {
            val header = openHeader(menu, button)
            // An empty NUM2 is entered for GYMNO 22, 4 and 5 and 150 for the others; the expected
            // rows below apply the same rule.
            val num2 = if (gymno in setOf("22", "4", "5")) "" else "150"
            val scanned = nextFromHeader(header, "W1", "T1")!!
            scanner.read("4900000000011" to jan)
            waitFor("product") { scanned.text(R.id.textSHONM) == "商品１" }
            scanned.save(num2, "2")
            assertTrue(scanned.isFinishing)

            val typed = nextFromHeader(header, "W1", "T1")!!
            typed.type("4900000000028")
            assertEquals("商品２", typed.text(R.id.textSHONM))
            typed.save(num2, "3")
            assertTrue(typed.isFinishing)
            header.finish()
        }
        // 相手先は 22 出庫元, 32 出荷先, 5 移動先, 6 売上先（12 は仕入先指定のときだけ）
        val partner = mapOf("12" to "", "22" to "T1", "32" to "T1", "4" to "", "5" to "T1", "6" to "T1")
        // The expected rows follow the map's order. For each GYMNO, S1 comes with price 100 and
        // quantity 2, then S2 with 200 and 3. AITSKCD is empty for 12 and 4 even though T1 was
        // entered.
        assertEquals(partner.flatMap { (gymno, aitskcd) ->
            val num2 = if (gymno in setOf("22", "4", "5")) "" else "150"
            listOf("$gymno,W1,20261201,$aitskcd,S1,4900000000011,,100,$num2,2", "$gymno,W1,20261201,$aitskcd,S2,4900000000028,,200,$num2,3")
        }, sent())
    }

    @Test
    fun theHeaderNeedsAWorkerAndAKnownPartner() {
        prefs("仕入先指定" to true)
        val menu = launch(MainMenu::class.java)
        val header = openHeader(menu, 11)
        // With 仕入先指定 on, the header opened from button 11 labels its partner field 仕入先.
        assertEquals("仕入先", header.findViewById<android.widget.TextView>(R.id.labelAITSK).text)
        // An empty worker is rejected first, then the unknown partner T9; neither starts the
        // registration screen.
        assertNull(nextFromHeader(header, "", "T1"))
        assertEquals("作業者が入力されていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(nextFromHeader(header, "W1", "T9"))
        assertEquals("仕入先が登録されていません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val screen = nextFromHeader(header, "W1", "T1")!!
        assertEquals("取引先１", screen.text(R.id.textAITSKNM))
    }

    @Test
    fun anUnknownBarcodeIsReportedAndScanningResumesAfterOk() {
        val screen = nextFromHeader(openHeader(launch(MainMenu::class.java), 51), "W1", "T1")!!
        scanner.read("4999999999999" to jan)
        waitFor("message") { screen.alert() != null }
        // The message is the fixed text, a newline, then the code that was not found.
        assertEquals("商品が登録されていません。\n4999999999999", screen.alert()!!.message())
        // お知らせの間はトリガが効かない
        scanner.read("4900000000011" to jan)
        later()
        // The second read gets no scan while the alert is up, so scans stays 1. It reaches 2 only
        // after the alert's negative button closes it.
        assertEquals(1, scanner.scans)

        screen.alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later()
        scanner.read("4900000000011" to jan)
        waitFor("product") { screen.text(R.id.textSHONM) == "商品１" }
        assertEquals(2, scanner.scans)
    }

    @Test
    fun missingFiguresAskBeforeLeavingAndNoKeepsTheScreen() {
        val screen = nextFromHeader(openHeader(launch(MainMenu::class.java), 51), "W1", "T1")!!
        screen.type("4900000000011")
        // 売上は売価も要る。数量は空と０を受け付けない
        for ((num2, num3, missing) in listOf(Triple("", "2", "売価が入力されていません。"),
                Triple("150", "", "数量が入力されていません。"), Triple("150", "0", "数量０で登録はできません。"))) {
            screen.save(num2, num3)
            val ask = screen.alert()!!
            assertEquals("$missing\n登録せずに終了しますか？", ask.message())
            assertEquals("いいえ", ask.getButton(DialogInterface.BUTTON_POSITIVE).text)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            later()
            assertFalse(screen.isFinishing)
        }
        // None of the three cases wrote a row; only the complete save finishes the screen and
        // writes one.
        assertEquals(emptyList<String>(), sent())
        screen.save("150", "2")
        assertTrue(screen.isFinishing)
        assertEquals(1, sent().size)
    }

    @Test
    fun twoTierCodesPickTheProductOfBothCodes() {
        prefs("段数" to 2, "段識別コード（上段）" to "A", "段識別コード（下段）" to "B")
        // Button 31 leads to GYMNO 4, and an empty partner is accepted there.
        val screen = nextFromHeader(openHeader(launch(MainMenu::class.java), 31), "W1", "")!!
        // 下段が先に読めても、上段・下段の組で探す
        scanner.read("B789" to BarcodeType.CODE39.id, "A123" to BarcodeType.CODE39.id)
        waitFor("product") { screen.text(R.id.textSHONM) == "商品４" }
        assertEquals(listOf("A123", "B789"), listOf(screen.text(R.id.textBARCD1b), screen.text(R.id.textBARCD2b)))
        // A null price leaves the field as it was, so NUM2 is empty in the written row.
        screen.save(null, "1")
        assertEquals(listOf("4,W1,20261201,,S4,A123,B789,400,,1"), sent())
    }
}
