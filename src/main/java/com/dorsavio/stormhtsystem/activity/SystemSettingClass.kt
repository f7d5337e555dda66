/*
 * Shows the preference screen from R.xml.system_setting as the activity's whole content. While the
 * screen is in front, it brackets that time with a pair of AppBarcodeManager calls.
 */
package com.dorsavio.stormhtsystem.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.common.AppBarcodeManager

/**
 * 設定画面（MainMenu.loadSystemSetting が読む設定を、同じキーで既定の SharedPreferences に保存する）
 */
class SystemSettingClass : AppCompatActivity() {

    class SettingFragment : PreferenceFragmentCompat() {
        /**
         * rootKey is passed through, so a nested preference screen can be opened in this same
         * fragment.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.system_setting, rootKey)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "設定"
        // After recreation, the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingFragment()).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // 設定向け設定を行う
        AppBarcodeManager.configureSetting()
    }

    /**
     * onPause follows every onResume, so each configureSetting call is matched by one leaveSetting
     * call, even when another activity only covers this one.
     */
    override fun onPause() {
        super.onPause()
        // 設定を解除する
        AppBarcodeManager.leaveSetting()
    }
}
