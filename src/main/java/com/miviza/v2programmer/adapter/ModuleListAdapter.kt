/*
 * Shows modules in a RecyclerView with single selection. A tap clears isSelected on every Module,
 * sets it on the tapped one, reports the position to DeviceClickListener and rebinds all rows,
 * whose onBindViewHolder paints flagged rows orange and the rest white. A null list shows no rows.
 */
package com.miviza.v2programmer.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.miviza.v2programmer.R
import com.miviza.v2programmer.callback.DeviceClickListener
import com.miviza.v2programmer.help.Module

class ModuleListAdapter (var context: Context?, private var moduleList: ArrayList<Module>?, private var mCallback: DeviceClickListener): RecyclerView.Adapter<ModuleListAdapter.MyViewHolder>(){
    inner class MyViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<ConstraintLayout>(R.id.constraint_main).setOnClickListener {
                // A tap that lands before the relayout after the last full change has no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val list = moduleList as List<Module>
                // Clearing every flag first keeps one module selected: tapping row 2 after row 0
                // leaves only row 2 flagged.
                list.forEach {
                    it.isSelected = false
                }
                list[adapterPosition].isSelected = true
                mCallback.onDeviceClick(adapterPosition)
                // Rebinding all rows is what repaints the previously selected row white.
                notifyDataSetChanged()

                // Paints the tapped row orange at once, without waiting for the rebind; skipped
                // when context is null.
                val colorOrange = context?.let { it1 -> ContextCompat.getColor(it1, R.color.colorOrange) }
                val parentLayout = itemView.findViewById<ConstraintLayout>(R.id.constraint_main)
                if (colorOrange != null) {
                    parentLayout?.setBackgroundColor(colorOrange)
                }
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(module: Module?){

            itemView.findViewById<TextView>(R.id.txtModuleName)?.text = module?.scanResult?.device?.name
            // A null module or rssi shows as "null db".
            itemView.findViewById<TextView>(R.id.txtSignal)?.text = "${module?.rssi} db"
        }


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_modules, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (moduleList != null) moduleList!!.size else 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(moduleList?.get(position))

        // The is check also skips null entries, leaving their background unchanged.
        if (moduleList?.get(position) is Module) {
            // Both branches set a colour because holders are recycled, so an orange row reused for
            // an unselected module is reset to white.
            if (moduleList?.get(position)?.isSelected == true) {
                val colorOrange = context?.let { it1 -> ContextCompat.getColor(it1, R.color.colorOrange) }
                colorOrange?.let { holder.itemView.setBackgroundColor(it) }
            }else{
                val colorWhite = context?.let { it1 -> ContextCompat.getColor(it1, R.color.white) }
                colorWhite?.let { holder.itemView.setBackgroundColor(it) }
            }

        }
    }
}
