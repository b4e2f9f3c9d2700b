/*
 * Callbacks through which a Bluetooth LE layer reports connection, scan stop, each found device
 * with its peripheral, results, nonce and battery level.
 */
package com.miviza.v2programmer.callback

import android.bluetooth.le.ScanResult

import com.miviza.v2programmer.modules.BluetoothResult
import com.welie.blessed.BluetoothPeripheral

interface BleListener{

    fun onConnect()

    fun onScanStopped()

    fun onDeviceList(scanresult: ScanResult, peripheral: BluetoothPeripheral)

    fun onFeedback(result: BluetoothResult)

    fun onNonce()

    fun onBatteryUpdate(batteryLevel: Double)

}
