/*
 * Looks up the views of activity_kenpin_yotei_gaiyo once and keeps them as typed fields for the
 * activity. Only inflate builds an instance, and every lookup uses requireViewById, which throws
 * when the layout lacks the id, so a missing view fails at inflate time.
 */
package com.dorsavio.stormhtsystem.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R

/** activity_kenpin_yotei_gaiyo のビューバインディング */
class ActivityKenpinYoteiGaiyoBinding private constructor(val root: View) {
    val textREGNO: TextView = root.requireViewById(R.id.textREGNO)
    val textYTIDATE: TextView = root.requireViewById(R.id.textYTIDATE)
    val labelAITSK: TextView = root.requireViewById(R.id.labelAITSK)
    val textAITSKNM: TextView = root.requireViewById(R.id.textAITSKNM)
    val recyclerview: RecyclerView = root.requireViewById(R.id.recyclerview)
    val textMessage: TextView = root.requireViewById(R.id.textMessage)
    val funcPanel1: Button = root.requireViewById(R.id.funcPanel1)
    val funcPanel2: Button = root.requireViewById(R.id.funcPanel2)
    val funcPanel3: Button = root.requireViewById(R.id.funcPanel3)
    val funcPanel4: Button = root.requireViewById(R.id.funcPanel4)

    companion object {
        // With no parent, the layout_ attributes on the root are not applied; the caller attaches
        // root itself, for example with setContentView.
        fun inflate(inflater: LayoutInflater) = ActivityKenpinYoteiGaiyoBinding(inflater.inflate(R.layout.activity_kenpin_yotei_gaiyo, null, false))
    }
}
