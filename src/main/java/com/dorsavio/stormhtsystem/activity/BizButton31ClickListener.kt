/*
 * Click listener that sends code 31 to the owner's bizButtonEvent when button is tapped.
 */
package com.dorsavio.stormhtsystem.activity

import android.view.View
import android.widget.Button

// button is the activity's binding.bizButton31
internal class BizButton31ClickListener(
    private val owner: SendDataClass,
    private val button: Button,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Taps while the button is activated send nothing.
        if (!button.isActivated) {
            owner.bizButtonEvent(31)
        }
    }
}
