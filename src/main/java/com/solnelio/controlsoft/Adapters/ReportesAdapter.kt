/*
 * Shows report records (Denuncia) as rows of a RecyclerView. ListAdapter holds the current list,
 * and DenunciaDiffCallback decides which rows changed when a new list is submitted. Each row is
 * inflated from item_reporte and filled by ReporteViewHolder.bind. A tap anywhere on the row goes
 * to the Interaction given to the constructor, with the row's position and its item.
 */
package com.solnelio.controlsoft.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.solnelio.controlsoft.Models.Denuncia
import com.solnelio.controlsoft.R

class ReportesAdapter(private val interaction: Interaction) :
    ListAdapter<Denuncia, ReportesAdapter.ReporteViewHolder>(DenunciaDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ReporteViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_reporte, parent, false)
    )

    override fun onBindViewHolder(holder: ReporteViewHolder, position: Int) {
        val item = getItem(position)
        // The listener is set again on every bind because holders are reused for other items. The
        // position is read from the holder when the tap happens, not when the row is bound.
        holder.itemView.setOnClickListener { interaction.onItemSelected(holder.adapterPosition, item) }
        holder.bind(item)
    }

    class ReporteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Denuncia) {
            itemView.findViewById<TextView>(R.id.tv_numero).text = item.id
            itemView.findViewById<TextView>(R.id.tv_tipo).text = item.vc_denuncia
            itemView.findViewById<TextView>(R.id.tv_estatus).text = item.vc_estatus
            itemView.findViewById<TextView>(R.id.tv_fecha).text = item.dt_fecha
        }
    }

    interface Interaction {
        fun onItemSelected(position: Int, item: Denuncia)
    }

    private class DenunciaDiffCallback : DiffUtil.ItemCallback<Denuncia>() {
        /**
         * Rows are matched by id, so an item whose status changed under the same id is redrawn in
         * place rather than removed and inserted.
         */
        override fun areItemsTheSame(oldItem: Denuncia, newItem: Denuncia) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Denuncia, newItem: Denuncia) = oldItem == newItem
    }
}
