/*
 * Holds one connected BluetoothPeripheral together with the nonce and signature received from it.
 * The peripheral is fixed when the object is built. The nonce and signature start null and can be
 * replaced any number of times through their setters.
 */
package com.miviza.v2programmer.modules;

import com.welie.blessed.BluetoothPeripheral;

/**
 * The module of the current connection, with the nonce and signature it sent.
 */
public class ConnectedPeripheral {

    private final BluetoothPeripheral peripheral;
    private String nonce;
    private String signature;

    public ConnectedPeripheral(BluetoothPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    public BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
