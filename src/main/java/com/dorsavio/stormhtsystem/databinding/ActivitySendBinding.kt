/*
 * Looks up the views of activity_send: one message text, six bizButton fields and four funcPanel
 * buttons. Construction goes only through inflate, and requireViewById throws when the layout
 * lacks any of these ids.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dorsavio.stormhtsystem.R

/** activity_send のビューバインディング（送信画面・削除画面） */
class ActivitySendBinding private constructor(val root: View) {
    val textMessage: TextView = root.requireViewById(R.id.textMessage)
    val bizButton11: Button = root.requireViewById(R.id.bizButton11)
    val bizButton12: Button = root.requireViewById(R.id.bizButton12)
    val bizButton21: Button = root.requireViewById(R.id.bizButton21)
    val bizButton31: Button = root.requireViewById(R.id.bizButton31)
    val bizButton41: Button = root.requireViewById(R.id.bizButton41)
    val bizButton51: Button = root.requireViewById(R.id.bizButton51)
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // With no parent, the root's layout_ attributes are not applied; the caller attaches root,
        // for example with setContentView.
        fun inflate(inflater: LayoutInflater) = ActivitySendBinding(inflater.inflate(R.layout.activity_send, null, false))
    }
}
