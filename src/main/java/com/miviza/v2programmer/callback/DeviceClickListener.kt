/*
 * Reports a tapped device row's position; ModuleListAdapter calls it after updating selection.
 */
package com.miviza.v2programmer.callback

interface DeviceClickListener {
    fun onDeviceClick(pos: Int)

}
