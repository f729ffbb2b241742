/*
 * Bridges uni-app JavaScript calls to Bluetooth LE operations on Android. Most calls go through
 * the FastBle BleManager singleton, while raw system scanning and advertising use the platform
 * scanner and advertiser directly. initBleSDK must run first: it sets the static iniSDK flag that
 * most methods check, and it can replace the default service and characteristic UUIDs that read,
 * write, notify and indicate fall back on. When a call needs a runtime permission or location that
 * is missing, it stores its options and callback in fields, and onRequestPermissionsResult or
 * onActivityResult replays the call once the user answers. Replies go back as Result objects:
 * invokeAndKeepAlive for callbacks that fire repeatedly, and invoke for a final answer.
 */
package com.pelrevex.plugin.ble2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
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
import com.pelrevex.plugin.ble2.model.DCBluetoothDevice;
import com.pelrevex.plugin.ble2.model.Result;
import com.pelrevex.plugin.ble2.utils.ByteTool;
import com.pelrevex.plugin.ble2.utils.UuidUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleModule extends UniModule {
    /**
     * Each request code routes a permission or activity answer back to the method that asked for
     * it, so all values must stay distinct from one another. REQUEST_GPS is checked in
     * onActivityResult and the others in onRequestPermissionsResult.
     */
    public final static int REQUEST_GPS = 0x0004;
    public final static int REQUEST_CODE_SCANNING = 1030;
    public final static int REQUEST_CODE_SCANNINGEX = 1040;
    public final static int REQUEST_CODE_CONNECTING = 1031;
    public final static int REQUEST_CODE_OPEN = 1032;
    public final static int REQUEST_CODE_CLOSE = 1033;
    public final static int REQUEST_CODE_ADVERTISING = 1034;
    public final static int REQUEST_CODE_ADVERTISING_EX = 1035;
    /**
     * Static sink for advertising events. startAdvertising and startAdvertisingEx assign it, and
     * the static mAdvertiseCallback reads it, so only the most recent advertising caller receives
     * onStartSuccess or onStartFailure. A permission refusal for advertising also answers through
     * it and then clears it.
     */
    protected static UniJSCallback callback;
    /**
     * Platform adapter, fetched lazily from BluetoothManager by startScanEx, stopScanEx and the
     * advertising methods. It is cached once fetched. The BleManager-based methods never read it.
     */
    protected BluetoothAdapter bluetoothAdapter;       //蓝牙适配器
    /**
     * Static, so every module instance sees the same value. initBleSDK sets it and release clears
     * it; methods that check it answer with the "please initialise first" message while it is
     * false.
     */
    private static boolean iniSDK;
    /**
     * Holds the callback of a startScan or connect call that is waiting on a permission or GPS
     * answer. It is also the sink that iBeaconCallback sends system scan results to. Because scan
     * and connect share this slot with scanOptions, a newer pending call replaces an older one.
     */
    private static UniJSCallback scanCallbackShot;
    /**
     * Options that belong with scanCallbackShot; they are handed back unchanged to startScan or
     * connect when the call is replayed.
     */
    private static JSONObject scanOptions;
    /**
     * Default service and characteristic UUIDs, used whenever a call leaves its own UUID out or
     * empty. initBleSDK may overwrite them with lowercased values. The read and write defaults
     * start out equal, and notify and indicate both fall back on uuid_notify_cha.
     */
    private static String uuid_service_cha = "0000fee9-0000-1000-8000-00805f9b34fb";
    private static String uuid_write_cha = "d44bc439-abfd-45a2-b575-925416129600";
    private static String uuid_read_cha = "d44bc439-abfd-45a2-b575-925416129600";
    private static String uuid_notify_cha = "d44bc439-abfd-45a2-b575-925416129601";
    //系统扫描回调
    private ScanCallback iBeaconCallback = new ScanCallback() {

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            // A result without a scan record is dropped. So is any result that arrives after
            // stopScanEx has cleared scanCallbackShot, because the null check covers both cases.
            final ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null && scanCallbackShot != null) {
                // Each hit is sent with keepAlive so the same JavaScript callback keeps receiving
                // devices for the whole scan. DCBluetoothDevice turns the ScanResult into the JSON
                // payload.
                scanCallbackShot.invokeAndKeepAlive(new Result<>(true, "onScanning", new DCBluetoothDevice(result).toJSON()));

            }
        }

        // With a report delay (interval) the system delivers results in batches.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Every result in the batch is passed through onScanResult, so batched and single
            // deliveries reach JavaScript in the same shape and under the same null checks.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };
    /**
     * Taken from the adapter the first time advertising is started or stopped, then reused.
     * stopAdvertising must reach the same advertiser that started, together with the same callback
     * instance.
     */
    protected BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    //sdk初始化
    @UniJSMethod
    public void initBleSDK(JSONObject options, UniJSCallback callback) {
        // With no callback there is nowhere to report, so the call returns without initialising
        // anything and iniSDK keeps its old value.
        if (callback == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
        } else {
            // BleManager is a process-wide singleton bound to the application context. Every
            // setting applied below therefore persists across later calls and module instances
            // until release destroys it.
            BleManager.getInstance().init((Application) mUniSDKInstance.getContext().getApplicationContext());
            if (options.containsKey("logEnable")) {
                BleManager.getInstance().enableLog(options.getBooleanValue("logEnable"));
            }
            if (options.containsKey("connectRetryCount")) {
                // The retry count is applied before the interval branch because that branch
                // re-reads getReConnectCount. When both keys are given, the new count is the one
                // kept alongside the new interval.
                BleManager.getInstance().setReConnectCount(options.getIntValue("connectRetryCount"));
            }
            if (options.containsKey("connectInterval")) {
                // The interval arrives in seconds and is scaled to milliseconds. For example,
                // connectInterval 5 becomes 5 × 1000 = 5000 ms, passed with the current retry
                // count.
                BleManager.getInstance().setReConnectCount(BleManager.getInstance().getReConnectCount(), options.getIntValue("connectInterval") * 1000);
            }
            if (options.containsKey("connectTimeout")) {
                // Both timeouts use the same seconds-to-milliseconds scaling: connectTimeout 10
                // gives 10000 ms, and operateTimeout 3 gives 3000 ms.
                BleManager.getInstance().setConnectOverTime(options.getIntValue("connectTimeout") * 1000);
            }
            if (options.containsKey("operateTimeout")) {
                BleManager.getInstance().setOperateTimeout(options.getIntValue("operateTimeout") * 1000);
            }
            if (options.containsKey("splitWriteNum")) {
                // Passed through unscaled as the split size that BleManager keeps for later
                // writes.
                BleManager.getInstance().setSplitWriteNum(options.getIntValue("splitWriteNum"));
            }
            if (options.containsKey("uuidService")) {
                // UUID overrides are lowercased before being stored, so the defaults always hold
                // lowercase text whatever case JavaScript sent. They apply to every later call
                // that omits its own UUID.
                uuid_service_cha = options.getString("uuidService").toLowerCase();
            }
            if (options.containsKey("uuidWrite")) {
                uuid_write_cha = options.getString("uuidWrite").toLowerCase();
            }
            if (options.containsKey("uuidRead")) {
                uuid_read_cha = options.getString("uuidRead").toLowerCase();
            }
            if (options.containsKey("uuidNotify")) {
                uuid_notify_cha = options.getString("uuidNotify").toLowerCase();
            }
            // Set only after every option has been applied, so if any step above throws, the
            // module stays uninitialised and callers keep getting the init message.
            iniSDK = true;
            callback.invoke(new Result<>(true, "初始化成功"));
        }
    }

    /**
     * The success flag only says the query ran. The actual answer sits in the data field: true
     * when BLE is supported, false when not. Before init, the flag is false and no data is sent.
     */
    @UniJSMethod(uiThread = false)
    public Result isSupportBle() {
        if (iniSDK) {
            if (BleManager.getInstance().isSupportBle()) {
                return new Result<>(true, "支持BLE蓝牙", true);
            } else {
                return new Result<>(true, "不支持BLE蓝牙", false);
            }
        } else {
            return new Result<>(false, "请先初始化");
        }

    }

    //蓝牙是否开启
    @UniJSMethod(uiThread = false)
    public Result isBlueEnable() {
        // Same pattern as isSupportBle: the flag is true whenever init has happened, and the data
        // field carries whether the adapter is currently on.
        if (iniSDK) {
            if (BleManager.getInstance().isBlueEnable()) {
                return new Result<>(true, "蓝牙已开启", true);
            } else {
                return new Result<>(true, "蓝牙未开启", false);
            }
        } else {
            return new Result<>(false, "请先初始化");
        }
    }

    //打开蓝牙
    @UniJSMethod
    public void enableBluetooth() {
        // From Build.VERSION_CODES.S onward, switching the adapter needs BLUETOOTH_CONNECT. If it
        // is missing, the request is sent and the method returns. onRequestPermissionsResult then
        // calls enableBluetooth again under REQUEST_CODE_OPEN once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_OPEN);
                return;
            }
        }
        BleManager.getInstance().enableBluetooth();
    }

    //关闭蓝牙
    @UniJSMethod
    public void disableBluetooth() {
        // Mirrors enableBluetooth under REQUEST_CODE_CLOSE. This method has no callback, so a
        // refusal can only be shown to the user as a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_CLOSE);
                return;
            }
        }
        BleManager.getInstance().disableBluetooth();
    }

    //开始扫描
    @UniJSMethod
    public void startScan(JSONObject options, UniJSCallback callback) {
        // Checks run in a fixed order: callback, init, BLE support, adapter on, location on, then
        // permissions. Each failure answers once with invoke and stops before any scan starts.
        if (callback == null) {
            return;
        }

        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }

        if (!BleManager.getInstance().isSupportBle()) {
            callback.invoke(new Result<>(false, "不支持BLE"));
            return;
        }

        if (!BleManager.getInstance().isBlueEnable()) {
            callback.invoke(new Result<>(false, "蓝牙未开启"));
            return;
        }
        // When location is off, the callback and options are stored and the user is offered the
        // system location settings. onActivityResult, under REQUEST_GPS, replays startScan if
        // location is on when the user comes back, or reports a failure otherwise.
        if (!isGpsOpen(mUniSDKInstance.getContext())) {
            scanCallbackShot = callback;
            scanOptions = options;
            new AlertDialog.Builder(mUniSDKInstance.getContext())
                    .setTitle("提示")
                    .setMessage("为了更精确的扫描到Bluetooth LE设备,请打开GPS定位")
                    .setPositiveButton("确定", (dialog, which) -> {
                        // Started for a result so that returning from the settings screen arrives
                        // in onActivityResult with REQUEST_GPS.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_GPS);
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
            return;
        }
        // If a permission is missing, hasPermission has already asked for it and returned false.
        // The else branch stores this call so onRequestPermissionsResult can replay it under
        // REQUEST_CODE_SCANNING.
        if (hasPermission(REQUEST_CODE_SCANNING)) {
            // The scan rule is rebuilt only when options has entries. Null or empty options leave
            // whatever rule BleManager already holds from an earlier startScan.
            if (options != null && !options.isEmpty()) {
                BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
                if (options.containsKey("timeout")) {
                    // The timeout is passed to the rule as given, with no scaling, unlike the
                    // seconds-based connect and operate timeouts in initBleSDK.
                    builder.setScanTimeOut(options.getLongValue("timeout"));
                }
                // A missing or empty mac skips the MAC filter entirely, so any address can be
                // reported.
                if (!TextUtils.isEmpty(options.getString("mac"))) {
                    builder.setDeviceMac(options.getString("mac"));
                }
                if (options.containsKey("autoConnect")) {
                    builder.setAutoConnect(options.getBooleanValue("autoConnect"));
                }
                JSONArray uuids = options.getJSONArray("uuids");
                if (uuids != null && !uuids.isEmpty()) {
                    // Each entry is lowercased and parsed into a UUID. A malformed string makes
                    // UUID.fromString throw IllegalArgumentException, and the scan never starts.
                    UUID[] uuidArray = new UUID[uuids.size()];
                    for (int i = 0; i < uuids.size(); i++) {
                        uuidArray[i] = UUID.fromString(uuids.getString(i).toLowerCase());
                    }
                    builder.setServiceUuids(uuidArray);
                }
                JSONArray names = options.getJSONArray("names");
                if (names != null && !names.isEmpty()) {
                    String[] nameArray = new String[names.size()];
                    for (int i = 0; i < names.size(); i++) {
                        nameArray[i] = names.getString(i);
                    }
                    // A missing fuzzy key reads as false through getBooleanValue, so names must
                    // match exactly unless fuzzy is true.
                    builder.setDeviceName(options.getBooleanValue("fuzzy"), nameArray);
                }
                BleManager.getInstance().initScanRule(builder.build());
            }
            // A scan already in progress is cancelled first, so the rule and callback given here
            // take over from the earlier ones.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // Events reach JavaScript as onStart with the start flag, onScanning with one device
            // per onLeScan call, and onStop when the scan finishes. All of them use keepAlive so
            // one callback receives the whole stream; onScanning from BleManager is left unused.
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    callback.invokeAndKeepAlive(new Result<>(true, "onStart", success));

                }

                @Override
                public void onScanning(BleDevice result) {

                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    callback.invokeAndKeepAlive(new Result<>(true, "onStop"));
                }

                @Override
                public void onLeScan(BleDevice device) {
                    // convertDevice returns an empty object if conversion throws, so a problem
                    // with one device sends {} instead of ending the stream.
                    callback.invokeAndKeepAlive(new Result<>(true, "onScanning", convertDevice(device)));
                }
            });
        } else {
            // Stored for onRequestPermissionsResult, which calls startScan again with these same
            // arguments once permission is granted.
            scanCallbackShot = callback;
            scanOptions = options;
        }

    }

    //停止搜索
    @UniJSMethod
    public void stopScan() {
        // Only a BleManager scan is cancelled here. A system scan begun with startScanEx keeps
        // running until stopScanEx is called.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
    }

    //连接设备
    @UniJSMethod
    public void connect(JSONObject options, UniJSCallback callback) {
        // Validation runs in order: callback, init, non-empty options, non-empty macAddress, not
        // already connected. Each failure answers once with invoke.
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        // If the MAC is already connected, the call is refused with a message asking the caller to
        // disconnect first, rather than opening a second connection.
        if (BleManager.getInstance().isConnected(mac)) {
            callback.invoke(new Result<>(false, "该设备已连接，请先断开连接"));
            return;
        }
        if (hasPermission(REQUEST_CODE_CONNECTING)) {
            // Any BleManager scan in progress is cancelled before the connection attempt begins.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // All connection events use keepAlive on this one callback, including a disconnect
            // that may happen long after success. The JavaScript callback therefore stays live for
            // the whole life of the connection.
            BleManager.getInstance().connect(mac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    callback.invokeAndKeepAlive(new Result<>(true, "onStartConnect"));
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    // Failure details combine the device's MAC and name with the BleException code
                    // and description.
                    JSONObject data = new JSONObject();
                    data.put("macAddress", bleDevice.getMac());
                    data.put("name", bleDevice.getName());
                    data.put("code", exception.getCode());
                    data.put("message", exception.getDescription());
                    callback.invokeAndKeepAlive(new Result<>(true, "onConnectFail", data));
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    JSONObject data = new JSONObject();
                    data.put("macAddress", bleDevice.getMac());
                    data.put("name", bleDevice.getName());
                    data.put("status", status);

                    // Builds a tree of services, each with its UUID, type and characteristics,
                    // from the GATT services known when the connection succeeded. The services key
                    // is left out when the list is null or empty.
                    List<BluetoothGattService> services = gatt.getServices();
                    if (services != null && !services.isEmpty()) {
                        JSONArray serviceArray = new JSONArray();
                        for (BluetoothGattService service : services) {
                            JSONObject serviceJSON = new JSONObject();
                            serviceJSON.put("type", service.getType());
                            serviceJSON.put("service", service.getUuid().toString());
                            if (service.getCharacteristics() != null && !service.getCharacteristics().isEmpty()) {
                                JSONArray characters = new JSONArray();
                                for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
                                    JSONObject characterJSON = new JSONObject();
                                    // Each boolean tests one property bit. For example, property
                                    // 18 is PROPERTY_READ 2 plus PROPERTY_NOTIFY 16, giving read
                                    // and notify true and indicate, write and writeNoResponse
                                    // false. The raw value is kept under property as well.
                                    int charaProp = character.getProperties();
                                    characterJSON.put("characteristic", character.getUuid().toString());
                                    characterJSON.put("read", (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0);
                                    characterJSON.put("indicate", (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0);
                                    characterJSON.put("notify", (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                                    characterJSON.put("write", (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0);
                                    characterJSON.put("writeNoResponse", (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0);
                                    characterJSON.put("property", character.getProperties());
                                    characters.add(characterJSON);
                                }
                                // The characters key is added only when the service has at least
                                // one characteristic.
                                serviceJSON.put("characters", characters);
                            }
                            serviceArray.add(serviceJSON);
                        }
                        data.put("services", serviceArray);
                    }
                    callback.invokeAndKeepAlive(new Result<>(true, "onConnectSuccess", data));
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    // Sent to the callback given to connect, not to disconnect's callback. status
                    // and isActiveDisConnected are passed through from BleManager unchanged.
                    JSONObject data = new JSONObject();
                    data.put("macAddress", device.getMac());
                    data.put("name", device.getName());
                    data.put("status", status);
                    data.put("isActiveDisConnected", isActiveDisConnected);
                    callback.invokeAndKeepAlive(new Result<>(true, "onDisConnected", data));
                }
            });
        } else {
            // Uses the same stored fields as startScan, so a pending connect and a pending scan
            // cannot both wait; the later one wins. REQUEST_CODE_CONNECTING routes the replay to
            // connect.
            scanCallbackShot = callback;
            scanOptions = options;
        }
    }

    //断开设备连接
    @UniJSMethod
    public void disconnect(JSONObject options, UniJSCallback callback) {
        // Same front checks as connect, then the device is looked up among the currently connected
        // devices. This same lookup is repeated in read, readRssi, setMtu, write, notify,
        // stopNotify, indicate and stopIndicate.
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            // The MAC comparison ignores case, so "aa:bb:cc:dd:ee:ff" finds a device reported as
            // "AA:BB:CC:DD:EE:FF". The first match ends the search.
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        BleManager.getInstance().disconnect(tag);
        // Success is reported as soon as the disconnect has been requested. The onDisConnected
        // event that follows goes to the callback passed to connect.
        callback.invoke(new Result<>(true, "已断开连接"));
    }

    //当前设备是否已连接
    @UniJSMethod(uiThread = false)
    public boolean isConnected(String mac) {
        // Runs off the UI thread and returns synchronously to JavaScript. Unlike most methods
        // here, it does not check iniSDK.
        return BleManager.getInstance().isConnected(mac);
    }

    //获取已连接的设备
    @UniJSMethod(uiThread = false)
    public JSONArray getAllConnectedDevice() {
        // Always returns an array, which is empty when nothing is connected. Each device goes
        // through convertDevice, so a device that fails conversion shows up as an empty object.
        JSONArray devices = new JSONArray();
        List<BleDevice> connectedDevices = BleManager.getInstance().getAllConnectedDevice();
        if (connectedDevices != null && !connectedDevices.isEmpty()) {
            for (BleDevice connectedDevice : connectedDevices) {
                devices.add(convertDevice(connectedDevice));
            }
        }
        return devices;
    }

    //读取数据
    @UniJSMethod
    public void read(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // The service and characteristic fall back to the module defaults when missing or empty;
        // the same fallback appears in write, notify, stopNotify, indicate and stopIndicate.
        String uuid_service = options.getString("uuid_service");
        if (TextUtils.isEmpty(uuid_service)) {
            uuid_service = uuid_service_cha;
        }
        String uuid_characteristic_read = options.getString("uuid_characteristic_read");
        if (TextUtils.isEmpty(uuid_characteristic_read)) {
            uuid_characteristic_read = uuid_read_cha;
        }
        // A read completes once, so both outcomes use invoke and end the callback. On success the
        // raw bytes are passed as the data.
        BleManager.getInstance().read(tag, uuid_service, uuid_characteristic_read, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                callback.invoke(new Result<>(true, "onReadSuccess", data));
            }

            @Override
            public void onReadFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("code", exception.getCode());
                data.put("message", exception.getDescription());
                callback.invoke(new Result<>(false, "onReadFailure", data));
            }
        });
    }

    //读取信号强度
    @UniJSMethod
    public void readRssi(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        // A one-shot request like read: success delivers the RSSI value and failure delivers the
        // exception code and description, and either one ends the callback.
        BleManager.getInstance().readRssi(tag, new BleRssiCallback() {
            @Override
            public void onRssiFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("code", exception.getCode());
                data.put("message", exception.getDescription());
                callback.invoke(new Result<>(false, "onRssiFailure", data));
            }

            @Override
            public void onRssiSuccess(int rssi) {
                callback.invoke(new Result<>(true, "onRssiSuccess", rssi));
            }
        });
    }

    /**
     * A missing mtu key reads as 0 through getIntValue. The value reported on success is the one
     * onMtuChanged receives, which may differ from the requested one.
     */
    @UniJSMethod
    public void setMtu(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        BleManager.getInstance().setMtu(tag, options.getIntValue("mtu"), new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("code", exception.getCode());
                data.put("message", exception.getDescription());
                callback.invoke(new Result<>(false, "onSetMTUFailure", data));
            }

            @Override
            public void onMtuChanged(int mtu) {
                callback.invoke(new Result<>(true, "onMtuChanged", mtu));
            }
        });
    }

    //写数据
    @UniJSMethod
    public void write(JSONObject options, UniJSCallback callback) {
        // Runs the shared device lookup first, then picks the UUIDs and the payload. No BleManager
        // write is started unless every check passes.
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        String uuid_service = options.getString("uuid_service");
        if (TextUtils.isEmpty(uuid_service)) {
            uuid_service = uuid_service_cha;
        }
        String uuid_characteristic_write = options.getString("uuid_characteristic_write");
        if (TextUtils.isEmpty(uuid_characteristic_write)) {
            uuid_characteristic_write = uuid_write_cha;
        }
        JSONArray bytes = options.getJSONArray("bytes");
        String hexStr = options.getString("hexStr");
        // The write type defaults to WRITE_TYPE_DEFAULT. Any writeType given is passed on as a
        // plain integer without range checks.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (options.containsKey("writeType")) {
            writeType = options.getIntValue("writeType");
        }
        byte[] data = null;
        // A non-empty bytes array takes precedence; hexStr is used only when bytes is missing or
        // empty, and with neither, the call fails.
        if (bytes != null && !bytes.isEmpty()) {
            data = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                // Each element keeps only its low 8 bits. For example, 255 becomes 0xff (stored as
                // -1), 256 becomes 0, 300 becomes 44, and -1 becomes 0xff.
                data[i] = (byte) (bytes.getShort(i) & 0xff);
            }
        } else if (!TextUtils.isEmpty(hexStr)) {
            // A null or empty result from Hex2Bytes is treated as badly formatted hex, and the
            // call stops before any write.
            data = ByteTool.Hex2Bytes(hexStr);
            if (data == null || data.length == 0) {
                callback.invoke(new Result<>(false, "hexStr格式不对"));
                return;
            }
        } else {
            callback.invoke(new Result<>(false, "请输入bytes或者hexStr"));
            return;
        }

        BleManager.getInstance().write(tag, uuid_service, uuid_characteristic_write, data, writeType, new BleWriteCallback() {
            // Success carries current and total as progress and uses keepAlive so it can fire more
            // than once. Failure uses invoke and ends the callback. Both include the MAC from the
            // request.
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                JSONObject data = new JSONObject();
                data.put("macAddress", mac);
                data.put("current", current);
                data.put("total", total);
                callback.invokeAndKeepAlive(new Result<>(true, "onWriteSuccess", data));
            }

            @Override
            public void onWriteFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("macAddress", mac);
                data.put("code", exception.getCode());
                data.put("message", exception.getDescription());
                callback.invoke(new Result<>(false, "onWriteFailure", data));
            }

        });
    }

    //注册通知
    @UniJSMethod
    public void notify(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        String uuid_service = options.getString("uuid_service");
        if (TextUtils.isEmpty(uuid_service)) {
            uuid_service = uuid_service_cha;
        }
        String uuid_characteristic_notify = options.getString("uuid_characteristic_notify");
        if (TextUtils.isEmpty(uuid_characteristic_notify)) {
            uuid_characteristic_notify = uuid_notify_cha;
        }
        // After onNotifySuccess, every characteristic change arrives as raw bytes with keepAlive
        // on the same callback. onNotifyFailure answers once with invoke and ends it.
        BleManager.getInstance().notify(tag, uuid_service, uuid_characteristic_notify, new BleNotifyCallback() {
            final List<byte[]> list = new ArrayList<>();
            volatile int size = 0;

            @Override
            public void onNotifySuccess() {
                callback.invokeAndKeepAlive(new Result<>(true, "onNotifySuccess"));
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("macAddress", mac);
                data.put("code", exception.getCode());
                data.put("message", exception.getDescription());
                callback.invoke(new Result<>(false, "onNotifyFailure", data));
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                callback.invokeAndKeepAlive(new Result<>(true, "onCharacteristicChanged", data));
            }
        });
    }

    //停止监听通知
    @UniJSMethod
    public void stopNotify(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        String uuid_service = options.getString("uuid_service");
        if (TextUtils.isEmpty(uuid_service)) {
            uuid_service = uuid_service_cha;
        }
        String uuid_characteristic_notify = options.getString("uuid_characteristic_notify");
        if (TextUtils.isEmpty(uuid_characteristic_notify)) {
            uuid_characteristic_notify = uuid_notify_cha;
        }
        // Success is reported right after the stop request, without waiting for any result from
        // BleManager.
        BleManager.getInstance().stopNotify(tag, uuid_service, uuid_characteristic_notify);
        callback.invoke(new Result<>(true, "stopNotify success"));
    }

    //开始搜索（系统扫描）
    @UniJSMethod(uiThread = false)
    public void startScanEx(JSONObject options, UniJSCallback callback) {
        // The callback and options are stored before the permission check because iBeaconCallback
        // delivers every system scan result through scanCallbackShot.
        if (callback != null) {
            scanCallbackShot = callback;
            scanOptions = options;
            // The scan is configured only when every permission that hasPermission checks is
            // already granted.
            if (hasPermission(REQUEST_CODE_SCANNINGEX)) {
                // The adapter is fetched once and cached in bluetoothAdapter for later system
                // scans and for stopScanEx.
                if (bluetoothAdapter == null) {
                    BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothAdapter = mBluetoothManager.getAdapter();
                }
                // Checks run in this order: system BLE feature, adapter present, adapter on. Each
                // failure carries its own numeric code as the data field.
                if (!mUniSDKInstance.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    callback.invoke(new Result<>(false, "system not support", 10009));
                    return;
                }
                if (bluetoothAdapter == null) {
                    callback.invoke(new Result<>(false, "unsupport", 10010));
                    return;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    callback.invoke(new Result<>(false, "not available", 10001));
                    return;
                }
                ScanSettings.Builder builder = new ScanSettings.Builder();
                // scanFilters stays null when options is null or empty, and the platform then
                // scans with no filters.
                List<ScanFilter> scanFilters = null;
                if (options != null && !options.isEmpty()) {
                    scanFilters = new ArrayList<>();
                    JSONArray services = options.getJSONArray("services");
                    if (services != null && !services.isEmpty()) {
                        for (int i = 0; i < services.size(); i++) {
                            String service = services.getString(i);
                            if (!TextUtils.isEmpty(service)) {
                                // Each non-empty entry goes through UuidUtils.uuid16To128 and
                                // becomes one ScanFilter. The platform reports a result that
                                // matches any one of the filters.
                                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(UuidUtils.uuid16To128(service)))).build();
                                scanFilters.add(filter);
                            }
                        }
                    }
                    // A positive interval becomes the report delay in milliseconds, so results
                    // arrive in groups through onBatchScanResults. A zero or missing interval
                    // delivers them one by one.
                    long interval = options.getLongValue("interval");
                    if (interval > 0) {
                        builder.setReportDelay(interval);
                    }
                    // A missing scanMode reads as 0, which is ScanSettings.SCAN_MODE_LOW_POWER.
                    builder.setScanMode(options.getIntValue("scanMode"));
                }
                // iBeaconCallback is a field, so the same instance is available for stopScan in
                // stopScanEx.
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, builder.build(), iBeaconCallback);
            }
        }
    }


    //停止系统扫描
    @UniJSMethod(uiThread = false)
    public void stopScanEx() {
        // Cleared first so that results still in flight are dropped by the null check in
        // iBeaconCallback.
        scanCallbackShot = null;
        if (bluetoothAdapter == null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = mBluetoothManager.getAdapter();
        }
        // This must be the same callback instance passed to startScan, or the system scan keeps
        // running. With Bluetooth off there is no scanner, and the system has already stopped it.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(iBeaconCallback);
        }
    }

    //开启蓝牙indicate状态
    @UniJSMethod
    public void indicate(JSONObject options, UniJSCallback callback) {
        // Same checks and lookup as notify. When no indicate characteristic is given, it falls
        // back on the notify default uuid_notify_cha.
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        String uuid_service = options.getString("uuid_service");
        if (TextUtils.isEmpty(uuid_service)) {
            uuid_service = uuid_service_cha;
        }
        String uuid_characteristic_indicate = options.getString("uuid_characteristic_indicate");
        if (TextUtils.isEmpty(uuid_characteristic_indicate)) {
            uuid_characteristic_indicate = uuid_notify_cha;
        }
        // useCharacteristicDescriptor reads as false when missing and is passed straight to
        // BleManager. Events follow the same pattern as notify: keepAlive for success and changes,
        // invoke for failure.
        BleManager.getInstance().indicate(tag, uuid_service, uuid_characteristic_indicate, options.getBooleanValue("useCharacteristicDescriptor"), new BleIndicateCallback() {
            @Override
            public void onIndicateSuccess() {
                callback.invokeAndKeepAlive(new Result<>(true, "onIndicateSuccess"));
            }

            @Override
            public void onIndicateFailure(BleException exception) {
                JSONObject data = new JSONObject();
                data.put("macAddress", mac);
                data.put("code", exception.getCode());
                data.put("message", exception.getDescription());
                callback.invoke(new Result<>(false, "onIndicateFailure", data));
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                callback.invokeAndKeepAlive(new Result<>(true, "onCharacteristicChanged", data));
            }
        });

    }

    //停止监听蓝牙indicate事件
    @UniJSMethod
    public void stopIndicate(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (!iniSDK) {
            callback.invoke(new Result<>(false, "请先初始化"));
            return;
        }
        if (options == null || options.isEmpty()) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        String mac = options.getString("macAddress");
        if (TextUtils.isEmpty(mac)) {
            callback.invoke(new Result<>(false, "请输入macAddress"));
            return;
        }
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        if (devices == null || devices.isEmpty()) {
            callback.invoke(new Result<>(false, "未找到已连接设备"));
            return;
        }
        BleDevice tag = null;
        for (BleDevice device : devices) {
            if (mac.equalsIgnoreCase(device.getMac())) {
                tag = device;
                break;
            }
        }
        if (tag == null) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        String uuid_service = options.getString("uuid_service");
        if (TextUtils.isEmpty(uuid_service)) {
            uuid_service = uuid_service_cha;
        }
        String uuid_characteristic_indicate = options.getString("uuid_characteristic_indicate");
        if (TextUtils.isEmpty(uuid_characteristic_indicate)) {
            uuid_characteristic_indicate = uuid_notify_cha;
        }
        // As with stopNotify, success is reported as soon as the stop request is made.
        BleManager.getInstance().stopIndicate(tag, uuid_service, uuid_characteristic_indicate);
        callback.invoke(new Result<>(true, "stopIndicate success"));
    }

    //释放所有资源
    @UniJSMethod
    public void release() {
        // The flag is cleared first, so later calls are refused with the init message until
        // initBleSDK runs again. Devices are disconnected before the manager is destroyed.
        iniSDK = false;
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    //检查蓝牙及定位权限，缺少时发起申请
    public boolean hasPermission(int requestCode) {
        // Collects only the permissions not yet granted and requests them together in one dialog
        // under the caller's request code.
        List<String> permissions = new ArrayList<>();
        // From Build.VERSION_CODES.S, all three Bluetooth runtime permissions are checked
        // whichever operation called. Scanning, connecting and advertising therefore share one
        // permission set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // Both location permissions are checked on every Android version.
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissions.toArray(new String[0]), requestCode);
            // false means a request is now pending. The caller must store its arguments and wait
            // for onRequestPermissionsResult to replay the call.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // flag stays true only when every result is granted. An empty grantResults array also
        // leaves it true, so the pending call is replayed and hasPermission checks again.
        boolean flag = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                break;
            }
        }
        // Each request code replays the method that asked, using the arguments that method stored
        // before asking.
        if (requestCode == REQUEST_CODE_SCANNING) {
            if (flag) {
                startScan(scanOptions, scanCallbackShot);
            } else {
                // On refusal, the pending callback gets one final error and is cleared so it is
                // not reused.
                if (scanCallbackShot != null) {
                    scanCallbackShot.invoke(new Result<>(false, "请同意权限"));
                    scanCallbackShot = null;
                }
            }
        } else if (requestCode == REQUEST_CODE_CONNECTING) {
            if (flag) {
                connect(scanOptions, scanCallbackShot);
            } else {
                if (scanCallbackShot != null) {
                    scanCallbackShot.invoke(new Result<>(false, "请同意权限"));
                    scanCallbackShot = null;
                }
            }
        } else if (requestCode == REQUEST_CODE_CLOSE) {
            // Enabling and disabling have no callback, so a refusal is shown to the user as a
            // toast.
            if (flag) {
                disableBluetooth();
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "关闭蓝牙失败，权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_OPEN) {
            if (flag) {
                enableBluetooth();
            } else {
                Toast.makeText(mUniSDKInstance.getContext(), "打开蓝牙失败，权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_ADVERTISING) {
            // Advertising replays use the options field and the static callback field set by
            // startAdvertising and startAdvertisingEx. A refusal answers the callback once and
            // clears the field.
            if (flag) {
                startAdvertising(options, callback);
            } else {
                if (callback != null) {
                    callback.invoke(new Result<>(false, "请同意权限"));
                    callback = null;
                }
            }
        } else if (requestCode == REQUEST_CODE_ADVERTISING_EX) {
            if (flag) {
                startAdvertisingEx(options, callback);
            } else {
                if (callback != null) {
                    callback.invoke(new Result<>(false, "请同意权限"));
                    callback = null;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_GPS is handled. Location is read again rather than relying on resultCode.
        if (requestCode == REQUEST_GPS) {
            if (!isGpsOpen(mUniSDKInstance.getContext())) {
                if (scanCallbackShot != null) {
                    scanCallbackShot.invoke(new Result<>(false, "为了更精确的扫描到Bluetooth LE设备,请打开GPS定位"));
                    scanCallbackShot = null;
                }
            } else {
                // The replay runs every check in startScan again, permissions included, with the
                // stored options and callback.
                startScan(scanOptions, scanCallbackShot);
            }
        }
    }

    /**
     * Reads the system LOCATION_MODE setting. Any value other than LOCATION_MODE_OFF counts as on,
     * and a missing setting counts as off.
     */
    public static boolean isGpsOpen(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }


    /**
     * Any exception during conversion gives an empty JSONObject, so callers always get an object.
     */
    public static JSONObject convertDevice(BleDevice device) {
        try {
            return new DCBluetoothDevice(device).toJSON();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Only a null options object is refused. Empty options are allowed, and every setting then
     * takes its getter default of false or 0.
     */
    @UniJSMethod(uiThread = false)
    public void startAdvertising(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (options == null) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        // Stored in the static field before the permission check, so both mAdvertiseCallback and a
        // permission replay can reach it.
        this.callback = callback;
        if (hasPermission(REQUEST_CODE_ADVERTISING)) {
            // The adapter and advertiser are fetched together the first time and reused by later
            // calls and by stopAdvertising.
            if (mBluetoothLeAdvertiser == null) {
                BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = mBluetoothManager.getAdapter();
                mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }
            // As in startScanEx, the advertiser is only used while the adapter is enabled.
            if (!bluetoothAdapter.isEnabled()) {
                callback.invoke(new Result<>(false, "not available", 10001));
                return;
            }

            // Missing keys read as false or 0. For example, without timeoutMillis the timeout
            // passed to createAdvSettings is 0.
            boolean connectable = options.getBooleanValue("connectable");
            int timeoutMillis = options.getIntValue("timeoutMillis");
            int txPowerLevel = options.getIntValue("txPowerLevel");

            boolean includeDeviceName = options.getBooleanValue("includeDeviceName");
            boolean includeTxPowerLevel = options.getBooleanValue("includeTxPowerLevel");
            int manufacturerId = options.getIntValue("manufacturerId");
            int mode = options.getIntValue("mode");
            byte[] scanSpecificData = null;
            // Manufacturer data is prepared only when the hex string is non-empty.
            // createAdvertiseData adds it only if decoding produced at least one byte.
            if (options.containsKey("manufacturerSpecificData")) {
                String manufacturerSpecificData = options.getString("manufacturerSpecificData");
                if (!TextUtils.isEmpty(manufacturerSpecificData)) {
                    scanSpecificData = ByteTool.Hex2Bytes(manufacturerSpecificData);
                }
            }
            String serviceUuid = options.getString("serviceUuid");
            String serviceDataUuid = options.getString("serviceDataUuid");
            String serviceData = options.getString("serviceData");
            // The start outcome arrives asynchronously in mAdvertiseCallback, which reports to the
            // static callback field.
            mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(mode, connectable, timeoutMillis, txPowerLevel), createAdvertiseData(includeDeviceName, includeTxPowerLevel, serviceUuid, serviceDataUuid, serviceData, manufacturerId, scanSpecificData), mAdvertiseCallback);
        } else {
            // Stored for onRequestPermissionsResult, which replays startAdvertising with it under
            // REQUEST_CODE_ADVERTISING.
            this.options = options;
        }
    }

    /**
     * Options of an advertising call that is waiting on permission. Only
     * onRequestPermissionsResult reads it back.
     */
    protected JSONObject options;

    /**
     * 创建广播设置参数
     */
    public AdvertiseSettings createAdvSettings(int mode, boolean connectable, int timeoutMillis, int txPowerLevel) {
        // The advertising mode is set twice. The caller's mode is applied after the low-latency
        // value, so it is the one that takes effect.
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        // 设置广播模式以控制广播的功率和延迟。
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setConnectable(connectable);  //设置蓝牙可连接
        builder.setTimeout(timeoutMillis);  //设置蓝牙广播超时 0为不超时
        builder.setTxPowerLevel(txPowerLevel); //设置蓝牙发射功率级别
        builder.setAdvertiseMode(mode); // 设置广播模式
        return builder.build();
    }

    /**
     * 创建广播数据
     */
    public AdvertiseData createAdvertiseData(boolean includeDeviceName, boolean includeTxPowerLevel, String serviceUuid, String serviceDataUuid, String serviceData, int manufacturerId, byte[] scanSpecificData) {
        //创建广播数据
        AdvertiseData.Builder mDataBuilder = new AdvertiseData.Builder();
        //广播中是否包含设备名称
        mDataBuilder.setIncludeDeviceName(includeDeviceName);
        // Missing options arrive here as false, 0 or null, and each block below is skipped when
        // its input is empty.
        mDataBuilder.setIncludeTxPowerLevel(includeTxPowerLevel); //广播中是否包含发射功率
        // manufacturerId is used only when there are manufacturer bytes to go with it.
        if (scanSpecificData != null && scanSpecificData.length > 0) {
            mDataBuilder.addManufacturerData(manufacturerId, scanSpecificData);
        }

        // A 4-character UUID such as "abcd" is expanded with uuid16To128. Any other length is
        // parsed as a full UUID, and ParcelUuid.fromString throws on malformed text.
        if (!TextUtils.isEmpty(serviceUuid)) {
            // 添加service uuid
            mDataBuilder.addServiceUuid(ParcelUuid.fromString(serviceUuid.length() == 4 ? UuidUtils.uuid16To128(serviceUuid) : serviceUuid));
        }
        // Service data needs both a UUID and a hex string. If either is missing or empty, the
        // service data is left out.
        if (!TextUtils.isEmpty(serviceDataUuid) && !TextUtils.isEmpty(serviceData)) {
            //添加广播包服务数据
            mDataBuilder.addServiceData(ParcelUuid.fromString(serviceDataUuid.length() == 4 ? UuidUtils.uuid16To128(serviceDataUuid) : serviceDataUuid), ByteTool.Hex2Bytes(serviceData));
        }
        // The packet size is not checked here. An oversized packet is reported later through
        // onStartFailure with ADVERTISE_FAILED_DATA_TOO_LARGE.
        return mDataBuilder.build();
    }

    //开始广播（多组厂商数据和服务数据）
    @UniJSMethod(uiThread = false)
    public void startAdvertisingEx(JSONObject options, UniJSCallback callback) {
        // Follows the same checks, permission stash and adapter setup as startAdvertising, but
        // builds the data inline. This allows several manufacturer entries, service UUIDs and
        // service data blocks.
        if (callback == null) {
            return;
        }
        if (options == null) {
            callback.invoke(new Result<>(false, "请输入JSON参数"));
            return;
        }
        this.callback = callback;
        if (hasPermission(REQUEST_CODE_ADVERTISING_EX)) {
            if (mBluetoothLeAdvertiser == null) {
                BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = mBluetoothManager.getAdapter();
                mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }
            // As in startScanEx, the advertiser is only used while the adapter is enabled.
            if (!bluetoothAdapter.isEnabled()) {
                callback.invoke(new Result<>(false, "not available", 10001));
                return;
            }
            int mode = options.getIntValue("mode");
            boolean connectable = options.getBooleanValue("connectable");
            int timeoutMillis = options.getIntValue("timeoutMillis");
            int txPowerLevel = options.getIntValue("txPowerLevel");

            // Device-name and TX-power flags default to false when their keys are missing.
            AdvertiseData.Builder mDataBuilder = new AdvertiseData.Builder();    //创建广播数据
            boolean includeDeviceName = options.getBooleanValue("includeDeviceName"); //广播中是否包含设备名称
            boolean includeTxPowerLevel = options.getBooleanValue("includeTxPowerLevel"); //广播中是否包含发射功率
            mDataBuilder.setIncludeDeviceName(includeDeviceName);
            mDataBuilder.setIncludeTxPowerLevel(includeTxPowerLevel);

            // Each element is an object holding manufacturerId and manufacturerSpecificData as
            // hex. Entries with no hex string are skipped.
            JSONArray manufacturerData = options.getJSONArray("manufacturerData");
            if (manufacturerData != null && !manufacturerData.isEmpty()) {
                for (int i = 0; i < manufacturerData.size(); i++) {
                    JSONObject data = manufacturerData.getJSONObject(i);
                    int manufacturerId = data.getIntValue("manufacturerId");
                    if (data.containsKey("manufacturerSpecificData")) {
                        String manufacturerSpecificData = data.getString("manufacturerSpecificData");
                        if (!TextUtils.isEmpty(manufacturerSpecificData)) {
                            mDataBuilder.addManufacturerData(manufacturerId, ByteTool.Hex2Bytes(manufacturerSpecificData));
                        }
                    }
                }
            }

            // Here serviceUuid is an array of strings, whereas startAdvertising takes a single
            // string under the same key. Empty entries are skipped.
            JSONArray serviceUuids = options.getJSONArray("serviceUuid");
            if (serviceUuids != null && !serviceUuids.isEmpty()) {
                for (int i = 0; i < serviceUuids.size(); i++) {
                    String serviceUuid = serviceUuids.getString(i);
                    if (!TextUtils.isEmpty(serviceUuid)) {
                        // 添加service uuid
                        mDataBuilder.addServiceUuid(ParcelUuid.fromString(serviceUuid.length() == 4 ? UuidUtils.uuid16To128(serviceUuid) : serviceUuid));
                    }

                }
            }
            // Each element is an object holding serviceDataUuid and a hex serviceData string. The
            // entry is added only when both are non-empty.
            JSONArray serviceData = options.getJSONArray("serviceData");
            if (serviceData != null && !serviceData.isEmpty()) {
                for (int i = 0; i < serviceData.size(); i++) {
                    JSONObject data = serviceData.getJSONObject(i);
                    String serviceDataUuid = data.getString("serviceDataUuid");
                    String serviceDataStr = data.getString("serviceData");
                    if (!TextUtils.isEmpty(serviceDataUuid) && !TextUtils.isEmpty(serviceDataStr)) {
                        //添加广播包服务数据
                        mDataBuilder.addServiceData(ParcelUuid.fromString(serviceDataUuid.length() == 4 ? UuidUtils.uuid16To128(serviceDataUuid) : serviceDataUuid), ByteTool.Hex2Bytes(serviceDataStr));
                    }
                }
            }
            AdvertiseData advData = mDataBuilder.build();
            // Settings come from the same createAdvSettings as startAdvertising. The outcome goes
            // to the shared mAdvertiseCallback.
            mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(mode, connectable, timeoutMillis, txPowerLevel), advData, mAdvertiseCallback);
        } else {
            this.options = options;
        }

    }

    //停止广播
    @UniJSMethod(uiThread = false)
    public void stopAdvertising() {
        // Fetches the advertiser if no advertising call has set it up yet.
        if (mBluetoothLeAdvertiser == null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = mBluetoothManager.getAdapter();
            mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        // With Bluetooth off there is no advertiser, and the system has already stopped advertising.
        if (mBluetoothLeAdvertiser != null) {
            // Stopping must use the same callback instance as starting. Because mAdvertiseCallback
            // is static, both start methods and this one share it.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * A single static instance shared by both start methods, so it tracks one advertising set at a
     * time. It reports to whichever caller last set the static callback field.
     */
    private static AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // Settings that are actually in effect are passed back with keepAlive, and the call is
            // skipped when no advertising caller is recorded.
            super.onStartSuccess(settingsInEffect);
            if (callback != null) {
                callback.invokeAndKeepAlive(new Result<>(true, "onStartSuccess", settingsInEffect));
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Maps the platform's AdvertiseCallback failure constants to messages. Any code not
            // listed keeps its number in the message text.
            super.onStartFailure(errorCode);
            String message;
            switch (errorCode) {
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    message = "广播开启错误,数据大于31个字节";
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    message = "未能开始广播，没有广播实例";
                    break;
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    message = "正在连接的，无法再次连接";
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    message = "由于内部错误操作失败";
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    message = "在这个平台上不支持此功能";
                    break;
                default:
                    message = "onStartFailure errorCode：" + errorCode;
            }
            if (callback != null) {
                // Uses keepAlive like onStartSuccess, so the same JavaScript callback can also
                // receive the result of a later start attempt.
                callback.invokeAndKeepAlive(new Result<>(true, "onStartFailure", message));
            }
        }
    };
}
