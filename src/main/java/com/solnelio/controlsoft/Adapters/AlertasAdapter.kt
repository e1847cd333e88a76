/*
 * Shows alert records (Panico) as rows of a RecyclerView. ListAdapter holds the current list, and
 * PanicoDiffCallback decides which rows changed when a new list is submitted. Each row is inflated
 * from item_alerta and filled by AlertaViewHolder.bind. A tap anywhere on the row goes to the
 * Interaction given to the constructor, with the row's position and its item.
 */
package com.solnelio.controlsoft.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.solnelio.controlsoft.Models.Panico
import com.solnelio.controlsoft.R

class AlertasAdapter(private val interaction: Interaction) :
    ListAdapter<Panico, AlertasAdapter.AlertaViewHolder>(PanicoDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AlertaViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_alerta, parent, false)
    )

    override fun onBindViewHolder(holder: AlertaViewHolder, position: Int) {
        val item = getItem(position)
        // The listener is set again on every bind because holders are reused for other items. The
        // position is read from the holder when the tap happens, not when the row is bound.
        holder.itemView.setOnClickListener { interaction.onItemSelected(holder.adapterPosition, item) }
        holder.bind(item)
    }

    class AlertaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Panico) {
            itemView.findViewById<TextView>(R.id.tv_numero).text = item.id
            itemView.findViewById<TextView>(R.id.tv_tipo).text = item.vc_panico
            itemView.findViewById<TextView>(R.id.tv_estatus).text = item.vc_estatus
            itemView.findViewById<TextView>(R.id.tv_fecha).text = item.dt_fecha
        }
    }

    interface Interaction {
        fun onItemSelected(position: Int, item: Panico)
    }

    private class PanicoDiffCallback : DiffUtil.ItemCallback<Panico>() {
        /**
         * Rows are matched by id, so an item whose status changed under the same id is redrawn in
         * place rather than removed and inserted.
         */
        override fun areItemsTheSame(oldItem: Panico, newItem: Panico) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Panico, newItem: Panico) = oldItem == newItem
    }
}
