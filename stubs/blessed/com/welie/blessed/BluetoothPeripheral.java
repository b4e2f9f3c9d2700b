/*
 * Stand-in for the com.welie.blessed BLE library, which no registry here serves in the form the
 * app calls. Written on android.bluetooth; only the members the app uses. See README.md.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * One remote module. On connecting it discovers the services, then reports onServicesDiscovered
 * and onConnectedPeripheral. GATT allows one operation at a time, so notify and write requests
 * wait in a queue and each starts once the one before it has completed.
 */
@SuppressWarnings("deprecation")
public class BluetoothPeripheral {

    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothCentral central;
    private final BluetoothDevice device;
    private final Queue<Runnable> commands = new ArrayDeque<>();
    private boolean commandRunning = false;
    private BluetoothGatt gatt;
    private BluetoothPeripheralCallback callback;
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    private boolean servicesDiscovered = false;

    BluetoothPeripheral(BluetoothCentral central, BluetoothDevice device) {
        this.central = central;
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** One of BluetoothProfile's STATE_ values. */
    public int getState() {
        return state;
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        return gatt == null ? null : gatt.getService(serviceUuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Turns notifications of the characteristic on or off; onNotificationStateUpdate follows. */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
        if (descriptor == null) return false;
        enqueue(() -> {
            boolean started = gatt.setCharacteristicNotification(characteristic, enable);
            // This stub always writes the notification value, whatever the characteristic's
            // properties. Blessed writes the indication value for a characteristic that only
            // indicates, and returns false for one that supports neither.
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!started || !gatt.writeDescriptor(descriptor)) {
                post(() -> callback.onNotificationStateUpdate(this, characteristic, BluetoothGatt.GATT_FAILURE));
                completedCommand();
            }
        });
        return true;
    }

    /** Writes the value; onCharacteristicWrite follows. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (gatt == null || characteristic == null) return false;
        byte[] copy = value.clone();
        enqueue(() -> {
            // This stub queues the write for any write type. Blessed returns false when the
            // characteristic's properties lack the one that the write type needs.
            characteristic.setWriteType(writeType);
            characteristic.setValue(copy);
            if (!gatt.writeCharacteristic(characteristic)) {
                post(() -> callback.onCharacteristicWrite(this, copy, characteristic, BluetoothGatt.GATT_FAILURE));
                completedCommand();
            }
        });
        return true;
    }

    /**
     * Connecting a peripheral that is connected already reports it connected again, as a new
     * session on the same link.
     */
    void connect(BluetoothPeripheralCallback peripheralCallback) {
        callback = peripheralCallback;
        if (servicesDiscovered) {
            post(this::reportConnected);
            return;
        }
        if (state != BluetoothProfile.STATE_DISCONNECTED) return;
        state = BluetoothProfile.STATE_CONNECTING;
        servicesDiscovered = false;
        gatt = device.connectGatt(central.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    void disconnect() {
        if (gatt == null) return;
        state = BluetoothProfile.STATE_DISCONNECTING;
        gatt.disconnect();
    }

    private void enqueue(Runnable command) {
        commands.add(command);
        if (!commandRunning) post(this::nextCommand);
    }

    private void nextCommand() {
        if (commandRunning || commands.isEmpty() || gatt == null) return;
        commandRunning = true;
        commands.poll().run();
    }

    private void completedCommand() {
        commandRunning = false;
        post(this::nextCommand);
    }

    private void post(Runnable runnable) {
        central.handler.post(runnable);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changedGatt, int status, int newState) {
            post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    state = BluetoothProfile.STATE_CONNECTED;
                    changedGatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnected(changedGatt, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status) {
            post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    discoveredGatt.disconnect();
                    return;
                }
                servicesDiscovered = true;
                reportConnected();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt writtenGatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> callback.onNotificationStateUpdate(BluetoothPeripheral.this, descriptor.getCharacteristic(), status));
            completedCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt writtenGatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            post(() -> callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, status));
            completedCommand();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS));
        }
    };

    private void reportConnected() {
        callback.onServicesDiscovered(this);
        central.callback.onConnectedPeripheral(this);
    }

    private void disconnected(BluetoothGatt closedGatt, int status) {
        boolean wasConnected = servicesDiscovered;
        state = BluetoothProfile.STATE_DISCONNECTED;
        servicesDiscovered = false;
        commands.clear();
        commandRunning = false;
        closedGatt.close();
        if (closedGatt == gatt) gatt = null;
        if (wasConnected) central.callback.onDisconnectedPeripheral(this, status);
        else central.callback.onConnectionFailed(this, status);
    }
}
