/*
 * Checks that values entered on the settings screen reach the menu and the app's environment.
 * enter clicks an EditTextPreference, takes the last PreferenceDialogFragmentCompat on the
 * fragment manager, types the text and presses its positive button. The test edits the base code,
 * toggles two checkboxes, sets the terminal number and 段数, then leaves with back. It then restarts
 * the stopped menu and reads the result.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.PrefIO
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.shownButtons
import com.dorsavio.stormhtsystem.sql
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemSettingClassTest {
    /**
     * Assigned in the test before enter is called; enter throws if it is still uninitialized.
     */
    private lateinit var screen: PreferenceFragmentCompat

    private fun enter(key: String, text: String) {
        screen.findPreference<EditTextPreference>(key)!!.performClick()
        later()
        // last() picks the dialog fragment just opened, even if earlier ones are still on the
        // manager.
        val dialog = screen.parentFragmentManager.fragments.filterIsInstance<PreferenceDialogFragmentCompat>().last().dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later()
    }

    @Test
    fun enteredSettingsReachTheMenu() {
        prefs("売上" to false)
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')")
        val menuController = Robolectric.buildActivity(MainMenu::class.java).setup()
        val menu = menuController.get()
        later()
        menu.findViewById<Button>(R.id.bizButton62).performClick()
        // The menu is stopped as it would be while the settings screen covers it, so the later
        // restart runs its return path.
        menuController.pause().stop()

        val settings = Robolectric.buildActivity(SystemSettingClass::class.java, shadowOf(menu).nextStartedActivity).setup()
        screen = settings.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        enter("拠点コード(本店コード)", "01")
        // Each click flips a checkbox: 仕入入荷 from its current value, and 売上 from the false written
        // above.
        screen.findPreference<CheckBoxPreference>("仕入入荷")!!.performClick()
        screen.findPreference<CheckBoxPreference>("売上")!!.performClick()
        enter("端末番号", "7")
        enter("段数", "2")
        settings.get().onBackPressed()
        settings.pause().stop().destroy()

        menuController.restart().start().resume()
        later()
        // Compared with the full menu in the receive test, 11 is absent and 51 present, matching
        // the 仕入入荷 and 売上 clicks.
        assertEquals(listOf(12, 21, 31, 32, 41, 42, 51, 52, 62), shownButtons(menu))
        // The terminal number is read back as an int through PrefIO with default 0, and 段数 through
        // appEnv.DANSUU, so both the stored preference and the in-memory environment changed.
        assertEquals(7, PrefIO().readSettingI(menu, "端末番号", 0))
        assertEquals(2, StormHTApplication.getInstance().appEnv.DANSUU)
    }
}
