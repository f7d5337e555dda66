/*
 * Exercises the send screen against a local FTP server. The top-level helpers open a screen from
 * menu button 32 or 42, read which business buttons are enabled, and press one while waiting for
 * the message to change. insertSndDat writes one SNDDAT row with a given GYMNO, product and
 * quantity. The preference check_send_file_path holds the path of a file written but not yet
 * uploaded, and it is empty after a successful send. The tests check the uploaded file's name and
 * lines, the SNDDAT rows left and which buttons stay enabled.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.TestFtpServer
import com.dorsavio.stormhtsystem.app
import com.dorsavio.stormhtsystem.common.ConfirmDialog
import com.dorsavio.stormhtsystem.count
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.sql
import com.dorsavio.stormhtsystem.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 送信・削除画面の業務ボタン（番号と id） */
val screenButtons = mapOf(11 to R.id.bizButton11, 12 to R.id.bizButton12, 21 to R.id.bizButton21,
    31 to R.id.bizButton31, 41 to R.id.bizButton41, 51 to R.id.bizButton51)

/** 押せる業務ボタンの番号 */
fun enabledButtons(screen: Activity) = screenButtons.filter { (_, id) -> screen.findViewById<Button>(id).isEnabled }.keys.sorted()

/** メニューのボタン no で開いた画面を作り、業務ボタンが押せるようになるのを待つ */
fun <T : Activity> openFromMenu(menu: MainMenu, no: Int, cls: Class<T>): T {
    later()
    // Any no other than 32 presses button 42, so this parameter only chooses between those two.
    menu.findViewById<Button>(if (no == 32) R.id.bizButton32 else R.id.bizButton42).performClick()
    val screen = Robolectric.buildActivity(cls, shadowOf(menu).nextStartedActivity).setup().get()
    // Returns only once at least one business button is enabled, so a screen with no SNDDAT rows
    // would never satisfy this wait.
    waitFor("the business buttons") { enabledButtons(screen).isNotEmpty() }
    return screen
}

/** 業務ボタンを押し、画面のメッセージが変わるのを待って返す */
fun pressBusiness(screen: Activity, no: Int): String {
    val message = screen.findViewById<TextView>(R.id.textMessage)
    // The text from before the click is kept so the wait ends on any change, success or failure. A
    // press that leaves the text unchanged never ends it.
    val before = message.text.toString()
    later()
    screen.findViewById<Button>(screenButtons.getValue(no)).performClick()
    waitFor("the result") { message.text.toString() != before }
    return message.text.toString()
}

/**
 * An empty string means no file is pending; the empty default also covers a key that was never
 * written.
 */
fun sendLock(): String = PreferenceManager.getDefaultSharedPreferences(app).getString("check_send_file_path", "")!!

fun insertSndDat(gymno: String, shocd: String, qty: String) =
    sql("INSERT INTO SNDDAT(GYMNO, REGNO, TNTCD, SDATE, AITSKCD, SHOCD, BARCD1, BARCD2, NUM1, NUM2, NUM3) " +
        "VALUES('$gymno', '', 'W1', '20261218', 'T1', '$shocd', '49000000000$shocd', '', '100', '', '$qty')")

@RunWith(RobolectricTestRunner::class)
class SendDataClassTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sendingABusinessUploadsItsDataAndDisablesItsButton() {
        val root = folder.newFolder("server")
        val server = TestFtpServer(root)
        try {
            server.settings()
            // Terminal number 3 appears in the uploaded file name, as SIRNYK_3_ followed by
            // fourteen digits.
            prefs("拠点コード(本店コード)" to "01", "端末番号" to 3)
            insertSndDat("12", "11", "5")
            insertSndDat("12", "28", "2")
            insertSndDat("6", "35", "1")
            val send = openFromMenu(Robolectric.buildActivity(MainMenu::class.java).setup().get(), 32, SendDataClass::class.java)
            // The GYMNO 12 rows enable button 11 and the GYMNO 6 row enables button 51.
            assertEquals(listOf(11, 51), enabledButtons(send))

            assertEquals("仕入入荷のデータを送信しました。", pressBusiness(send, 11))
            val sent = root.listFiles()!!.single()
            assertTrue(sent.name, sent.name.matches(Regex("SIRNYK_3_\\d{14}\\.csv")))
            // Only the two GYMNO 12 rows are uploaded, each as its eleven inserted columns in
            // insert order. The GYMNO 6 row stays behind, hence one SNDDAT row left and button 51
            // still enabled.
            assertEquals(listOf("12,,W1,20261218,T1,11,4900000000011,,100,,5", "12,,W1,20261218,T1,28,4900000000028,,100,,2"),
                sent.readLines())
            assertEquals("", sendLock())
            assertEquals(listOf(51), enabledButtons(send))
            assertEquals(1, count("SNDDAT"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun aFailedSendKeepsTheLockAndTheNextSendRetriesTheFile() {
        val root = folder.newFolder("server")
        // The server is started only to write its settings and is stopped at once, so the first
        // send cannot connect.
        TestFtpServer(root).apply { settings(); stop() }
        prefs("拠点コード(本店コード)" to "01")
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')")
        insertSndDat("4", "11", "7")
        val menuController = Robolectric.buildActivity(MainMenu::class.java).setup()
        val menu = menuController.get()

        val failed = openFromMenu(menu, 32, SendDataClass::class.java)
        assertTrue(pressBusiness(failed, 31).startsWith("送信できませんでした。"))
        // After the failure, the preference names a TANGYM_ file that exists locally, and button
        // 31 stays enabled.
        val pending = File(sendLock())
        assertTrue(pending.name, pending.name.startsWith("TANGYM_") && pending.exists())
        assertEquals(listOf(31), enabledButtons(failed))
        failed.finish()
        menuController.pause().stop().restart().start().resume()
        later()
        // While a send is pending, menu button 51 starts no activity and shows a ConfirmDialog
        // instead.
        menu.findViewById<Button>(R.id.bizButton51).performClick()
        later()
        assertNull(shadowOf(menu).nextStartedActivity)
        assertNotNull(menu.supportFragmentManager.findFragmentByTag(ConfirmDialog::class.java.simpleName))

        // A new server over the same folder lets the retry succeed. The folder then holds exactly
        // the pending file under its kept name, so the retry uploads that file rather than writing
        // a new one.
        val server = TestFtpServer(root)
        try {
            server.settings()
            menuController.pause().stop().restart().start().resume()
            val retry = openFromMenu(menu, 32, SendDataClass::class.java)
            assertEquals("棚卸のデータを送信しました。", pressBusiness(retry, 31))
            assertEquals(listOf(pending.name), root.list()!!.toList())
            assertEquals("4,,W1,20261218,T1,11,4900000000011,,100,,7\n", File(root, pending.name).readText())
            // A successful retry clears the preference and removes the GYMNO 4 row from SNDDAT.
            assertEquals("", sendLock())
            assertEquals(0, count("SNDDAT"))
        } finally {
            server.stop()
        }
    }
}
