/*
 * Wraps an AlertDialog with a single OK button in a DialogFragment. create stores the title and
 * message in arguments, which the framework keeps, so onCreateDialog can rebuild the same dialog
 * after recreation.
 */
package com.dorsavio.stormhtsystem.common

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * OK のみの確認ダイアログ
 */
class ConfirmDialog : DialogFragment() {
    companion object {
        fun create(title: String, message: String): ConfirmDialog {
            val dialog = ConfirmDialog()
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity())
            .setTitle(requireArguments().getString("title"))
            .setMessage(requireArguments().getString("message"))
            .setPositiveButton("OK", null)
            .create()
}
