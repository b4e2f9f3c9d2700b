/*
 * Stand-in for the com.welie.blessed BLE library, which no registry here serves in the form the
 * app calls. Written on android.bluetooth; only the members the app uses. See README.md.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Scans for peripherals by name and connects to them. Every callback runs on the given Handler.
 */
public class BluetoothCentral {

    final Context context;
    final BluetoothCentralCallback callback;
    final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private String[] scanNames;
    private ScanCallback scanCallback;

    public BluetoothCentral(Context context, BluetoothCentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Some phones ask to pair when a module is first connected; nothing here needs to be done
     * against that, so this does nothing.
     */
    public void startPairingPopupHack() {
    }

    /**
     * Starts a scan, in place of any running one, that reports every peripheral whose advertised
     * name starts with one of the names: "OK:" finds every module, a whole name finds that one.
     * The second argument is taken for the caller's sake and has no effect here.
     */
    public void scanForPeripheralsWithNames(String[] names, int unused) {
        stopScanning();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        scanNames = names;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanCallback != this || !matches(result.getDevice().getName())) return;
                BluetoothPeripheral peripheral = getPeripheral(result.getDevice());
                handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
    }

    private boolean matches(String name) {
        if (name == null || scanNames == null) return false;
        for (String prefix : scanNames) {
            if (prefix != null && name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Stops the running scan, if any, and reports it through onScannedStop. */
    public void stopScan() {
        if (stopScanning()) handler.post(callback::onScannedStop);
    }

    private boolean stopScanning() {
        if (scanCallback == null) return false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
        return true;
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }

    /** The peripheral at a Bluetooth address such as "A1:B2:C3:D4:E5:F6". */
    public BluetoothPeripheral getPeripheral(String address) {
        return getPeripheral(adapter.getRemoteDevice(address));
    }

    private BluetoothPeripheral getPeripheral(BluetoothDevice device) {
        BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(this, device);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }
}
