/*
 * Lists inspection plans by number, date and partner name, highlights the row whose SELFLG is 1,
 * and reports taps through onClick. Each submitted list is diffed by ROWID. A row is rebound when
 * any of its fields, including SELFLG, differs.
 */
package com.dorsavio.stormhtsystem.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.db.NykYtiListRec

/**
 * 検品予定一覧（選択行 SELFLG=1 を強調。相手先欄の見出しは画面が GYMNO で付ける）
 */
class NykYtiListAdapter(private val gymno: String, private val onClick: (NykYtiListRec) -> Unit) :
    ListAdapter<NykYtiListRec, NykYtiListAdapter.ViewHolder>(DIFF) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textREGNO: TextView = view.requireViewById(R.id.textREGNO)
        val textYTIDATE: TextView = view.requireViewById(R.id.textYTIDATE)
        val textAITSKNM: TextView = view.requireViewById(R.id.textAITSKNM)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.nykytilist_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = getItem(position)
        holder.textREGNO.text = rec.REGNO
        holder.textYTIDATE.text = rec.YTIDATE
        holder.textAITSKNM.text = rec.AITSKNM
        // The background is set in both branches because recycled views keep their old color;
        // without the transparent case, a reused row could stay highlighted.
        holder.itemView.setBackgroundColor(if (rec.SELFLG == 1) Color.rgb(0xBB, 0xDE, 0xFB) else Color.TRANSPARENT)
        // The listener captures the record bound at this moment, so a tap reports that row's data;
        // rebinding replaces the listener with one for the new record.
        holder.itemView.setOnClickListener { onClick(rec) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<NykYtiListRec>() {
            override fun areItemsTheSame(oldItem: NykYtiListRec, newItem: NykYtiListRec) = oldItem.ROWID == newItem.ROWID
            override fun areContentsTheSame(oldItem: NykYtiListRec, newItem: NykYtiListRec) = oldItem == newItem
        }
    }
}
