/*
 * Checks which MainMenu business buttons are shown for given settings, base code and master data,
 * and what each one opens. Each test writes preferences and rows before launching the menu, since
 * the menu reads them when it is created. The tests also cover the reports for a missing base code
 * and missing master data, the exit confirmation, and a set send lock that leaves only send and
 * delete usable.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.app
import com.dorsavio.stormhtsystem.common.ConfirmDialog
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.menuButtons
import com.dorsavio.stormhtsystem.shownButtons
import com.dorsavio.stormhtsystem.launch
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.sql
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private fun click(menu: MainMenu, no: Int) {
        // later() first, so the click lands after the double-tap interval.
        later()
        menu.findViewById<Button>(menuButtons.getValue(no)).performClick()
    }

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    @Test
    fun buttonsFollowSettingsBaseCodeAndMasterData() {
        prefs("拠点コード(本店コード)" to "01", "仕入入荷" to false, "仕入入荷(検品)" to true, "棚卸" to false, "売上" to false)
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')")
        val menu = launch(MainMenu::class.java)
        // Eight of the twelve buttons are shown and enabled for these settings.
        assertEquals(listOf(11, 12, 21, 32, 41, 42, 52, 62), shownButtons(menu))
        assertEquals("仕入入荷", menu.findViewById<Button>(R.id.bizButton11).text)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Button 11 opens the schedule list and records business 11 in appExtVar.
        click(menu, 11)
        assertEquals(KenpinYoteiListClass::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        assertEquals("11", StormHTApplication.getInstance().appExtVar.GYMNO)
        // The singleton and the Application that Robolectric created must hold the same value.
        assertEquals("11", app.appExtVar.GYMNO) // the app Android created holds it
    }

    @Test
    fun missingBaseCodeThenMissingMasterDataAreReported() {
        val first = launch(MainMenu::class.java)
        // With no base code, only 62, which opens settings, is usable, and a dialog reports the
        // missing setting.
        assertEquals(listOf(62), shownButtons(first))
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("拠点設定がされていません。"))
        click(first, 62)
        val settings = shadowOf(first).nextStartedActivity
        assertEquals(SystemSettingClass::class.java.name, settings.component!!.className)
        // The settings screen is told it was opened from the menu.
        assertTrue(settings.getBooleanExtra("fromMainMenu", false))

        prefs("拠点コード(本店コード)" to "01")
        val second = launch(MainMenu::class.java)
        // With a base code but no TOKSK rows, 32, 42, 52 and 62 remain, and the missing master
        // data is reported.
        assertEquals(listOf(32, 42, 52, 62), shownButtons(second))
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("マスターデータがありません。"))
    }

    @Test
    fun exitAsksAndFinishesOnYesOnly() {
        val menu = launch(MainMenu::class.java)
        later()
        menu.findViewById<Button>(R.id.funcPanel1).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("終了します。\nよろしいですか？", message(ask))
        // Here the positive button is the No answer, so the menu stays open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // いいえ
        later()
        assertFalse(menu.isFinishing)

        later()
        menu.findViewById<Button>(R.id.funcPanel1).performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button carries the はい label, and only that button finishes the menu.
        assertEquals("はい", again.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later()
        assertTrue(menu.isFinishing)
    }

    @Test
    fun sendLockOpensOnlySendAndDelete() {
        // The lock path names a file that this test never creates; having it set in the
        // preferences is what these checks rely on.
        prefs("拠点コード(本店コード)" to "01", "check_send_file_path" to "/data/send/6.csv")
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')")
        val menu = launch(MainMenu::class.java)

        click(menu, 51)
        later()
        // Button 51 starts no activity and shows a ConfirmDialog instead, found by its class's
        // simple name as the tag.
        assertNull(shadowOf(menu).nextStartedActivity)
        assertNotNull(menu.supportFragmentManager.findFragmentByTag(ConfirmDialog::class.java.simpleName))

        click(menu, 32)
        // Send and delete still open their screens while the lock is set.
        assertEquals(SendDataClass::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        click(menu, 42)
        assertEquals(DeleteDataClass::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }
}
