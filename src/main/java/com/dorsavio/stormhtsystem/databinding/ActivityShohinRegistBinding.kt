/*
 * Holds direct references to the views of the product registration screen. They are looked up once
 * from an inflated layout, so callers can read and write the barcode fields, the three numeric
 * inputs and their labels, the telop line and the four function buttons without repeated lookups.
 * Instances come only from inflate, because the constructor is private.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorsavio.stormhtsystem.R

/** activity_shohin_regist のビューバインディング */
class ActivityShohinRegistBinding private constructor(val root: View) {
    /**
     * requireViewById throws instead of returning null, so a layout missing any of these ids fails
     * when the binding is built, not later on first use.
     */
    val textAITSKNM: TextView = root.requireViewById(R.id.textAITSKNM)
    val textBARCD1b: EditText = root.requireViewById(R.id.textBARCD1b)
    val textBARCD2b: EditText = root.requireViewById(R.id.textBARCD2b)
    val textSHONM: TextView = root.requireViewById(R.id.textSHONM)
    val labelNumber1: TextView = root.requireViewById(R.id.labelNumber1)
    val labelNumber2: TextView = root.requireViewById(R.id.labelNumber2)
    val labelNumber3: TextView = root.requireViewById(R.id.labelNumber3)
    val textNumber1b: EditText = root.requireViewById(R.id.textNumber1b)
    val textNumber2b: EditText = root.requireViewById(R.id.textNumber2b)
    val textNumber3: EditText = root.requireViewById(R.id.textNumber3)
    val focusView: View = root.requireViewById(R.id.focusView)
    val Telop: TextView = root.requireViewById(R.id.Telop)
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // The layout is inflated with no parent and is not attached, so the caller must attach
        // root itself, for example with setContentView(binding.root).
        fun inflate(inflater: LayoutInflater) = ActivityShohinRegistBinding(inflater.inflate(R.layout.activity_shohin_regist, null, false))
    }
}
