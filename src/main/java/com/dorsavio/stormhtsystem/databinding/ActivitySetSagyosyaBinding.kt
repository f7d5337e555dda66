/*
 * Looks up the views of activity_set_sagyosya: two rows, three EditText inputs, label and name
 * texts, a message text and four funcPanel buttons. Only inflate builds an instance, and
 * requireViewById throws if any id is missing from the layout.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorsavio.stormhtsystem.R

/** activity_set_sagyosya のビューバインディング */
class ActivitySetSagyosyaBinding private constructor(val root: View) {
    /**
     * Each row's LinearLayout is kept next to its fields, so the whole row can be handled as one
     * view.
     */
    val rowTNTCD: LinearLayout = root.requireViewById(R.id.rowTNTCD)
    val textTNTCD: EditText = root.requireViewById(R.id.textTNTCD)
    val textSDATE: EditText = root.requireViewById(R.id.textSDATE)
    val rowAITSK: LinearLayout = root.requireViewById(R.id.rowAITSK)
    val labelAITSK: TextView = root.requireViewById(R.id.labelAITSK)
    val textAITSKCD: EditText = root.requireViewById(R.id.textAITSKCD)
    val textAITSKNM: TextView = root.requireViewById(R.id.textAITSKNM)
    val textMessage: TextView = root.requireViewById(R.id.textMessage)
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // Inflated without a parent, so the caller must attach root itself.
        fun inflate(inflater: LayoutInflater) = ActivitySetSagyosyaBinding(inflater.inflate(R.layout.activity_set_sagyosya, null, false))
    }
}
