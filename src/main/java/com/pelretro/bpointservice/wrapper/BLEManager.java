/*
 * Keeps one BleServiceWrapper per device address and runs one Bluetooth LE scan that the service
 * and the UI share. initialize must run first because it fetches the adapter; without it startScan
 * does nothing and new wrappers get a null adapter. insertDevice builds a wrapper from the device
 * name. The connect, reconnect, callback and remove calls then find that wrapper by address. Scan
 * results reach the UI callback only while the UI has asked for a scan, and exit withdraws both
 * scan requests before it finishes every wrapper.
 */
package com.pelretro.bpointservice.wrapper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.BPointUtility;
import com.pelretro.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the adapter, the BLE scan and one BleServiceWrapper per device address.
 */
public class BLEManager {
    final String TAG = this.getClass().getSimpleName();

    private Service mParent;
    private BleWrapperUiCallbacks mUiCallbacks;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Keyed by device address, with at most one wrapper per address.
     */
    private ConcurrentHashMap<String, BleServiceWrapper> mServiceWrappers = new ConcurrentHashMap<String, BleServiceWrapper>();

    /**
     * The service scans for itself and the UI scans for pairing; the scan runs while either asks.
     */
    private boolean mIsServiceScan = false;
    private boolean mIsUiScan = false;
    /**
     * True from this object's startScan call on the scanner until its stopScan call. It stops a
     * second request from starting a duplicate scan, and it stops a stop from being sent when no
     * scan runs.
     */
    private boolean mIsScanning = false;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mIsUiScan) {
                // Results are passed on only during a UI scan, so a service-only scan drops them
                // here. String.valueOf turns a missing scan record into the text "null".
                mUiCallbacks.uiDeviceFound(result.getDevice(), result.getRssi(), String.valueOf(result.getScanRecord()));
            }
        }
    };

    public BLEManager(Service parent, BleWrapperUiCallbacks callbacks) {
        mParent = parent;
        mUiCallbacks = callbacks;
    }

    public int initialize() {
        BluetoothManager manager = (BluetoothManager) mParent.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (manager == null) ? null : manager.getAdapter();
        // Cleared on every initialize, so any scan counted as running before is forgotten and the
        // next request starts a new one.
        mIsScanning = false;

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Logger.error(TAG, "Bluetooth is not available");
            return BluetoothGatt.GATT_FAILURE;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    public void startScan(boolean enable, boolean fromUi) {
        if (fromUi) {
            // The request is stored before the adapter checks, so it is kept even when Bluetooth
            // is off or there is no scanner.
            mIsUiScan = enable;
        } else {
            mIsServiceScan = enable;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
            return;
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null)
            return;

        // Example: the UI asks and the scan starts. The service asks and nothing changes. The UI
        // stops and the service flag keeps the scan running. stopScan is called only once both
        // flags are false.
        if ((mIsServiceScan || mIsUiScan) && !mIsScanning) {
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            BPointUtility.addScanUUIDFilter(filters);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mIsScanning = true;
            scanner.startScan(filters, settings, mScanCallback);
        } else if (!mIsServiceScan && !mIsUiScan && mIsScanning) {
            mIsScanning = false;
            scanner.stopScan(mScanCallback);
        }
    }

    /**
     * One wrapper per address; a name that BLEManagerUtility does not know gets none.
     */
    public void insertDevice(DeviceBase deviceBase) {
        String address = deviceBase.getDeviceAddress();
        // A second insert for a known address is ignored, which keeps the existing wrapper and its
        // callback.
        if (mServiceWrappers.containsKey(address))
            return;

        BleServiceWrapper serviceWrapper = BLEManagerUtility.getWrapper(deviceBase.getDeviceName(), mParent);
        if (serviceWrapper != null) {
            // Initialized with the adapter from initialize, which is null if that call was skipped
            // or failed, before other methods can find it in the map.
            serviceWrapper.initialize(mBluetoothAdapter, address);
            mServiceWrappers.put(address, serviceWrapper);
        }
    }

    public void setCallback(DeviceBase deviceBase, Object callback) {
        BleServiceWrapper serviceWrapper = mServiceWrappers.get(deviceBase.getDeviceAddress());
        // If the address has no wrapper, the callback is dropped without notice.
        if (serviceWrapper != null)
            serviceWrapper.setCallback(callback);
    }

    public BleServiceWrapper getBleService(String address) {
        return mServiceWrappers.get(address);
    }

    public void removeServiceWrapper(String address) {
        // Removed before finish, so the map no longer returns a wrapper that is being finished.
        BleServiceWrapper serviceWrapper = mServiceWrappers.remove(address);
        if (serviceWrapper != null)
            serviceWrapper.finish();
    }

    public void clearServiceWrapper() {
        // The key view of a ConcurrentHashMap allows removal while it is being iterated, so
        // removing inside this loop throws no ConcurrentModificationException.
        for (String address : mServiceWrappers.keySet()) {
            removeServiceWrapper(address);
        }
    }

    public void connectDevice(String address, boolean isAuto) {
        BleServiceWrapper serviceWrapper = mServiceWrappers.get(address);
        if (serviceWrapper != null)
            serviceWrapper.connect(isAuto);
    }

    /**
     * The dropped link is closed first, which puts the wrapper back in INIT, the state in which
     * its delayed retry connects again.
     */
    public void reconnectDevice(String address, int status) {
        BleServiceWrapper serviceWrapper = mServiceWrappers.get(address);
        if (serviceWrapper != null) {
            serviceWrapper.close();
            serviceWrapper.reconnect(status);
        }
    }

    /**
     * Runs after the service's first scan: connects the saved devices and starts the scan timer.
     */
    public void start() {
        // mParent must be a BPointService here, or the cast on the next line throws
        // ClassCastException.
        scanTimeArrive();
        ((BPointService) mParent).startScanTimer(true);
    }

    /**
     * Tries again each saved device; connect() leaves alone those connecting or connected.
     */
    public void scanTimeArrive() {
        for (BleServiceWrapper serviceWrapper : mServiceWrappers.values()) {
            // Each wrapper connects with its own mIsAutoConnect setting.
            serviceWrapper.connect(serviceWrapper.mIsAutoConnect);
        }
    }

    public void exit() {
        // Both requests are cleared in turn. The first call stops the scan only if the service had
        // not asked for one, and the second call then stops it for the service.
        startScan(false, true);
        startScan(false, false);
        clearServiceWrapper();
    }
}
