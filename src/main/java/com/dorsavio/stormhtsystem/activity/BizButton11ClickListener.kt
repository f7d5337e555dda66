/*
 * Click listener that sends code 11 to the owner's bizButtonEvent when button is tapped.
 */
package com.dorsavio.stormhtsystem.activity

import android.view.View
import android.widget.Button

// button is the activity's binding.bizButton11
internal class BizButton11ClickListener(
    private val owner: SendDataClass,
    private val button: Button,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // While the button is activated, taps are ignored and no event is sent.
        if (!button.isActivated) {
            owner.bizButtonEvent(11)
        }
    }
}
