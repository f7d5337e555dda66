/*
 * Shows the detail rows of an inspection plan, one line per product with its instructed and
 * inspected counts. Each submitted list is diffed against the previous one, and only rows that
 * changed are rebound.
 */
package com.dorsavio.stormhtsystem.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.db.KenpinMeiRec

/**
 * 検品予定の明細（商品・指示数・検品数）
 */
class KenpinMeiListAdapter : ListAdapter<KenpinMeiRec, KenpinMeiListAdapter.ViewHolder>(DIFF) {

    /**
     * Holds the three text views of one kenpin_mei_item row, so binding does not look them up
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textSHONM: TextView = view.requireViewById(R.id.textSHONM)
        val textPREQTY: TextView = view.requireViewById(R.id.textPREQTY)
        val textCHKQTY: TextView = view.requireViewById(R.id.textCHKQTY)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.kenpin_mei_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = getItem(position)
        // 商品マスタにない商品はコードを出す
        holder.textSHONM.text = rec.SHONM.ifEmpty { rec.SHOCD }
        holder.textPREQTY.text = rec.PREQTY.toString()
        holder.textCHKQTY.text = rec.CHKQTY.toString()
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<KenpinMeiRec>() {
            // ROWID identifies a detail row, so a row whose CHKQTY changed counts as the same item
            // and is rebound in place, because the data-class equality below sees the new count.
            override fun areItemsTheSame(oldItem: KenpinMeiRec, newItem: KenpinMeiRec) = oldItem.ROWID == newItem.ROWID
            override fun areContentsTheSame(oldItem: KenpinMeiRec, newItem: KenpinMeiRec) = oldItem == newItem
        }
    }
}
