/*
 * Click listener that calls finish on the owner on every click, whichever view was tapped.
 */
package com.dorsavio.stormhtsystem.activity

import android.view.View

internal class CloseClickListener(
    private val owner: SendDataClass,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.finish()
    }
}
