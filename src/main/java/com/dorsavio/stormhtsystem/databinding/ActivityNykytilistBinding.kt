/*
 * Looks up the views of activity_nykytilist, a RecyclerView, one text field and four funcPanel
 * buttons, through requireViewById. Any missing id throws while inflate runs.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R

/** activity_nykytilist のビューバインディング */
class ActivityNykytilistBinding private constructor(val root: View) {
    val recyclerview: RecyclerView = root.requireViewById(R.id.recyclerview)
    val ListFldName2: TextView = root.requireViewById(R.id.ListFldName2)
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // Inflated without a parent, so the caller attaches root itself.
        fun inflate(inflater: LayoutInflater) = ActivityNykytilistBinding(inflater.inflate(R.layout.activity_nykytilist, null, false))
    }
}
