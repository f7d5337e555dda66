/*
 * Shows a message in a non-cancelable dialog fragment built from a custom layout. The newInstance
 * function stores the message in the fragment's arguments, and onCreateDialog reads it back and
 * builds the AlertDialog. The window stays transparent and hidden until the dialog is shown; the
 * show listener then reveals it, applies the theme's window background and sets its width.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorsavio.stormhtsystem.R

class ProgressDialog : DialogFragment() {

    companion object {
        fun newInstance(requestCode: Int, message: String): ProgressDialog {
            val dialog = ProgressDialog()
            val bundle = Bundle().apply {
                putString("message", message)
            }
            dialog.arguments = bundle
            // No target fragment is set, so this call only records the request code.
            dialog.setTargetFragment(null, requestCode)
            dialog.isCancelable = false
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If "message" is absent this is null, and the TextView is left empty.
        val message = requireArguments().getString("message")
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.fragment_progress_dialog, null)

        view.findViewById<TextView>(R.id.progress_message).text = message

        builder.setView(view)
        val dialog = builder.create()

        // 获取默认主题的背景色
        val backgroundColor = getDialogBackgroundColor()

        // 设置对话框背景为透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 预先隐藏窗口内容
        dialog.window?.decorView?.visibility = View.INVISIBLE

        // 在对话框显示后再显示窗口
        dialog.setOnShowListener {
            // requireContext below throws once the fragment is detached, so resizing is skipped
            // unless the fragment is still attached.
            if (isAdded && !isRemoving && view != null) {
                try {
                    dialog.window?.let { window ->
                        // 显示窗口内容
                        window.decorView.visibility = View.VISIBLE
                        window.setBackgroundDrawableResource(backgroundColor)

                        val params = window.attributes
                        // On a display 1080 px wide, 1080 × 0.7 = 756 px.
                        params.width = (requireContext().resources.displayMetrics.widthPixels * 0.7).toInt()
                        window.attributes = params
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return dialog
    }

    private fun getDialogBackgroundColor(): Int {
        val outValue = TypedValue()
        requireActivity().theme.resolveAttribute(android.R.attr.windowBackground, outValue, true)
        // This returns a resource ID, not a color value, which is why the show listener passes it
        // to setBackgroundDrawableResource.
        return outValue.resourceId
    }
}
