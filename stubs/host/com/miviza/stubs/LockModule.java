/*
 * Stand-in for a lock or elevator module, a device that can't be had here. It plays the module
 * behind Robolectric's Bluetooth shadows, so that the app's BluetoothHandler and the blessed
 * stand-in run unchanged: it advertises, accepts a connection, offers the module's services and
 * answers what is written to it. See README.md.
 */
package com.miviza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The module advertises the name "OK:" + 12 hex digits; its address is those digits in pairs.
 * Connected, it offers the OK service (RX to write to, TX to notify) and the battery service.
 * It sends frames as the app parses them: a text payload, a 128-character signature, then CR LF,
 * in notifications of 20 bytes. A lock module sends a nonce frame when TX notifications are turned
 * on; an elevator module sends it in answer to an admin key ("key:admin"). Every other payload
 * gets a feedback frame: the command's first four characters, "0x01" (or "0x00" while failing,
 * or for a lock module's payload that doesn't end with the nonce it sent on this connection),
 * four characters of data length, then the data: the public key for "key:" and "pub:", the
 * settings for "get:", nothing for "set:", which takes the settings it carries.
 */
public class LockModule {

    static final UUID OK_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID OK_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID OK_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Pattern SETTING = Pattern.compile("(drivetime|opentime|buzzer):0x([0-9A-Fa-f]+)");

    private final String hex;
    private final boolean elevator;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    public final List<String> received = new ArrayList<>();
    public String publicKey;
    private final int rssi = -60;
    public int batteryLevel = 37;
    public int driveTime = 0x1F4;
    public int openTime = 0xBB8;
    public int buzzer = 1;
    public String firmware = "01020304";
    /** While set, feedback frames carry a failure status. */
    public boolean failing = false;
    /** While set, the module drops the link after the first notification of its next frame. */
    public boolean dropsLink = false;
    private BluetoothDevice device;
    private String issued;

    public LockModule(String hex, String publicKey, boolean elevator) {
        this.hex = hex;
        this.publicKey = publicKey;
        this.elevator = elevator;
    }

    public String name() {
        return "OK:" + hex;
    }

    public String address() {
        return hex.replaceAll("..(?!$)", "$0:");
    }

    /** Powers the module on: it advertises, to running scans and to later ones. */
    public LockModule advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address());
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    /** Powers the module off: later scans no longer find it. */
    @SuppressWarnings("unchecked")
    public void powerOff() throws ReflectiveOperationException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        java.lang.reflect.Field results = shadowOf(scanner).getClass().getDeclaredField("scanResults");
        results.setAccessible(true);
        ((java.util.Set<ScanResult>) results.get(shadowOf(scanner))).removeIf(r -> r.getDevice().equals(device));
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService ok = new BluetoothGattService(OK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(OK_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = notifying(OK_TX);
        ok.addCharacteristic(rx);
        ok.addCharacteristic(tx);
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = notifying(BATTERY_LEVEL);
        battery.addCharacteristic(level);
        shadowOf(gatt).addDiscoverableService(ok);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).allowCharacteristicNotification(level);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (uuid.equals(OK_TX) && !elevator) send(app, g, tx, frame(nonce()));
                if (uuid.equals(BATTERY_LEVEL)) send(app, g, level, new byte[] {(byte) batteryLevel});
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (!characteristic.getUuid().equals(OK_RX)) return;
                String payload = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                received.add(payload);
                if (elevator && payload.startsWith("key:admin")) send(app, g, tx, frame(nonce()));
                else send(app, g, tx, frame(answer(payload)));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                app.onCharacteristicChanged(g, characteristic, value);
            }
        });
        radio.post(() -> shadowOf(gatt).notifyConnection(address()));
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private String nonce() {
        issued = String.format(Locale.ROOT, "%016x", random.nextLong());
        return issued;
    }

    /** The feedback payload for a command the app wrote. */
    String answer(String command) {
        String header = command.length() >= 4 ? command.substring(0, 4) : command;
        String data = "";
        boolean refused = failing || (!elevator && !command.endsWith(":" + issued));
        switch (header) {
            case "key:":
            case "pub:":
                data = publicKey;
                break;
            case "get:":
                data = String.format(Locale.ROOT, "drivetime:0x%X,opentime:0x%X,buzzer:0x%X,passthrough:0x0,firmwareVer:0x%s",
                        driveTime, openTime, buzzer, firmware);
                break;
            case "set:":
                Matcher setting = SETTING.matcher(command);
                while (!refused && setting.find()) {
                    int value = Integer.parseInt(setting.group(2), 16);
                    if (setting.group(1).equals("drivetime")) driveTime = value;
                    else if (setting.group(1).equals("opentime")) openTime = value;
                    else buzzer = value;
                }
                break;
            default:
                break;
        }
        return header + (refused ? "0x00" : "0x01") + String.format(Locale.ROOT, "%04X", data.length()) + data;
    }

    /** Payload, its 128-character signature, then CR LF. */
    static byte[] frame(String payload) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(payload.getBytes(StandardCharsets.UTF_8));
            StringBuilder signature = new StringBuilder();
            for (byte b : digest) signature.append(String.format(Locale.ROOT, "%02x", b));
            return (payload + signature + "\r\n").getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the bytes as notifications of at most 20 bytes, as the radio would, one after another. */
    private void send(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bytes) {
        radio.post(() -> {
            for (int start = 0; start < bytes.length; start += 20) {
                byte[] chunk = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 20));
                characteristic.setValue(chunk);
                app.onCharacteristicChanged(gatt, characteristic, chunk);
                if (dropsLink) {
                    dropsLink = false;
                    shadowOf(gatt).notifyDisconnection(address());
                    return;
                }
            }
        });
    }
}
