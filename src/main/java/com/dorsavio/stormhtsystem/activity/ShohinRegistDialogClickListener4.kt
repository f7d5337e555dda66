/*
 * Dialog button handler that ends a dialog's hold on ShohinRegistClass: it restores the system
 * bars and unblocks scanning.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.DialogInterface

import com.dorsavio.stormhtsystem.common.AppBarcodeManager

//region ShohinRegistDialogClickListener4
internal class ShohinRegistDialogClickListener4(private val activity: ShohinRegistClass) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.hideSystemUI() //システムバー恒久化処理
        //スキャン処理中フラグを解除
        activity.isScanProcessing = false
        activity.dialogFragment = null //フラグ初期化
        // The trigger key is re-enabled only after isScanProcessing is false, so a new scan is
        // accepted rather than beeped away.
        AppBarcodeManager.enableTriggerKey()
    }
}
//endregion
