package com.miviza.v2programmer.help

import android.bluetooth.le.ScanResult

import com.welie.blessed.BluetoothPeripheral

/**
 * One module found by a scan, as the install list shows it.
 */
class Module(
    val scanResult: ScanResult?,
    var isSelected: Boolean,
    var rssi: Int,
    val blutoothperiferal: BluetoothPeripheral?
)
