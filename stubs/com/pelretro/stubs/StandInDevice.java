/*
 * Stand-in for a Bluetooth LE device of the bPoint family, which cannot be had here: the common
 * part of the bed, plug and air sensor stand-ins. Built on Robolectric's Bluetooth shadows, it
 * advertises to the running BLE scan, accepts the GATT connection, offers its services, sees what
 * the phone writes, keeps the state that those writes set and answers with notifications from its
 * own thread, as a radio would. It also runs the firmware update (OAD) target side.
 */
package com.pelretro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StandInDevice {
    static final UUID CLIENT_CONFIG = uuid("2902");
    static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final String address;
    public final BluetoothDevice device;
    /** Every frame written to the command characteristic, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();

    private final String name;
    private volatile boolean advertising;
    private final int advertisedService;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback phone;

    private final BluetoothGattCharacteristic command;
    protected final BluetoothGattCharacteristic notify;
    private final BluetoothGattCharacteristic oadIdentify;
    private final BluetoothGattCharacteristic oadBlock;

    /** Image running now: its header version (bit 0: 0 is image A, 1 is image B) and length. */
    public volatile int imageVersion = 0x0002;
    private int imageLength = 0x0040;
    /** The image being received: its header and its blocks so far. */
    private byte[] newHeader;
    private final ByteArrayOutputStream newImage = new ByteArrayOutputStream();
    public volatile int blocksReceived;
    public volatile boolean imageComplete;

    protected StandInDevice(String address, String name, int advertisedService, int service,
                            int commandChar, int notifyChar, String firmwareVersion) {
        this.address = address;
        this.name = name;
        this.advertisedService = advertisedService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        BluetoothGattService main = new BluetoothGattService(uuid(Integer.toHexString(service)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = characteristic(main, commandChar, WRITE);
        notify = characteristic(main, notifyChar, NOTIFY);
        BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, 0x2a26, READ).setValue(firmwareVersion);
        BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oadIdentify = characteristic(oad, 0, WRITE | NOTIFY);
        oadBlock = characteristic(oad, 0, WRITE | NOTIFY);
        services.addAll(Arrays.asList(main, info, oad));
    }

    static UUID uuid(String short16) {
        return UUID.fromString(String.format("0000%4s-0000-1000-8000-00805f9b34fb", short16).replace(' ', '0'));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties) {
        UUID uuid = service.getUuid().equals(OAD_SERVICE)
                ? UUID.fromString(String.format("f000ffc%d-0451-4000-b000-000000000000", service.getCharacteristics().size() + 1))
                : uuid(Integer.toHexString(id));
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Starts advertising once a second, on the phone's main loop: each running scan whose filters
     * match sees it, as do scans started later.
     */
    public void advertise() {
        advertising = true;
        beacon();
    }

    /** An older device, without the firmware update (OAD) service. */
    public StandInDevice withoutFirmwareUpdate() {
        services.removeIf(service -> service.getUuid().equals(OAD_SERVICE));
        return this;
    }

    /** Goes out of range. */
    public void stopAdvertising() {
        advertising = false;
    }

    private void beacon() {
        if (!advertising)
            return;
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) advertisedService, (byte) (advertisedService >> 8), (byte) (name.length() + 1), 0x09}, 0, 9);
        adv.write(name.getBytes(), 0, name.length());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -48, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters())
                matches |= filter.matches(result);
            if (matches && scan.scanCallback() != null)
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::beacon, 1000);
    }

    /** The link drops, as when the device goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                if ((c.getProperties() & NOTIFY) != 0)
                    shadow.allowCharacteristicNotification(c);
        }
        // The link comes up once the phone has gone back to its main loop.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Sends a notification from the device's own thread, one at a time. */
    protected void send(final BluetoothGattCharacteristic c, final byte[] value) {
        radio.execute(() -> {
            c.setValue(value);
            phone.onCharacteristicChanged(gatt, c);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** A 20-byte frame that starts with an ASCII header, as the wrappers build them. */
    protected static byte[] frame(String head, int... body) {
        byte[] f = new byte[20];
        for (int i = 0; i < head.length(); i++)
            f[i] = (byte) head.charAt(i);
        for (int i = 0; i < body.length; i++)
            f[head.length() + i] = (byte) body[i];
        return f;
    }

    protected static byte checksum(byte[] f, int len) {
        byte sum = 0;
        for (int i = 0; i < len; i++)
            sum += f[i];
        return sum;
    }

    protected static boolean starts(byte[] f, String head) {
        return new String(f, 0, Math.min(f.length, head.length())).equals(head);
    }

    /** A frame written to the command characteristic. */
    protected abstract void onCommand(byte[] frame);

    /** The phone turned notifications on for the notify characteristic. */
    protected abstract void onSubscribed();

    private void onOadIdentify(byte[] value) {
        int version = value.length >= 4 ? (value[0] & 0xff) | (value[1] & 0xff) << 8 : 0;
        if (value.length >= 8 && (version & 1) != (imageVersion & 1)) {
            newHeader = value;
            newImage.reset();
            blocksReceived = 0;
            imageComplete = false;
            send(oadBlock, new byte[]{0, 0});
        } else {
            send(oadIdentify, new byte[]{(byte) imageVersion, (byte) (imageVersion >> 8), (byte) imageLength, (byte) (imageLength >> 8), 'S', 'T', 'N', 'D'});
        }
    }

    private void onOadBlock(byte[] value) {
        int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
        if (newHeader == null || index != blocksReceived)
            return;
        newImage.write(value, 2, value.length - 2);
        blocksReceived++;
        int length = (newHeader[2] & 0xff) | (newHeader[3] & 0xff) << 8;
        if (blocksReceived < length / 4) {
            send(oadBlock, new byte[]{(byte) blocksReceived, (byte) (blocksReceived >> 8)});
        } else {
            imageVersion = (newHeader[0] & 0xff) | (newHeader[1] & 0xff) << 8;
            imageLength = length;
            imageComplete = true;
            newHeader = null;
        }
    }

    /** An image header was accepted and its blocks are awaited. */
    public boolean receiving() {
        return newHeader != null;
    }

    /** The received image, header block included. */
    public byte[] receivedImage() {
        return newImage.toByteArray();
    }

    /** Sits between the phone's GATT callback and the shadow, so the device sees each write. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            if (c == command) {
                commands.add(value);
                radio.execute(() -> onCommand(value));
            } else if (c == oadIdentify) {
                radio.execute(() -> onOadIdentify(value));
            } else if (c == oadBlock) {
                radio.execute(() -> onOadBlock(value));
            }
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == notify && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                radio.execute(StandInDevice.this::onSubscribed);
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            phone.onReadRemoteRssi(g, rssi, status);
        }
    }
}
