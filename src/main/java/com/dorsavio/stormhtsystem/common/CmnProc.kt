/*
 * Holds shared UI helpers: static functions that show and hide a telop on a TextView, plus
 * per-instance tap debouncing, an OK message box and an error beep. lastTap is the only state, so
 * each CmnProc instance debounces its own taps.
 */
package com.dorsavio.stormhtsystem.common

import android.app.AlertDialog
import android.content.Context
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.TextView

/**
 * 共通処理
 */
class CmnProc {
    companion object {
        // この間隔(ms)より短い連続タップは無視する
        private const val RAPID_TAP_MS = 500L

        // テロップを表示する
        fun ShowTelop(view: TextView, msg: String, context: Context) {
            view.text = msg
            view.visibility = View.VISIBLE
        }

        // テロップを消す
        fun HideTelop(view: TextView) {
            view.text = ""
            // INVISIBLE keeps the view's space in the layout, so nothing around it moves.
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * Starting at -RAPID_TAP_MS lets the first tap pass, because elapsedRealtime is never
     * negative.
     */
    private var lastTap = -RAPID_TAP_MS

    // 連打判定: 前回のタップから間もない場合 true（振動で知らせる）
    fun chkRapidtap(vib: Vibrator? = null): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A rejected tap leaves lastTap unchanged, so the window counts from the last accepted
        // tap. Taps at 1000 and 1300 ms give 300 < 500, so the second is rapid; a tap at 1550 ms
        // passes.
        if (now - lastTap < RAPID_TAP_MS) {
            vib?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            return true
        }
        lastTap = now
        return false
    }

    // メッセージボックス（OK で onOk を実行）
    fun msgbox(ctx: Context, title: String, message: String, onOk: () -> Unit) {
        // show() returns at once, and onOk runs later, only when OK is pressed.
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> onOk() }
            .setCancelable(false)
            .show()
    }

    // エラー音（単発）
    fun beepErrorSingle() {
        BeepGenerator.getInstance().beep(1, 880, "1/300")
    }
}
