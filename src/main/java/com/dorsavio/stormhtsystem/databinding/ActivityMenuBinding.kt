/*
 * Looks up the views of activity_menu: a header, version and title texts, twelve bizButton fields
 * and four funcPanel fields, each kept as a typed field. Only inflate builds an instance, and
 * requireViewById throws on any missing id, so construction fails at once if the layout changes.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorsavio.stormhtsystem.R

/** activity_menu のビューバインディング */
class ActivityMenuBinding private constructor(val root: View) {
    val linearHeader: LinearLayout = root.requireViewById(R.id.linearHeader)
    val textVersion: TextView = root.requireViewById(R.id.textVersion)
    val textTitle: TextView = root.requireViewById(R.id.textTitle)
    val bizButton11: Button = root.requireViewById(R.id.bizButton11)
    val bizButton12: Button = root.requireViewById(R.id.bizButton12)
    val bizButton21: Button = root.requireViewById(R.id.bizButton21)
    val bizButton22: Button = root.requireViewById(R.id.bizButton22)
    val bizButton31: Button = root.requireViewById(R.id.bizButton31)
    val bizButton32: Button = root.requireViewById(R.id.bizButton32)
    val bizButton41: Button = root.requireViewById(R.id.bizButton41)
    val bizButton42: Button = root.requireViewById(R.id.bizButton42)
    val bizButton51: Button = root.requireViewById(R.id.bizButton51)
    val bizButton52: Button = root.requireViewById(R.id.bizButton52)
    val bizButton61: Button = root.requireViewById(R.id.bizButton61)
    val bizButton62: Button = root.requireViewById(R.id.bizButton62)
    /**
     * The ids funcPanel1 to funcPanel4 recur in every binding here, so each layout must define its
     * own four.
     */
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // With no parent, the root's layout_ attributes are dropped; the caller must attach root
        // itself, for example through setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityMenuBinding(inflater.inflate(R.layout.activity_menu, null, false))
    }
}
