// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Scans, connects and runs GATT operations through android.bluetooth. Every callback is delivered
 * on the main thread; each operation fails with a timeout when the device does not answer within
 * the operate timeout.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private boolean logEnable;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private int splitWriteNum = 20;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private final Runnable scanTimeout = this::cancelScan;

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            if (scanState != BleScanState.STATE_SCANNING || !scanRule.matches(device)) {
                return;
            }
            scanCallback.onLeScan(device);
            for (BleDevice found : scanResults) {
                if (found.getMac().equals(device.getMac())) {
                    return;
                }
            }
            scanResults.add(device);
            scanCallback.onScanning(device);
        }
    };

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Nothing is returned here, so setup calls cannot be chained. FastBle's own enableLog and its
     * other setters return the BleManager for chaining.
     */
    public void enableLog(boolean enable) {
        logEnable = enable;
    }

    public void setReConnectCount(int count) {
        setReConnectCount(count, reConnectInterval);
    }

    public void setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public void setConnectOverTime(long time) {
        connectOverTime = time;
    }

    public void setOperateTimeout(int time) {
        operateTimeout = time;
    }

    public void setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        adapter.enable();
    }

    public void disableBluetooth() {
        adapter.disable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        scanCallback = callback;
        scanResults.clear();
        scanState = BleScanState.STATE_SCANNING;
        log("scan started");
        // The stub always reports a started scan. FastBle itself reports onScanStarted(false) and
        // starts nothing when a scan is already running or Bluetooth is off.
        callback.onScanStarted(true);
        adapter.getBluetoothLeScanner().startScan(scanRule.getScanFilters(), new ScanSettings.Builder().build(), leScanCallback);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        scanState = BleScanState.STATE_IDLE;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
        log("scan finished, " + scanResults.size() + " devices");
        scanCallback.onScanFinished(new ArrayList<>(scanResults));
    }

    public void connect(String mac, BleGattCallback callback) {
        BleDevice device = new BleDevice(adapter.getRemoteDevice(mac.toUpperCase()), 0, null);
        callback.onStartConnect();
        new Connection(device, callback).connect();
    }

    public boolean isConnected(String mac) {
        return mac != null && connections.containsKey(mac.toUpperCase());
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            devices.add(connection.device);
        }
        return devices;
    }

    public void disconnect(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice()) {
            disconnect(device);
        }
    }

    //停止扫描，关闭所有连接，丢弃未完成的操作
    public void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            connection.gatt.close();
        }
        connections.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void read(BleDevice device, String uuid_service, String uuid_read, BleReadCallback callback) {
        // The stub does no connected check, so a device that is not in connections ends in a
        // NullPointerException here and in the other operations below. FastBle reports a device
        // that is not connected through the operation's failure callback.
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = connection.find(uuid_service, uuid_read);
        if (characteristic == null || !connection.gatt.readCharacteristic(characteristic)) {
            callback.onReadFailure(refused("read"));
        } else {
            connection.expect("read" + characteristic.getUuid(), value -> callback.onReadSuccess((byte[]) value), callback::onReadFailure);
        }
    }

    public void readRssi(BleDevice device, BleRssiCallback callback) {
        Connection connection = connections.get(device.getMac());
        if (!connection.gatt.readRemoteRssi()) {
            callback.onRssiFailure(refused("readRssi"));
        } else {
            connection.expect("rssi", value -> callback.onRssiSuccess((Integer) value), callback::onRssiFailure);
        }
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(device.getMac());
        // Any requested value goes straight to requestMtu in this stub. FastBle itself fails
        // through onSetMTUFailure, without asking the system, when the MTU is above 512 or below
        // 23.
        if (!connection.gatt.requestMtu(mtu)) {
            callback.onSetMTUFailure(refused("setMtu"));
        } else {
            connection.expect("mtu", value -> callback.onMtuChanged((Integer) value), callback::onSetMTUFailure);
        }
    }

    //数据按splitWriteNum分包，逐包写入
    public void write(BleDevice device, String uuid_service, String uuid_write, byte[] data, int writeType, BleWriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        connection.write(connection.find(uuid_service, uuid_write), data, writeType, 1, (data.length + splitWriteNum - 1) / splitWriteNum, callback);
    }

    public void notify(BleDevice device, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        connections.get(device.getMac()).listen(uuid_service, uuid_notify, false, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                callback::onCharacteristicChanged, value -> callback.onNotifySuccess(), callback::onNotifyFailure);
    }

    public void stopNotify(BleDevice device, String uuid_service, String uuid_notify) {
        connections.get(device.getMac()).stopListening(uuid_service, uuid_notify);
    }

    public void indicate(BleDevice device, String uuid_service, String uuid_indicate, boolean useCharacteristicDescriptor, BleIndicateCallback callback) {
        connections.get(device.getMac()).listen(uuid_service, uuid_indicate, useCharacteristicDescriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                callback::onCharacteristicChanged, value -> callback.onIndicateSuccess(), callback::onIndicateFailure);
    }

    public void stopIndicate(BleDevice device, String uuid_service, String uuid_indicate) {
        connections.get(device.getMac()).stopListening(uuid_service, uuid_indicate);
    }

    private static BleException refused(String operation) {
        return new BleException(BleException.ERROR_CODE_OTHER, operation + " refused: characteristic not found or operation not allowed");
    }

    private static Object answer(int status, Object value) {
        return status == BluetoothGatt.GATT_SUCCESS ? value : new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status);
    }

    private void log(String message) {
        if (logEnable) {
            Log.d(TAG, message);
        }
    }

    /**
     * One device: its connect attempts, and once connected, its pending operations and listeners.
     * The system's GATT callbacks are posted to the main thread, where everything else runs.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<String, Consumer<Object>> replies = new HashMap<>();
        final Map<UUID, Consumer<byte[]>> listeners = new HashMap<>();
        final Runnable connectTimeout = () -> failed(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
        BluetoothGatt gatt;
        int retries;
        boolean connected;
        boolean active;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            log("connecting " + device.getMac() + ", attempt " + (retries + 1));
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(connectTimeout, connectOverTime);
        }

        //连接失败：还有重试次数时间隔后重连，否则回调失败
        void failed(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            BluetoothGatt failed = gatt;
            gatt = null;
            failed.disconnect();
            failed.close();
            log("connect failed: " + exception.getDescription());
            if (retries++ < reConnectCount) {
                handler.postDelayed(this::connect, reConnectInterval);
            } else {
                callback.onConnectFail(device, exception);
            }
        }

        BluetoothGattCharacteristic find(String uuid_service, String uuid_characteristic) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuid_service));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid_characteristic));
        }

        //等待key对应的回复，operateTimeout内没有回复则以超时失败
        void expect(String key, Consumer<Object> success, Consumer<BleException> failure) {
            Consumer<Object> reply = value -> {
                if (value instanceof BleException) {
                    failure.accept((BleException) value);
                } else {
                    success.accept(value);
                }
            };
            replies.put(key, reply);
            handler.postAtTime(() -> reply(key, new BleException(BleException.ERROR_CODE_TIMEOUT, "operate timeout")), reply, SystemClock.uptimeMillis() + operateTimeout);
        }

        void reply(String key, Object value) {
            Consumer<Object> reply = replies.remove(key);
            if (reply != null) {
                handler.removeCallbacksAndMessages(reply);
                reply.accept(value);
            }
        }

        void write(BluetoothGattCharacteristic characteristic, byte[] data, int writeType, int current, int total, BleWriteCallback callback) {
            byte[] packet = Arrays.copyOfRange(data, (current - 1) * splitWriteNum, Math.min(data.length, current * splitWriteNum));
            if (characteristic != null) {
                characteristic.setWriteType(writeType);
                characteristic.setValue(packet);
            }
            if (characteristic == null || !gatt.writeCharacteristic(characteristic)) {
                callback.onWriteFailure(refused("write"));
                return;
            }
            expect("write" + characteristic.getUuid(), value -> {
                callback.onWriteSuccess(current, total, packet);
                if (current < total) {
                    write(characteristic, data, writeType, current + 1, total, callback);
                }
            }, callback::onWriteFailure);
        }

        //打开特征的通知或指示：先设置本地通知，再写描述符
        void listen(String uuid_service, String uuid_characteristic, boolean useCharacteristicDescriptor, byte[] enable,
                    Consumer<byte[]> listener, Consumer<Object> success, Consumer<BleException> failure) {
            BluetoothGattCharacteristic characteristic = find(uuid_service, uuid_characteristic);
            BluetoothGattDescriptor descriptor = characteristic == null ? null
                    : characteristic.getDescriptor(useCharacteristicDescriptor ? characteristic.getUuid() : CLIENT_CONFIG);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)
                    || !descriptor.setValue(enable) || !gatt.writeDescriptor(descriptor)) {
                failure.accept(refused("enable notification"));
                return;
            }
            expect("descriptor" + characteristic.getUuid(), value -> {
                listeners.put(characteristic.getUuid(), listener);
                success.accept(value);
            }, failure);
        }

        void stopListening(String uuid_service, String uuid_characteristic) {
            BluetoothGattCharacteristic characteristic = find(uuid_service, uuid_characteristic);
            if (characteristic == null) {
                return;
            }
            listeners.remove(characteristic.getUuid());
            gatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !g.discoverServices()) {
                        failed(new BleException(BleException.ERROR_CODE_OTHER, "discover services refused"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    connected = false;
                    gatt = null;
                    connections.remove(device.getMac());
                    g.close();
                    log("disconnected " + device.getMac() + ", status " + status);
                    callback.onDisConnected(active, device, g, status);
                } else if (!connected) {
                    failed(new BleException(BleException.ERROR_CODE_GATT, "connect failed, gatt status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed(new BleException(BleException.ERROR_CODE_GATT, "discover services failed, gatt status " + status));
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                connections.put(device.getMac(), this);
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> reply("read" + characteristic.getUuid(), answer(status, value)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> reply("write" + characteristic.getUuid(), answer(status, status)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> reply("descriptor" + descriptor.getCharacteristic().getUuid(), answer(status, status)));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            handler.post(() -> reply("rssi", answer(status, rssi)));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> reply("mtu", answer(status, mtu)));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                Consumer<byte[]> listener = listeners.get(characteristic.getUuid());
                if (listener != null) {
                    listener.accept(value);
                }
            });
        }
    }
}
