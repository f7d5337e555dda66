/*
 * Handles Done/Next on the barcode field of ShohinRegistClass. It blocks reentry through
 * isScanProcessing and the trigger key, may save pending edits, then looks up product and
 * inspection data for the typed barcode and moves focus by GYMNO. Scanning is unblocked at the end
 * unless a tagged dialog is held.
 */
package com.dorsavio.stormhtsystem.activity

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.dorsavio.stormhtsystem.common.AppBarcodeManager

//region ShohinRegistEditorActionListener
internal class ShohinRegistEditorActionListener(private val activity: ShohinRegistClass, val imm: InputMethodManager) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            // A second Done while a lookup is running only beeps and vibrates, and the event is
            // consumed.
            if(activity.isScanProcessing){
                //ビープ音とバイブ機能を作動
                activity.errorBeepVib()
                return true
            }
            activity.isScanProcessing = true //スキャン処理中フラグをオン
            AppBarcodeManager.disableTriggerKey() //トリガーキーを無効化
            activity.binding.textNumber3.setEnabled(true)
            activity.binding.focusView.requestFocus()

            // Pending edits are checked only when a record is loaded. A result of 0 continues to
            // the lookup, -1 restores the previous barcodes, and any other value skips both.
            val contFlg = if (activity.flgUPDStts == true) activity.preSaveContorol() else 0
            if (contFlg == 0) {
                // The barcode reaches dispShohin through appExtVar and is blanked again straight
                // after the lookup.
                activity.myApp.appExtVar.BARCD1 = activity.binding.textBARCD1b.getText().toString()
                activity.myApp.appExtVar.BARCD2 = ""
                activity.flgUPDStts = activity.dispShohin()
                var flgKPSearch = true
                // When the product is found, inspection data loads and dispShohin runs again;
                // suryoCheck is then skipped only if dispKenpin returned false.
                if (activity.flgUPDStts == true) {
                    flgKPSearch = activity.dispKenpin()
                    activity.dispShohin()
                }
                activity.myApp.appExtVar.BARCD1 = ""
                activity.myApp.appExtVar.BARCD2 = ""
                if (flgKPSearch == true) {
                    activity.suryoCheck()
                }
            } else if (contFlg == -1) {
                // 変更前のバーコードに戻す
                activity.binding.textBARCD1b.setText(activity.gPreBARCD1, TextView.BufferType.NORMAL)
                activity.binding.textBARCD2b.setText(activity.gPreBARCD2, TextView.BufferType.NORMAL)
            }
            activity.ProgressID = 0
        }
        // Runs for every action id; GYMNO values not listed here leave focus untouched by this
        // block.
        when (activity.myApp.appExtVar.GYMNO) {
            "11", "21", "31" ->
                activity.binding.textNumber3.requestFocus()
            "12", "32" ->
                activity.binding.textNumber1b.requestFocus()
            "22", "4", "5" ->
                activity.binding.textNumber3.requestFocus()
            "6" ->
                activity.binding.textNumber2b.requestFocus()
        }
        //キーボードを閉じる。
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        //キーボード処理のシステムバーの恒久化処理
        activity.hideSystemUI()

        //タグ付きのダイアログ表示中はブロックしたままにする
        if (activity.dialogFragment == null || activity.dialogFragment!!.tag.isNullOrEmpty()) {
            activity.isScanProcessing = false //スキャン処理中フラグを解除
            AppBarcodeManager.enableTriggerKey() //トリガーキーの無効化を解除
        }
        return true
    }
}
//endregion
