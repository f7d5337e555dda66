/*
 * Checks the delete screen against unsent data of two businesses. It stores a base code and a
 * send-lock path, inserts one customer and two SNDDAT rows, opens the screen from menu button 42
 * and deletes one business at a time through the confirm dialog. The send lock is expected to
 * survive the first delete and be cleared by the last. After that, the menu's button 51 again
 * opens worker entry.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.app
import com.dorsavio.stormhtsystem.count
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.sql
import com.dorsavio.stormhtsystem.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DeleteDataClassTest {
    /** 業務ボタンを押し、確認ダイアログのボタン which を押す */
    private fun answer(screen: Activity, no: Int, which: Int) {
        // later() before the click gets past the double-tap guard; the calls after it run the
        // looper, so the dialog, and then the answer, take effect.
        later()
        screen.findViewById<Button>(screenButtons.getValue(no)).performClick()
        later()
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        later()
    }

    @Test
    fun deletingAfterConfirmingRemovesOneBusinessAndItsSendLock() {
        // A path under filesDir stored as the send lock and compared as a string below.
        val lock = File(app.filesDir, "send/SHKGYM_0_20261218093000.csv").path
        prefs("拠点コード(本店コード)" to "01", "check_send_file_path" to lock)
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')")
        insertSndDat("32", "11", "5")
        insertSndDat("5", "28", "2")
        val menuController = Robolectric.buildActivity(MainMenu::class.java).setup()
        val menu = menuController.get()
        val screen = openFromMenu(menu, 42, DeleteDataClass::class.java)
        val message = screen.findViewById<TextView>(R.id.textMessage)
        // The two SNDDAT rows give two enabled buttons, 21 and 41.
        assertEquals(listOf(21, 41), enabledButtons(screen))

        // Declining leaves both rows in place.
        answer(screen, 41, DialogInterface.BUTTON_POSITIVE) // いいえ
        assertEquals(2, count("SNDDAT"))

        answer(screen, 41, DialogInterface.BUTTON_NEGATIVE) // はい
        waitFor("the delete") { message.text == "移動の未送信データを削除しました。" }
        assertEquals(listOf(21), enabledButtons(screen))
        // While one business still has unsent data, the lock path is kept.
        assertEquals(lock, sendLock())
        assertEquals(1, count("SNDDAT"))

        answer(screen, 21, DialogInterface.BUTTON_NEGATIVE)
        waitFor("the delete") { message.text == "出荷の未送信データを削除しました。" }
        assertEquals(emptyList<Int>(), enabledButtons(screen))
        // Once no unsent data remains, the lock is cleared to an empty string.
        assertEquals("", sendLock())

        screen.finish()
        // The menu goes through stop and restart so it reads the cleared lock again; button 51
        // then starts SetSagyosyaClass instead of the ConfirmDialog that
        // sendLockOpensOnlySendAndDelete expects while a lock is set.
        menuController.pause().stop().restart().start().resume()
        later()
        menu.findViewById<Button>(R.id.bizButton51).performClick()
        assertEquals(SetSagyosyaClass::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }
}
