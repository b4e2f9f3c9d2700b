/*
 * Stand-in for the com.welie.blessed BLE library, which no registry here serves in the form the
 * app calls. Written on android.bluetooth; only the members the app uses. See README.md.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one BluetoothPeripheral, delivered on its central's Handler. Status 0 is success.
 * Every method does nothing by default.
 */
public abstract class BluetoothPeripheralCallback {

    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    /** A notification arrived with the given value. */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }
}
