/*
 * Drives the master receive screen under Robolectric. A menu is built, and its receive button
 * starts RecieveDataClass. The receive panel is pressed, then the message, the table row counts
 * and the shown menu buttons are checked. recieveFromMenu carries that whole path and returns the
 * final message. The two tests differ only in whether the FTP server over the temporary folder is
 * running when the receive starts. Both write the server settings and the base code preference
 * before the first MainMenu is built.
 */
package com.dorsavio.stormhtsystem.activity

import android.widget.Button
import android.widget.TextView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.TestFtpServer
import com.dorsavio.stormhtsystem.count
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.shownButtons
import com.dorsavio.stormhtsystem.sql
import com.dorsavio.stormhtsystem.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecieveDataClassTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** メニューの受信から受信画面を開き、受信を押して結果の表示を返す */
    private fun recieveFromMenu(): String {
        val menuController = Robolectric.buildActivity(MainMenu::class.java).setup()
        later()
        menuController.get().findViewById<Button>(R.id.bizButton52).performClick()
        // The screen is built from the intent the menu actually started, so any extras the menu
        // puts on it reach RecieveDataClass.
        val screen = Robolectric.buildActivity(RecieveDataClass::class.java, shadowOf(menuController.get()).nextStartedActivity).setup().get()
        later()
        screen.findViewById<Button>(R.id.funcPanel4).performClick()
        val message = screen.findViewById<TextView>(R.id.textMessage)
        // The prompt text stays until the receive ends either way, so this one condition covers
        // both the success and the failure message.
        waitFor("the receive") { !message.text.startsWith("マスターデータを受信します") }
        screen.finish()
        // The menu goes through pause, stop, restart, start and resume, the sequence it gets when
        // the receive screen closes over it.
        menuController.pause().stop().restart().start().resume()
        return message.text.toString()
    }

    @Test
    fun mastersAreReceivedAndUnlockTheMenu() {
        val root = folder.newFolder("master")
        File(root, "TOKSK.csv").writeText("T1,取引先１\nT2,取引先２\n")
        File(root, "PDSHOM.csv").writeText("S1,4900000000011,,商品１,100\nS2,4900000000028,,商品２,200\nS3,4900000000035,1234,商品３,300\n")
        File(root, "NYKYTI.csv").writeText("11,01,,R001,20261201,T1,取引先１,0\n31,01,,R002,20261202,T2,取引先２,1\n")
        File(root, "NYKYTIMEI.csv").writeText("11,R001,S1,5\n31,R002,S2,3\n")
        val server = TestFtpServer(root)
        try {
            server.settings()
            prefs("拠点コード(本店コード)" to "01")
            val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
            // Before any master is received, only buttons 32, 42, 52 and 62 show.
            assertEquals(listOf(32, 42, 52, 62), shownButtons(menu))

            assertTrue(recieveFromMenu().startsWith("受信しました。"))
            // Each table count equals the line count of its CSV above: TOKSK 2, PDSHOM 3, NYKYTI
            // 2, NYKYTIMEI 2.
            assertEquals(listOf(2, 3, 2, 2), listOf("TOKSK", "PDSHOM", "NYKYTI", "NYKYTIMEI").map { count(it) })
            val again = Robolectric.buildActivity(MainMenu::class.java).setup().get()
            // After the receive, a freshly built menu shows the full set of business buttons, not
            // just the four above.
            assertEquals(listOf(11, 12, 21, 31, 32, 41, 42, 51, 52, 62), shownButtons(again))
        } finally {
            server.stop()
        }
    }

    @Test
    fun aStoppedServerLeavesTheDataAsItWas() {
        val server = TestFtpServer(folder.newFolder("master"))
        server.settings()
        // The server is stopped before the receive starts, so the connection fails. The single
        // TOKSK row inserted below must still be there afterwards.
        server.stop()
        prefs("拠点コード(本店コード)" to "01")
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')")

        assertTrue(recieveFromMenu().startsWith("受信できませんでした。"))
        assertEquals(1, count("TOKSK"))
    }
}
