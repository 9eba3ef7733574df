/*
 * Base class for one BLE connection to one device address. It holds a single GATT client, keeps a
 * connection state code in mConnectState, and turns GATT callbacks into calls to abstract hooks
 * that subclasses implement. initialize() must run first; it sets the adapter and address and
 * creates the operation handler. connect() then opens the client. Its callback forwards each event
 * to a private worker thread, which updates the state and calls hooks such as serviceDiscovered
 * and connectionStateChange. After a link drop, the worker asks the service's BLEManager to
 * reconnect, and reconnect() schedules a delayed connectDevice. close() and finish() release the
 * client and the threads.
 */
package com.pelretro.bpointservice.wrapper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelretro.bpointservice.BuildConfig;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.logger.Logger;

import java.lang.reflect.Method;
import java.util.List;

public abstract class BleServiceWrapper {

    /**
     * Logs under the superclass's Class.toString(). For a direct subclass this is this base class,
     * so all such wrappers share one tag.
     */
    final String TAG = this.getClass().getSuperclass().toString();
    /**
     * State codes kept in mConnectState. connect() moves to CONNECTING; the callback moves to
     * CONNECTED and then to AVAILABLE after a discovery that finds more than one service. A drop
     * sets DISCONNECTED, then WAIT_AUTO_CONNECT for status 133 or WAIT_CONNECT for any other
     * status. close() returns the state to INIT.
     */
    public static final int INIT_STATE = 0;
    public static final int CONNECTING_STATE = 1;
    public static final int CONNECTED_STATE = 2;
    public static final int AVAILABLE_STATE = 3;                                                           // service discover = 3
    public static final int DISCONNECTED_STATE = 4;
    public static final int CLOSE_STATE = 5;
    public static final int WAIT_AUTO_CONNECT_STATE = 6;
    public static final int WAIT_CONNECT_STATE = 7;
    public static final int FOUND_STATE = 8;

    protected boolean mIsAutoConnect;
    protected BluetoothAdapter mBluetoothAdapter = null;
    protected BluetoothDevice mBluetoothDevice = null;
    protected BluetoothGatt mBluetoothGatt = null;
    /**
     * An empty buffer means no address has been set. connect() refuses to run in that case.
     */
    protected StringBuffer mDeviceAddress = new StringBuffer("");
    protected int mConnectState = INIT_STATE;
    protected BLEOperationHandler mBLEOperationHandler;

    protected Service mParent = null;
    private MyGattCallback mGattCallback;

    private boolean mIsConnecting = false;
    /**
     * While this is true, connect() skips pairDevice for an unbonded device and calls connectGatt
     * directly.
     */
    private boolean mIsTest = true;


    protected abstract void destroy();
    public abstract void setCallback(Object callback);

    /**
     * Only the first call that gets a non-null adapter stores it and the address. Later calls
     * ignore their arguments and return true. A null adapter leaves the object uninitialised and
     * returns false, so the call can be repeated. deviceAddress must not be null, or the
     * StringBuffer constructor throws.
     */
    public boolean initialize(BluetoothAdapter adapter, String deviceAddress){
        if(mBluetoothAdapter == null) {
            mBluetoothAdapter = adapter;
            mDeviceAddress = new StringBuffer(deviceAddress);

            if(mBLEOperationHandler == null) {
                mBLEOperationHandler = new BLEOperationHandler();
            }
        }

        return mBluetoothAdapter != null;
    }



    /**
     * Calls BluetoothDevice.createBond through reflection. Any exception is swallowed, so the
     * caller never learns whether bonding started.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }
    }


    /**
     * If the client already holds a service list, this marks the link AVAILABLE and fires the
     * hooks at once. Otherwise it starts discovery, and the result arrives through
     * onServicesDiscovered.
     */
    private void checkIfServices()
    {
        if(mBluetoothGatt == null)
        {
            Logger.debug("GATT", mDeviceAddress + " gatt = null ");
        }
        else
        {

            List<BluetoothGattService> services = mBluetoothGatt.getServices();
            Logger.debug("Reconnect Test", mDeviceAddress + " services = " + services.size());

            if(services.size() == 0)
            {
                mBluetoothGatt.discoverServices();
            }
            else
            {
                mConnectState = AVAILABLE_STATE;
                serviceDiscovered();
                connectionStateChange();

            }
        }
    }



    private void reConnectMechanism(int status){


        String model = Build.BRAND;
        Logger.error(TAG, "BRAND name = " + model);

        if(status == 133) {
            if(!mIsConnecting) {
                mIsConnecting = true;

            }
        }else if(!mIsConnecting) {


            mIsConnecting = true;
        }
    }

    /**
     * Runs on the main looper. mParent must be a BPointService, or the cast throws
     * ClassCastException inside the posted task.
     */
    private void reConnectMechanismTest(final int status){


        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.error(TAG, "address = " + mDeviceAddress + " status = " + status);
                BLEManager bleManager = ((BPointService)mParent).getBLEManager();
                if(bleManager == null){
                    Logger.error(TAG, "BLE manager = null");
                }else{
                    bleManager.reconnectDevice(mDeviceAddress.toString(), status);
                }
            }
        });
    }

    /**
     * Returns true only when a device was resolved through the adapter and no existing client was
     * reused, including a device still bonding. Returns false when the adapter or address is
     * missing, when a link is already in progress or up, and when the existing client is
     * reconnected. isAuto is passed to connectGatt as its autoConnect flag.
     */
    public boolean connect(boolean isAuto)
    {
        boolean isConnected = false;
        if (mBluetoothAdapter != null && !mDeviceAddress.toString().equals(""))
        {
            // Blocks a second connect while one is pending or live, so at most one client attempt
            // runs per wrapper.
            if(mConnectState == CONNECTING_STATE || mConnectState == CONNECTED_STATE || mConnectState == AVAILABLE_STATE)
            {
                Logger.debug(TAG, "connecting dont do anything()");
            }
            else if (mBluetoothGatt != null)
            {
                // Reuses the client left by disconnect() instead of opening a second one for the
                // same device.
                boolean res = mBluetoothGatt.connect();
                Logger.debug(TAG, "connect() has gatt = " + mDeviceAddress + " ==> " + res);
                mConnectState = CONNECTING_STATE;
            }
            else
            {
                Logger.debug(TAG, "connect() has not gatt = " + mDeviceAddress);
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress.toString());
                if (mBluetoothDevice != null)
                {
                    if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE)
                    {
                        if(!mIsTest) {
                            pairDevice(mBluetoothDevice);
                        }else{
                            try{
                                Logger.error(TAG, "isAuto = " + isAuto);
                                mGattCallback = new MyGattCallback();
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mParent, isAuto, mGattCallback);
                            }catch (Exception exp){
                                Logger.error(TAG, "connect fail");
                            }

                            // If connectGatt threw there is no client: the state stays INIT, so a
                            // later connect() tries again.
                            mConnectState = (mBluetoothGatt != null) ? CONNECTING_STATE : INIT_STATE;
                            connectionStateChange();
                        }

                        isConnected = true;
                    }

                    else if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){

                        Logger.error(TAG, "bonded");
                        mGattCallback = new MyGattCallback();
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mParent, isAuto, mGattCallback);

                        mConnectState = CONNECTING_STATE;
                        connectionStateChange();
                    }



                    // Set for any resolved device, whichever bond branch ran.
                    isConnected = true;
                }else{
                    Logger.debug(TAG, "getRemoteDevice fail =  " + mDeviceAddress);
                }
            }
        }
        else
        {
            Logger.warn("BleServiceWrapper", "connect() " + mBluetoothGatt);
        }
        return isConnected;
    }

    /**
     * Schedules connectDevice on the main looper after a delay in seconds taken from BuildConfig.
     * The delay constant is chosen by whether status is 133 and whether the API level is at least
     * 23 (M). For example, a constant of 5 gives 5 * 1000L = 5000 ms. Each task checks the state
     * again when it runs. On API 23 and above it connects from DISCONNECTED or INIT; below 23 only
     * from DISCONNECTED. Only the non-133 case on API 23 and above asks for a direct connect
     * (false); every other case asks for autoConnect (true).
     */
    public void reconnect(final int status)
    {

        Logger.error(TAG, "reconnect address = " + mDeviceAddress + " status = " + status);
        final BLEManager bleManager = ((BPointService)mParent).getBLEManager();
        if(bleManager == null){
            Logger.error(TAG, "BLE manager = null");
        }else{

          if(status == 133){
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                  Handler handler = new Handler(mParent.getMainLooper());
                  handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          if(mConnectState == DISCONNECTED_STATE || mConnectState == INIT_STATE) {
                              bleManager.connectDevice(mDeviceAddress.toString(),  true);
                          }
                      }
                  }, BuildConfig.SECOND_DELAY_RECONNECT_133_GREATER_23 * 1000L);

              }else{
                  Handler handler = new Handler(mParent.getMainLooper());
                  handler.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          if(mConnectState == DISCONNECTED_STATE) {
                              bleManager.connectDevice(mDeviceAddress.toString(),  true);
                          }
                      }
                  }, BuildConfig.SECOND_DELAY_RECONNECT_133_LESS_23 * 1000L);
              }



          }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
              Handler handler = new Handler(mParent.getMainLooper());
              handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      if(mConnectState == DISCONNECTED_STATE || mConnectState == INIT_STATE) {
                          bleManager.connectDevice(mDeviceAddress.toString(), false);
                      }
                  }
              }, BuildConfig.SECOND_DELAY_RECONNECT_GREATER_23 * 1000L);


          }else{

              Handler handler = new Handler(mParent.getMainLooper());
              handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      if(mConnectState == DISCONNECTED_STATE) {
                          bleManager.connectDevice(mDeviceAddress.toString(), true);
                      }
                  }
              }, BuildConfig.SECOND_DELAY_RECONNECT_LESS_23 * 1000L);
          }
        }


    }

    /**
     * Synchronized with disconnect() so the client is not closed while a disconnect is underway.
     * With no client it only logs and leaves the state as it is.
     */
    public synchronized void close()
    {
        if (mBluetoothGatt != null)
        {

            Logger.debug(TAG, mDeviceAddress + " ==> close()");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // The closed client's worker thread ends with it; a new connection starts its own.
            if (mGattCallback != null) {
                // Clears the worker's pending messages, so no queued event reaches a closed
                // client.
                mGattCallback.dispose();
                mGattCallback = null;
            }
            mConnectState = INIT_STATE;
            connectionStateChange();
        }
        else
            Logger.error(TAG, "GATT == null");
    }

    /**
     * Stops the operation handler first so no queued task runs against the client being closed. It
     * then closes the client and lets the subclass free its own resources. initialize() must have
     * run, or mBLEOperationHandler is null. After this, removeTasks() must not be called.
     */
    public void finish()
    {
        Logger.debug(TAG, "finish() = " + mDeviceAddress);

        mBLEOperationHandler.exit();
        close();
        destroy();

        if(mGattCallback != null){
        }

        mBluetoothGatt = null;
    }

    /**
     * Drops the link but keeps the client, so connect() can reuse it. The state becomes
     * DISCONNECTED at once, before any callback arrives. The worker also calls this after a failed
     * read, write or descriptor write.
     */
    public synchronized void disconnect()
    {
        Logger.debug(TAG, "disconnect() start");
        if (mBluetoothGatt != null)
        {
            Logger.debug(TAG, "disconnect()");
            mBluetoothGatt.disconnect();
            mConnectState = DISCONNECTED_STATE;
            connectionStateChange();
        }
    }

    public void removeTasks()
    {
        mBLEOperationHandler.removeAllCB();
    }

    public StringBuffer getDeviceAddress(){
        return mDeviceAddress;
    }

    public int getConnectState(){
        return mConnectState;
    }

    /**
     * Stores the value without checking it and without calling connectionStateChange.
     */
    public void setConnectState(int state){
        mConnectState = state;
    }

    /**
     * GATT callbacks arrive on a Bluetooth binder thread. Each one is packed into a Message for
     * this instance's worker thread, so the subclass hooks run one at a time, in arrival order,
     * off the binder thread.
     */
    private class MyGattCallback  extends BluetoothGattCallback {
        Handler mBleHandler;
        final int MSG_DISCOVER_SERVICES = 0;
        final int MSG_DISCOVERED_SERVICES = 1;
        final int MSG_DATA_WRITE = 2;
        final int MSG_DESCRIPTOR_WRITE = 3;
        final int MSG_DATA_READ = 4;
        final int MSG_DATA_CHANGE = 5;
        final int MSG_RSSI_READ = 6;
        final int MSG_DISCONNECTED = 7;

        public MyGattCallback()
        {
            // Each callback instance starts its own thread; dispose(), called when the client is
            // closed, quits it.
            HandlerThread handlerThread = new HandlerThread("BLE-Worker");
            handlerThread.start();
            mBleHandler = new Handler(handlerThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_DISCOVER_SERVICES:
                            Logger.debug(TAG, mDeviceAddress + " connect ==> status = " + msg.arg1 + ";" + msg.arg2);
                            BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                            // Starts discovery only if the link is still CONNECTED when this
                            // message is handled. A disconnect that lands first changes the state,
                            // and discovery is skipped.
                            if (mConnectState == CONNECTED_STATE) {
                                gatt.discoverServices();
                            }
                            Logger.debug(TAG, mDeviceAddress + " connected");
                            break;
                        case MSG_DISCOVERED_SERVICES:
                            BluetoothGatt discoveredGatt = (BluetoothGatt) msg.obj;

                            List<BluetoothGattService> list = discoveredGatt.getServices();
                            // The status argument is not checked. A list of zero or one service
                            // counts as a failed discovery; for example, a device that exposes one
                            // service ends up DISCONNECTED. The hooks are called in both cases.
                            if(list.size() <= 1)
                            {
                                mConnectState = DISCONNECTED_STATE;
                            }
                            else
                            {
                                mConnectState = AVAILABLE_STATE;
                            }


                            serviceDiscovered();
                            connectionStateChange();

                            Logger.debug(TAG, mDeviceAddress + " services size = " + list.size());
                            break;
                        case MSG_DATA_WRITE:
                            BluetoothGattCharacteristic writtenCharacteristic = (BluetoothGattCharacteristic) msg.obj;
                            // Any failed read, write or descriptor write
                            // drops the link.
                            if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                                characteristicWrite(writtenCharacteristic, msg.arg1);
                                Logger.debug(TAG, mDeviceAddress + " write = " + msg.arg1);
                            } else {
                                disconnect();
                                Logger.debug(TAG, mDeviceAddress + " write fail = " + msg.arg1);
                            }
                            break;
                        case MSG_DESCRIPTOR_WRITE:
                            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) msg.obj;
                            if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                                Logger.debug(TAG, mDeviceAddress + " descriptor = " + msg.arg1);
                            }
                            else {
                                disconnect();
                                Logger.debug(TAG, mDeviceAddress + " descriptor fail = " + msg.arg1);
                            }
                            break;
                        case MSG_DATA_READ:
                            BluetoothGattCharacteristic readCharacteristic = (BluetoothGattCharacteristic) msg.obj;

                            if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                                characteristicRead(readCharacteristic, msg.arg1);
                                Logger.debug(TAG, mDeviceAddress + " read = " + msg.arg1);
                            } else {
                                disconnect();
                                Logger.debug(TAG, mDeviceAddress + " read fail = " + msg.arg1);
                            }
                            break;
                        case MSG_DATA_CHANGE:
                            BluetoothGattCharacteristic changedCharacteristic = (BluetoothGattCharacteristic) msg.obj;
                            characteristicChanged(changedCharacteristic);

                            Logger.debug(TAG, mDeviceAddress + " change");
                            break;
                        case MSG_RSSI_READ:
                            // onReadRemoteRssi packs status into arg1 and the RSSI into arg2.
                            int rssi = msg.arg2;
                            readRemoteRssi(rssi, msg.arg1);
                            Logger.debug(TAG, mDeviceAddress + " RSSI read");
                            break;
                        case MSG_DISCONNECTED:
                            // Status 133 moves to WAIT_AUTO_CONNECT and any other status to
                            // WAIT_CONNECT. Both pass the address and status to
                            // BLEManager.reconnectDevice before notifying the subclass. mParent
                            // must be a BPointService.
                            if(msg.arg1 == 133){
                                mConnectState = WAIT_AUTO_CONNECT_STATE;
                                BLEManager bleManager = ((BPointService)mParent).getBLEManager();
                                bleManager.reconnectDevice(mDeviceAddress.toString(), 133);

                                connectionStateChange();
                            }else{
                                mConnectState = WAIT_CONNECT_STATE;
                                BLEManager bleManager = ((BPointService)mParent).getBLEManager();
                                bleManager.reconnectDevice(mDeviceAddress.toString(), msg.arg1);

                                connectionStateChange();
                            }


                            Logger.debug(TAG, mDeviceAddress + " disconnected ==> status = " + msg.arg1 + ";" + msg.arg2);
                            break;
                    }
                }
            };
        }

        public void dispose() {
            mBleHandler.removeCallbacksAndMessages(null);
            mBleHandler.getLooper().quit();
        }

        /**
         * A connect report is accepted only while the state is CONNECTING; any other time it is
         * ignored. Every report that is not connected, including connecting or disconnecting, is
         * handled as a drop.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                if(mConnectState == BleServiceWrapper.CONNECTING_STATE)
                {
                    mConnectState = CONNECTED_STATE;
                    mBleHandler.obtainMessage(MSG_DISCOVER_SERVICES, status, newState, gatt).sendToTarget();
                }
            }
            else
            {
                if(newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // Pending worker events and queued operations are cleared before the drop is
                    // queued, so no stale read or write result is handled after it. The state is
                    // written here on the binder thread.
                    mBleHandler.removeCallbacksAndMessages(null);
                    mBLEOperationHandler.removeAllCB();
                    mConnectState = DISCONNECTED_STATE;
                    Logger.debug(TAG, "gatt disconnect");
                    mBleHandler.obtainMessage(MSG_DISCONNECTED, status, newState, gatt).sendToTarget();
                }
                else {
                        mBleHandler.removeCallbacksAndMessages(null);
                        mBLEOperationHandler.removeAllCB();
                        mConnectState = DISCONNECTED_STATE;
                        mBleHandler.obtainMessage(MSG_DISCONNECTED, status, newState, gatt).sendToTarget();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            mBleHandler.obtainMessage(MSG_DISCOVERED_SERVICES, status, -1, gatt).sendToTarget();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            mBleHandler.obtainMessage(MSG_DATA_READ, status, -1, characteristic).sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mBleHandler.obtainMessage(MSG_DATA_WRITE, status, -1, characteristic).sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // This obtainMessage overload leaves arg1 and arg2 at 0, and the MSG_DATA_CHANGE
            // handler reads neither.
            mBleHandler.obtainMessage(MSG_DATA_CHANGE, characteristic).sendToTarget();
        }

        /**
         * Descriptor reads, reliable-write completion and MTU changes only reach super; no hook is
         * called for them.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            mBleHandler.obtainMessage(MSG_DESCRIPTOR_WRITE, status, -1, descriptor).sendToTarget();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            mBleHandler.obtainMessage(MSG_RSSI_READ, status, rssi, gatt).sendToTarget();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    }

    /**
     * Calls connectionStateChange only for a successful status with a connected or disconnected
     * state. It logs the current state in every case.
     */
    private void handleStateChangeManualConnect(int newState, int status)
    {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                connectionStateChange();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                connectionStateChange();
            }
        }
        Logger.debug(TAG, mDeviceAddress + "--handleStateChangeManualConnect = " + mConnectState);
    }

    /**
     * When called from the callback, these hooks run on the worker thread. When called from
     * connect(), close() or disconnect(), they run on the caller's thread. connectionStateChange
     * is called after mConnectState has been written, so it can read the new value.
     */
    protected abstract void connectionStateChange();
    protected abstract void serviceDiscovered();
    protected abstract void characteristicRead(BluetoothGattCharacteristic characteristic, int status);
    protected abstract void characteristicWrite(BluetoothGattCharacteristic characteristic, int status);
    protected abstract void characteristicChanged(BluetoothGattCharacteristic characteristic);
    protected abstract void readRemoteRssi(int rssi, int status);

    /**
     * Invokes the hidden BluetoothGatt.refresh() through reflection to clear the cached service
     * list. A missing method or a failed call is logged and returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean result = false;
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                result = (Boolean) method.invoke(gatt);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "An exception occured while refreshing device");
        }
        return result;
    }
}
