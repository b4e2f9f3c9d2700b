/*
 * Delivers a chosen module DataItem, which may be null, to its listener.
 */
package com.miviza.v2programmer.callback

import com.miviza.v2programmer.model.login.propertymodules.DataItem

interface OnModuleClickListener {
    fun onModuleClickListener(itemData: DataItem?)
}
