/*
 * Receives decoded barcodes for ShohinRegistClass and passes them one at a time to
 * scanDataProcess, with a scanning telop shown on the UI thread around each. If a scan is already
 * in progress, the whole batch is rejected with a beep and vibration.
 */
package com.dorsavio.stormhtsystem.activity

import com.dorsavio.stormhtsystem.common.AppBarcodeData
import com.dorsavio.stormhtsystem.common.AppBarcodeEventListener
import com.dorsavio.stormhtsystem.common.AppBarcodeManager
import com.dorsavio.stormhtsystem.common.CmnProc

//region ShohinRegistEventListener
internal class ShohinRegistEventListener(private val activity: ShohinRegistClass) : AppBarcodeEventListener {
    override fun onDecodeStart() {}
    override fun onDecodeTimeout() {}

    override fun onReadData(barcodeData: List<AppBarcodeData>) {
        // スキャンデータ処理中はバイブとエラー音のみ鳴らして終了
        if (activity.isScanProcessing) {
            activity.errorBeepVib()
            return
        }
        for ((cnt, appBarcodeData) in barcodeData.withIndex()) {
            // スキャン処理中フラグをオン
            activity.isScanProcessing = true
            // トリガキーを無効化
            AppBarcodeManager.disableTriggerKey()
            //通知（開始・終了の通知で同じキーを共有する）
            var strKey1 = "SCNSTART" + System.currentTimeMillis()
            activity.runOnUiThread(ScanStart(strKey1))
            // スキャンされたバーコード情報を登録処理する
            val isOverwrite = cnt == 0 //最初のデータは上書き
            activity.scanDataProcess(appBarcodeData.data!!, appBarcodeData.type!!, isOverwrite)
            //通知
            strKey1 = "SCNSTOPD" + System.currentTimeMillis()
            // After each code, a dialog stored in dialogFragment ends the loop, and the remaining
            // codes in the batch are dropped.
            activity.runOnUiThread(ScanStop(strKey1))

            // ダイアログが表示された場合は次のデータは処理しない
            if (activity.dialogFragment != null) break
        }
    }

    //通知
    internal inner class ScanStart(private val strKey: String) : Runnable {
        override fun run() {
            activity.hideSoftKeyboard()
            CmnProc.ShowTelop(activity.binding.Telop, "スキャン中...", activity)
        }
    }

    //通知
    internal inner class ScanStop(private val strKey: String) : Runnable {
        override fun run() {
            CmnProc.HideTelop(activity.binding.Telop)
        }
    }
}
//endregion
