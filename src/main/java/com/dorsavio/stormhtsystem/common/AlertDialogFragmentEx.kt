/*
 * Builds a non-cancelable platform AlertDialog inside a DialogFragment, using texts kept in its
 * arguments. newInstance packs the texts into arguments, and the two setters store click listeners
 * in fields. onCreateDialog reads both when it builds the dialog, so the listeners must be set
 * before the fragment is shown.
 */
package com.dorsavio.stormhtsystem.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * ボタンごとのリスナーを持つ警告ダイアログ（null のボタンは出さない。取り消し不可）
 */
class AlertDialogFragmentEx : DialogFragment() {
    companion object {
        fun newInstance(requestCode: Int, title: String, message: String, positiveText: String?,
                        negativeText: String?, neutralText: String?): AlertDialogFragmentEx {
            val dialog = AlertDialogFragmentEx()
            dialog.arguments = Bundle().apply {
                putInt("requestCode", requestCode)
                putString("title", title)
                putString("message", message)
                putString("positive", positiveText)
                putString("negative", negativeText)
                putString("neutral", neutralText)
            }
            // Back presses and touches outside do not close the dialog; only a button does.
            dialog.isCancelable = false
            return dialog
        }
    }

    /**
     * The listeners live only in this instance and not in the arguments, so the system does not
     * carry them over when it recreates the fragment.
     */
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    fun setOnPositeiveListener(listener: DialogInterface.OnClickListener) {
        positiveListener = listener
    }

    fun setOnNegativeListener(listener: DialogInterface.OnClickListener) {
        negativeListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
        args.getString("positive")?.let { builder.setPositiveButton(it, positiveListener) }
        args.getString("negative")?.let { builder.setNegativeButton(it, negativeListener) }
        // The neutral button has no listener, so pressing it only dismisses the dialog.
        args.getString("neutral")?.let { builder.setNeutralButton(it, null) }
        return builder.create()
    }
}
