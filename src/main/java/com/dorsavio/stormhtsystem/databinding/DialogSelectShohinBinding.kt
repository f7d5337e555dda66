/*
 * Ties the search-condition field of the product selection dialog to the view model's textCond
 * LiveData in both directions, alongside the result list and close button. Wiring happens in
 * executeBindings, which runs after a rebind request, and only once both a view model and a
 * lifecycle owner are set.
 */
package com.dorsavio.stormhtsystem.databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.common.SelectShohinViewModel

/** dialog_select_shohin のデータバインディング（textCond と viewModel.textCond を双方向に結ぶ） */
class DialogSelectShohinBinding private constructor(root: View) : ViewDataBinding(root) {
    val textCond: EditText = root.requireViewById(R.id.textCond)
    val selList: RecyclerView = root.requireViewById(R.id.selList)
    val btnClose: Button = root.requireViewById(R.id.btnClose)

    /**
     * Setting the view model schedules executeBindings through requestRebind rather than wiring
     * immediately.
     */
    var viewModel: SelectShohinViewModel? = null
        set(value) {
            field = value
            requestRebind()
        }

    /**
     * Set on the first complete wiring, so later rebinds do not add a second observer and text
     * watcher.
     */
    private var bound = false

    override fun executeBindings() {
        val vm = viewModel ?: return
        val owner = lifecycleOwner ?: return
        if (bound) return
        bound = true
        // The inequality checks here and in afterTextChanged stop an update from echoing back:
        // typing "ab" sets the LiveData to "ab", whose observer then sees the field already holds
        // "ab" and skips setText, which would otherwise fire the watcher again.
        vm.textCond.observe(owner) { if (textCond.text.toString() != it) textCond.setText(it) }
        textCond.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (vm.textCond.value != s.toString()) vm.textCond.value = s.toString()
            }
        })
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = DialogSelectShohinBinding(view)
    }
}
