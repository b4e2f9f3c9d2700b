/*
 * Shows Elevator items as RecyclerView rows from the item_elevator_new layout. Each row shows the
 * item's title and passes a tap on the row, with that item, to the OnElevatorClickListener. A null
 * list counts as empty.
 */
package com.miviza.v2programmer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miviza.v2programmer.R
import com.miviza.v2programmer.callback.OnElevatorClickListener
import com.miviza.v2programmer.data.Api.model.elevators.Elevator

class AllElevatorsListAdapter(
    var context: Context?,
    private var moduleList: ArrayList<Elevator>?,
    private var moduleClickListener: OnElevatorClickListener?
) : RecyclerView.Adapter<AllElevatorsListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_elevator_new, parent, false)
        )
    }

    /**
     * A null list yields 0 rows, so onBindViewHolder is never called with a null list.
     */
    override fun getItemCount(): Int = moduleList?.size ?: 0

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(moduleList?.get(position))
    }


    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(module: Elevator?) {

            // A null module or title leaves the name text empty.
            itemView.findViewById<TextView>(R.id.moduleName)?.text = module?.title

            // The listener is set again on every bind. A recycled row therefore reports the item
            // it shows now, not the one it showed before.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    moduleClickListener?.onElevatorClickListener(module)
                }
            })
        }
    }
}
