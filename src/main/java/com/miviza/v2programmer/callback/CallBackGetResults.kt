/*
 * Receives scan events: each discovered device with its peripheral, and the end of scanning.
 */
package com.miviza.v2programmer.callback

import android.bluetooth.le.ScanResult

import com.welie.blessed.BluetoothPeripheral

interface CallBackGetResults {

    fun onScanStopped()

    fun deviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral)

}
