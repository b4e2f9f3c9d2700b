/*
 * Wraps one target device as a BLE listener. The device has a title, a type (which defaults to
 * "room") and a list of MACs. open() hands this object to the shared BluetoothHandler, so every
 * later connection event for that handler comes back to it. The type checks in the callbacks split
 * behaviour between "room" and "elevator" modules.
 */
package com.miviza.v2programmer.modules;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.miviza.v2programmer.callback.BleListener;
import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;

public class BleModule implements BleListener {

    private BluetoothPeripheral peripheral;
    private String title;
    private String type = "room";
    private ArrayList<String> macs;
    private Context context;

    /**
     * A void method rather than a constructor. It fills the fields only when it is called
     * explicitly; until then context, title and macs stay null and type stays "room".
     */
    public void BleModule(Context context, String title, String type, ArrayList<String> macs) {
        this.context = context;
        this.title = title;
        this.type = type;
        this.macs = macs;
    }

    public void setPeripheral(BluetoothPeripheral peripheral){
        this.peripheral = peripheral;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public ArrayList<String> getMacs() {
        return macs;
    }

    public void open() {
        // Registering this object replaces whatever listener the singleton held, so events from
        // any connection now reach this module only.
        BluetoothHandler bluetoothHandler = BluetoothHandler.getInstance(context, this);
        if (peripheral != null) {
            bluetoothHandler.connectDevices(peripheral);
        } else {
            // With no peripheral set, the title is handed to connectDevices(String). That method
            // drops its first three characters and formats the rest as a colon-separated MAC
            // address.
            bluetoothHandler.connectDevices(title);
        }
    }

    @Override
    public void onConnect() {
        if (type.equals("elevator")) {

        }
    }

    @Override
    public void onDeviceList(ScanResult result, BluetoothPeripheral peripheral) {

    }

    @Override
    public void onNonce() {
        if (type.equals("room")) {

        }
    }

    @Override
    public void onBatteryUpdate(double voltage) {
        if (type.equals("room")) {

        }
    }

    @Override
    public void onFeedback(BluetoothResult result) {
        if (type.equals("room")) {

        }
    }

    @Override
    public void onScanStopped() {

    }

}
