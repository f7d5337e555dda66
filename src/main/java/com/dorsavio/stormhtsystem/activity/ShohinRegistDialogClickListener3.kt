/*
 * Button handler that returns ShohinRegistClass to a scan-ready state once a dialog is answered.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.DialogInterface

import com.dorsavio.stormhtsystem.common.AppBarcodeManager

//region ShohinRegistDialogClickListener3
internal class ShohinRegistDialogClickListener3(private val activity: ShohinRegistClass) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.hideSystemUI() // システムバーの恒久化処理
        //スキャン処理中フラグを解除
        activity.isScanProcessing = false
        // Dropping the dialog reference lets the scan loop and the editor-action handler stop
        // treating a dialog as open.
        activity.dialogFragment = null //フラグ初期化
        AppBarcodeManager.enableTriggerKey()
    }
}
//endregion
