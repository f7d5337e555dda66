/*
 * Click handler for the save button of ShohinRegistClass. After a rapid-tap guard it blocks
 * scanning. With no updatable record it simply closes. For GYMNO 11, 21 and 31 it updates
 * inspection quantities. Otherwise it validates the three number fields and registers the product.
 * A failed check shows a confirm dialog: one button resumes editing and the other exits without
 * registering.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.DialogInterface
import android.view.View

import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.common.AlertDialogFragmentEx
import com.dorsavio.stormhtsystem.common.AppBarcodeManager

//region ShohinRegistSaveListener
internal class ShohinRegistSaveListener(private val activity: ShohinRegistClass) : View.OnClickListener {
    override fun onClick(view: View) {
        // 連打ガード
        if (activity.cmnProc.chkRapidtap(activity.vibService)) return

        // スキャン処理中フラグをオン
        activity.isScanProcessing = true
        // トリガキーを無効化
        AppBarcodeManager.disableTriggerKey()

        // A false flgUPDStts means nothing is loaded to save, so the screen closes after the
        // previous barcodes are cleared.
        if (activity.flgUPDStts == false) {
            activity.flgUPDStts = false
            activity.gPreBARCD1 = ""
            activity.gPreBARCD2 = ""
            activity.finish()
        } else {
            var strMessage = ""
            when (activity.myApp.appExtVar.GYMNO) {
                "11", "21", "31" -> {
                    //#########################################################
                    //         検品
                    //#########################################################
                    //検品數入力チェック
                    if (!(activity.gQuantity.trim() == "0" || activity.gQuantity.trim() == "" || activity.gQuantity.trim() == "+" || activity.gQuantity.trim() == "-")) {
                        // Reached only for a real quantity; "0", blank, "+" or "-" close the
                        // screen without an update or message.
                        activity.SuryoUpdate()
                        activity.gPreBARCD1 = ""
                        activity.gPreBARCD2 = ""
                        activity.myApp.appExtVar.RSPSNKMSG = "検品数を更新しました。"
                    }
                    activity.finish()
                }
                else -> {
                    //#########################################################
                    //         商品登録
                    //#########################################################
                    strMessage = if (activity.binding.textNumber1b.getText().toString().trim() == "") {
                        // Checks run in order and the first failure wins. The second field is not
                        // required for GYMNO 22, 4 and 5. A blank or lone sign in the third field
                        // counts as missing, and "0" is refused.
                        activity.gNumFldNm1 + "が入力されていません。"
                    } else if (activity.binding.textNumber2b.getText().toString().trim() == ""
                            && (activity.myApp.appExtVar.GYMNO != "22" && activity.myApp.appExtVar.GYMNO != "4" && activity.myApp.appExtVar.GYMNO != "5")) {
                        activity.gNumFldNm2 + "が入力されていません。"
                    } else if (activity.binding.textNumber3.getText().toString().trim() == "" || activity.binding.textNumber3.getText().toString().trim() == "+" || activity.binding.textNumber3.getText().toString().trim() == "-") {
                        activity.gNumFldNm3 + "が入力されていません。"
                    } else if (activity.binding.textNumber3.getText().toString().trim() == "0") {
                        activity.gNumFldNm3 + "０で登録はできません。"
                    } else {
                        ""
                    }
                    if (strMessage != "") {
                        // The dialog is stored in dialogFragment with the non-empty tag
                        // "AlertDialog". This makes the editor-action handler keep scanning
                        // blocked and the scan loop stop while it is open.
                        val dialog = AlertDialogFragmentEx.newInstance(10001,
                                activity.getString(R.string.Confirm),
                                strMessage + "\n登録せずに終了しますか？",
                                activity.getString(R.string.No),
                                activity.getString(R.string.Yes),
                                null)
                        dialog.setOnPositeiveListener { dialog, which ->
                            //システムバー恒久化処理
                            activity.hideSystemUI()
                            //スキャン処理中フラグを解除
                            activity.isScanProcessing = false
                            activity.dialogFragment = null //フラグ初期化
                            //トリガーキーを有効化
                            AppBarcodeManager.enableTriggerKey()
                        }
                        dialog.setOnNegativeListener(ShohinRegistNegativeListener())
                        dialog.show(activity.supportFragmentManager, "AlertDialog")
                        // isScanProcessing stays true here, so scanning remains blocked until a
                        // dialog button clears it.
                        AppBarcodeManager.disableTriggerKey()
                        activity.dialogFragment = dialog
                    } else {
                        // All fields are valid, so the product is registered, the previous
                        // barcodes are cleared, a result message is left in RSPSNKMSG and the
                        // screen closes.
                        activity.ShohinRegist()
                        activity.gPreBARCD1 = ""
                        activity.gPreBARCD2 = ""
                        activity.myApp.appExtVar.RSPSNKMSG = "商品を登録しました。"
                        activity.finish()
                    }
                }
            }
        }
    }

    /**
     * Undoes the dialog's hold on scanning first, then exits without registering.
     */
    private inner class ShohinRegistNegativeListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            //システムバー恒久化処理
            activity.hideSystemUI()
            //スキャン処理中フラグを解除
            activity.isScanProcessing = false
            activity.dialogFragment = null //フラグ初期化
            //トリガーキーを有効化
            AppBarcodeManager.enableTriggerKey()

            //登録せずに終了
            activity.gPreBARCD1 = ""
            activity.gPreBARCD2 = ""
            activity.finish()
        }
    }
}
//endregion
