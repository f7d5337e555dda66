/*
 * Switches the two scan keys between named down/up actions and plain keycodes through
 * KeymappingCtrl, using one lazily created instance and a background IO coroutine.
 */
package com.dorsavio.stormhtsystem.common

import android.content.Context
import android.util.Log
import com.drametix.api.keymap.KeymappingCtrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppKeyMappingController private constructor() {
    companion object {
        private var instance: AppKeyMappingController? = null
        /**
         * Creates the instance on the first call, then returns that same one.
         */
        fun getInstance(): AppKeyMappingController {
            if (instance == null) {
                instance = AppKeyMappingController()
            }
            return instance!!
        }
    }

    // バーコードトリガーを割り当て
    fun setAppKeyMapping(context: Context, set: Boolean) {
        val keymappingCtrl = KeymappingCtrl.getInstance(context.applicationContext)
        val keyName1: String = "SCAN_LEFT"
        val keyName2: String = "SCAN_RIGHT"
        var keycode1: String? = "388"
        var keycode2: String? = "389"
        var downActionName1: String? = null   // 受信BC名DOWN
        var upActionName1: String? = null     // 受信BC名UP
        var downActionName2: String? = null   // 受信BC名++DOWN
        var upActionName2: String? = null     // 受信BC名++UP
        // With set true, both keys get keycode "0" and actions such as SCAN_LEFT.down; with false,
        // they get 388 and 389 and no actions.
        if (set) {
            keycode1 = "0"
            keycode2 = "0"
            downActionName1 = "SCAN_LEFT.down"
            upActionName1 = "SCAN_LEFT.up"
            downActionName2 = "SCAN_RIGHT.down"
            upActionName2 = "SCAN_RIGHT.up"
        }
        // The method returns before the mappings are applied; if the first call throws, the second
        // is skipped and the error is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                keymappingCtrl.addKeyMappings(keyName1, keycode1, false, downActionName1, null, upActionName1, null, null as KeymappingCtrl.MyKeyExclusiveCallBack?)
                keymappingCtrl.addKeyMappings(keyName2, keycode2, false, downActionName2, null, upActionName2, null, null as KeymappingCtrl.MyKeyExclusiveCallBack?)
            } catch (e: Exception) {
                Log.e("AppKeyMappingController", "キーマッピング設定中にエラーが発生しました: ${e.message}")
            }
        }
    }
}
