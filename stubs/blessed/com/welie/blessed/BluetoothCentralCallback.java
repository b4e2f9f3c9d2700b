/*
 * Stand-in for the com.welie.blessed BLE library, which no registry here serves in the form the
 * app calls. Written on android.bluetooth; only the members the app uses. See README.md.
 */
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

/**
 * Events of a BluetoothCentral, delivered on its Handler. Every method does nothing by default.
 */
public abstract class BluetoothCentralCallback {

    /** The peripheral is connected and its services are discovered. */
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    /** The connection ended before the services were discovered. */
    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    /** A scan found a peripheral whose name matches. */
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    /** A running scan was stopped. */
    public void onScannedStop() {
    }
}
