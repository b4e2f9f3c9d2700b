/*
 * Drives a single shared BLE central. It scans by name, connects to a peripheral or a MAC address,
 * enables notifications on a UART-style service and on the standard battery level, and writes
 * string commands. Notification chunks are buffered until CR LF, parsed into a BluetoothResult,
 * and sent to the static listener: the first nonce per connection goes to onNonce, everything else
 * to onFeedback. connectedPeripheral exists only between the connect and disconnect callbacks, so
 * sendPayload and disconnectDevice must be called while connected. getInstance with a listener
 * should come before connecting, because the last listener registered receives all events.
 */
package com.miviza.v2programmer.modules;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.primitives.Bytes;
import com.miviza.v2programmer.callback.BleListener;
import com.welie.blessed.BluetoothCentral;
import com.welie.blessed.BluetoothCentralCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;

import java.util.UUID;

public class BluetoothHandler {
    /**
     * Service holding the RX characteristic that sendPayload writes to and the notify
     * characteristic whose chunks form messages.
     */
    private static final UUID OK_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Standard Bluetooth Battery Service; its Battery Level characteristic (0x2A19) is subscribed
     * in onServicesDiscovered unless type is 1.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private static BluetoothHandler instance = null;

    private final String TAG = BluetoothHandler.class.getSimpleName();


    private Context context;
    private BluetoothCentral central;

    private static final UUID OK_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID OK_NOTIFY_CHARACTERIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID BATTERY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");


    /**
     * Static and shared by every caller. Each getInstance(context, listener) call overwrites it,
     * while getInstance(context) keeps the previous one.
     */
    private static BleListener callback;

    /**
     * Delay in milliseconds before a scan is stopped; 0 means no automatic stop. It persists, so
     * scanForDevices(mac) reuses the last timeout given to the two-argument overload.
     */
    private static int scanTimeout = 0;

    /**
     * Set by the connectDevices overloads; a value of 1 skips the battery notification
     * subscription.
     */
    private int type = 0;

    private boolean backpressDeviceDisconnect = false;

    /**
     * Non-null only between onConnectedPeripheral and onDisconnectedPeripheral.
     */
    private ConnectedPeripheral connectedPeripheral = null;

    private BluetoothHandler(Context context) {
        this.context = context;
        // Handler() binds to the calling thread's Looper, so the first getInstance call must come
        // from a thread that has one, such as the main thread.
        central = new BluetoothCentral(context, bluetoothCentralCallback,  new Handler());
    }

    /**
     * Holds notification chunks until a CR LF arrives; it is cleared after a complete message and
     * on disconnect.
     */
    private byte[] data = null;

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.e("connected","connected");
            // Replaces any earlier wrapper; this wrapper's nonce is what onCharacteristicUpdate
            // checks before accepting a nonce.
            connectedPeripheral = new ConnectedPeripheral(peripheral);
            if(callback != null) callback.onConnect();
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final int status) {
            Log.e("connected","connectedfailed");
            if(callback != null){
            }
        }

        @Override
        public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, final int status) {
            connectedPeripheral = null;
            // Discards any half-received message so it cannot prefix the first chunk of the next
            // connection.
            data = null;
            if(callback != null){
            }
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            // getName() can be null for unnamed devices, and the log then shows "null".
            Log.i(TAG, "PERIPHERRERRAL : " + scanResult.getDevice().getName());
            if(callback != null){
                callback.onDeviceList(scanResult, peripheral);
            }
        }

        @Override
        public void onScannedStop() {
            if(callback != null){
                callback.onScanStopped();
            }
            super.onScannedStop();
        }
    };

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback(){
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral){
            // Notifications are enabled only when the UART-style service exists; otherwise the
            // link stays open but no messages arrive.
            if(peripheral.getService(OK_SERVICE_UUID) != null){
                Log.i(TAG, "set notify");

                peripheral.setNotify(peripheral.getCharacteristic(OK_SERVICE_UUID, OK_NOTIFY_CHARACTERIC_UUID), true);
                if(type != 1) {
                    peripheral.setNotify(peripheral.getCharacteristic(BATTERY_SERVICE_UUID, BATTERY_NOTIFY_CHARACTERISTIC_UUID), true);
                }
            }
        }

        @Override
        public void onNotificationStateUpdate(final BluetoothPeripheral peripheral, final BluetoothGattCharacteristic characteristic, final int status) {
            // Any failure to enable notifications drops the connection.
            if(status == BluetoothGatt.GATT_SUCCESS){
                if(characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID)){
                    Log.e("battery", characteristic.getUuid()+"");
                }
                if(callback != null){
                }
            } else {
                disconnectDevice();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, final byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            if(callback != null) {
                // A failed write drops the connection, but only while a listener is registered.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectDevice();
                    Log.e("batterysucccess", characteristic.getUuid()+"");

                }
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
            // With no listener, incoming chunks are discarded rather than buffered.
            if(callback != null){
                if(characteristic.getUuid().equals(OK_NOTIFY_CHARACTERIC_UUID)){
                    // The first chunk is kept by reference; later chunks are concatenated into a
                    // new array.
                    if(data == null) data = value;
                    else data = Bytes.concat(data, value);

                    Log.i(TAG, "GOT DATA");

                    // A message is complete once it ends with CR LF
                    if(data.length >= 2 && data[data.length - 2] == 13 && data[data.length - 1] == 10){
                        Log.d(TAG, new String(data));

                        // BluetoothResult parses only messages longer than 130 bytes; shorter ones
                        // yield an invalid result with a null type, which falls through to
                        // onFeedback.
                        BluetoothResult result = new BluetoothResult(data, peripheral.getName());

                        Log.i(TAG, String.valueOf(result.getType()));

                        // isValid() is checked first, so getType() is non-null here. Only the
                        // first nonce of a connection is stored; later nonce messages go to
                        // onFeedback.
                        if(result.isValid() && result.getType().equals("nonce") && connectedPeripheral.getNonce() == null){
                            connectedPeripheral.setNonce(result.getPayload());
                            connectedPeripheral.setSignature(result.getSignature());
                            callback.onNonce();
                        } else {
                            Log.i(TAG, "FEEDBACK");
                            callback.onFeedback(result);
                        }

                        data = null;
                    }
                } else if (characteristic.getUuid().equals(BATTERY_NOTIFY_CHARACTERISTIC_UUID)){
                    // A single-byte battery value is widened to double; values of any other length
                    // are ignored.
                    if(value.length == 1)callback.onBatteryUpdate(value[0]);
                }

            }
        }
    };

    /**
     * The context is used only on first creation (as its application context); the listener is
     * replaced on every call.
     */
    public static synchronized BluetoothHandler getInstance(Context context, BleListener listener) {
        if (instance == null) {
            instance = new BluetoothHandler(context.getApplicationContext());
        }
        callback = listener;
        return instance;
    }

    public static synchronized BluetoothHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Requires an active connection. The string is encoded with the platform default charset and
     * sent in one write; a failed write triggers disconnectDevice via onCharacteristicWrite.
     */
    public void sendPayload(String payload){
        BluetoothGattCharacteristic characteristic =  connectedPeripheral.getPeripheral().getCharacteristic(OK_SERVICE_UUID, OK_RX_CHARACTERISTIC_UUID);
        byte[] byteArray = payload.getBytes();
        connectedPeripheral.getPeripheral().writeCharacteristic(characteristic, byteArray, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void scanDevices(String macAddress){
        Log.i(TAG, macAddress.trim());
        central.startPairingPopupHack();

        // The given string is used as a device-name filter, not as an address.
        central.scanForPeripheralsWithNames(new String[]{macAddress}, 65);

        Handler handler = new Handler();
        Log.i(TAG, Integer.toString(scanTimeout));

        // postDelayed takes milliseconds, so a timeout of 5000 stops the scan after five seconds.
        if(scanTimeout > 0) {
            Log.d(TAG, "Scan timeout is" + Integer.toString(scanTimeout));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    central.stopScan();
                }
            }, scanTimeout);
        }
    }

    public void scanForDevices(String macAddress){
        scanDevices(macAddress);
    }

    /**
     * The timeout is stored statically and also applies to later single-argument scans.
     */
    public void scanForDevices(String macAddress, int timeout){
        scanTimeout = timeout;
        scanDevices(macAddress);
    }

    public void stopScan(){
        central.stopScan();
    }

    public void connectDevices(BluetoothPeripheral peripheral) {
        // Resetting type to 0 means the battery notification is enabled for this connection.
        type = 0;
        central.connectPeripheral(peripheral, peripheralCallback);
    }


    public void connectDevices(String macAddress) {
        type = 0;
        // Drop the 3-character prefix and insert a colon after every byte pair
        Log.i(TAG, macAddress.substring(3).replaceAll("..(?!$)", "$0:"));
        // Example: "XYZ001122334455" becomes "001122334455" and then "00:11:22:33:44:55", since
        // the regex matches each pair that is not at the end. An input shorter than three
        // characters throws.
        final BluetoothPeripheral peripheral = central.getPeripheral(macAddress.substring(3).replaceAll("..(?!$)", "$0:"));
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    /**
     * Passing 1 skips the battery subscription when services are discovered.
     */
    public void connectDevices(BluetoothPeripheral peripheral, int type) {
        this.type = type;
        central.connectPeripheral(peripheral, peripheralCallback);
    }

    public void disconnectDevice() {
        backpressDeviceDisconnect = true;
        // Requires an active connection. State is cleared only when onDisconnectedPeripheral fires
        // afterwards.
        central.cancelConnection(connectedPeripheral.getPeripheral());
    }

    /**
     * Returns null whenever no peripheral is connected.
     */
    public ConnectedPeripheral getConnectedPeripheral(){
        return connectedPeripheral;
    }

}
