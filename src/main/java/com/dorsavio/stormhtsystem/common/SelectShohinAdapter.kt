/*
 * Shows PDSHOM search results in a RecyclerView, one select_shohin_item row per item, and passes a
 * tapped row to the view model's onSelected. As a ListAdapter, it takes new lists through
 * submitList and diffs them with DIFF off the main thread, rebinding only the rows that changed.
 */
package com.dorsavio.stormhtsystem.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.db.PDSHOM

/**
 * 商品検索の結果（行のタップでその商品を選ぶ）
 */
class SelectShohinAdapter(private val lifecycleOwner: LifecycleOwner, private val viewModel: SelectShohinViewModel) :
    ListAdapter<PDSHOM, SelectShohinAdapter.ViewHolder>(DIFF) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws when the row layout lacks the id, so a layout mismatch fails as
         * soon as a row is created.
         */
        val textSHOCD: TextView = view.requireViewById(R.id.textSHOCD)
        val textSHONM: TextView = view.requireViewById(R.id.textSHONM)
        val textBARCD: TextView = view.requireViewById(R.id.textBARCD)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.select_shohin_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.textSHOCD.text = item.SHOCD
        holder.textSHONM.text = item.SHONM
        // The two codes are joined with a space and then trimmed, so an empty second code leaves
        // only the first: "4901" and "" give "4901".
        holder.textBARCD.text = (item.BARCD1 + " " + item.BARCD2).trim()
        // The listener is set on every bind, so it captures the item now in this row rather than
        // one from before the row was recycled.
        holder.itemView.setOnClickListener { viewModel.onSelected(item) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<PDSHOM>() {
            // Rows match by SHOCD, and equals then decides whether a matched row must be rebound.
            override fun areItemsTheSame(oldItem: PDSHOM, newItem: PDSHOM) = oldItem.SHOCD == newItem.SHOCD
            override fun areContentsTheSame(oldItem: PDSHOM, newItem: PDSHOM) = oldItem == newItem
        }
    }
}
