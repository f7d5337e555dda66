/*
 * Looks up the message text and four funcPanel buttons of activity_recieve; requireViewById throws
 * at inflate time on a missing id.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dorsavio.stormhtsystem.R

/** activity_recieve のビューバインディング */
class ActivityRecieveBinding private constructor(val root: View) {
    val textMessage: TextView = root.requireViewById(R.id.textMessage)
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // Inflated without a parent; the caller attaches root itself.
        fun inflate(inflater: LayoutInflater) = ActivityRecieveBinding(inflater.inflate(R.layout.activity_recieve, null, false))
    }
}
