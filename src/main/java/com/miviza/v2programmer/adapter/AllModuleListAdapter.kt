/*
 * Shows DataItem modules as RecyclerView rows that display the room. A module whose publicKey and
 * mac are both non-empty gets an orange door icon and an orange name. Any other module gets a
 * light grey icon and the name colour from the row's layout. Each holder reads that layout colour
 * once, when it is created, so bind can restore it after a recycled row changes from a keyed
 * module to a plain one. A tap on a row passes its module to the OnModuleClickListener.
 */
package com.miviza.v2programmer.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.miviza.v2programmer.R
import com.miviza.v2programmer.callback.OnModuleClickListener
import com.miviza.v2programmer.model.login.propertymodules.DataItem

class AllModuleListAdapter(
    var context: Context?,
    private var moduleList: ArrayList<DataItem>?,
    private var moduleClickListener: OnModuleClickListener?
) : RecyclerView.Adapter<AllModuleListAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_module_new, parent, false)
        )
    }

    /**
     * A null list yields 0 rows.
     */
    override fun getItemCount(): Int = moduleList?.size ?: 0

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(moduleList?.get(position))
    }


    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // The name's colour as the row's layout gives it, put back when a recycled row shows a
        // module that is not installed.
        private val nameColors = itemView.findViewById<TextView>(R.id.moduleName)?.textColors

        fun bind(module: DataItem?) {

            // Kotlin's toString on a nullable value gives the text "null" when the module or its
            // room is null.
            itemView.findViewById<TextView>(R.id.moduleName)?.text = module?.room.toString()

            // Modules with both a public key and a MAC are highlighted
            if ((module?.publicKey?.length ?: 0 > 0) && (module?.mac?.length
                    ?: 0 > 0)
            ) {
                // Elvis binds tighter than the comparison, so a missing key counts as length 0.
                // For example, publicKey "ab" with a null mac gives 0 > 0, which is false, and the
                // row takes the grey branch.
                itemView.findViewById<ImageView>(R.id.moduleDoor)?.imageTintList =
                    context?.let {
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                it,
                                R.color.colorOrange
                            )
                        )

                    }
                itemView.findViewById<TextView>(R.id.moduleName)?.setTextColor(
                    context?.let {
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                it,
                                R.color.colorOrange
                            )
                        )

                    }
                )

            } else {

                // Rows are recycled, so the icon tint and the name's colour must be reset here;
                // otherwise a row that showed a keyed module would keep its orange icon and name.
                nameColors?.let { itemView.findViewById<TextView>(R.id.moduleName)?.setTextColor(it) }
                // The icon is tinted in every case, so a recycled row's orange tint is always
                // replaced.
                itemView.findViewById<ImageView>(R.id.moduleDoor)?.imageTintList =
                    context?.let {
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                it,
                                R.color.grey_light
                            )
                        )

                    }
            }
            // The listener is set again on each bind, so a tap reports the module the row shows
            // now.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    moduleClickListener?.onModuleClickListener(module)
                }
            })
        }
    }
}
