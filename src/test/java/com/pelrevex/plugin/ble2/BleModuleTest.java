/*
 * Checks BleModule against the one-peripheral world from BleExample. setUp loads the module into a
 * fresh host, registers the peripheral and initialises with no connect retries, short timeouts and
 * DATA as the write characteristic. It then clears that answer, so each test sees only its own
 * Results. Tests set permissions, location and Bluetooth state through shadows, answer permission
 * requests with answerPermission and advance time with idle. tearDown releases the module. The
 * Radio shadow replaces Robolectric's advertiser, so a test can fire advertising callbacks by
 * hand.
 */
package com.pelrevex.plugin.ble2;

import static com.pelrevex.plugin.ble2.BleExample.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.ble2.model.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Registers Radio for every test, so the module's advertiser calls reach Radio instead of the
 * stock shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleModuleTest.Radio.class)
public class BleModuleTest {
    /**
     * The radio's advertiser: Robolectric's records the data but never answers; this one also keeps
     * the callback it runs for, which a test answers as the radio would.
     */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Radio extends ShadowBluetoothLeAdvertiser {
        /**
         * Static so that tests reach it as Radio.running without the shadow instance; it holds
         * only the most recent callback.
         */
        static AdvertiseCallback running;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            // The super call keeps the stock recording that getLastAdvertisingData reads.
            super.startAdvertising(settings, data, callback);
            running = callback;
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            // Clears only when the same callback object is stopped;
            // stopAdvertisingStopsWhatStartAdvertisingStarted relies on this to prove that the
            // module stops with the callback it started with.
            if (callback == running) {
                running = null;
            }
        }
    }

    private static final String DEVICE = "{\"macAddress\":\"" + MAC + "\"";
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private BleModule module;
    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty,
     * non-printing callback.
     */
    private final JsCallback js = new JsCallback(false);

    @Before
    public void setUp() {
        module = startHost();
        startPeripheral();
        // connectRetryCount 0 means a single connect attempt. The timeouts count in seconds, as
        // the read-timeout and silent-device tests show by their millisecond idles.
        module.initBleSDK(options("{\"connectRetryCount\":0,\"connectTimeout\":10,\"operateTimeout\":5,\"splitWriteNum\":20,\"uuidWrite\":\"" + DATA + "\"}"), js);
        // Drops the "初始化成功" answer from initBleSDK.
        js.results.clear();
    }

    @After
    public void tearDown() {
        module.release();
    }

    private static JSONObject device(String more) {
        // For example, device(",\"hexStr\":\"01\"") gives {"macAddress":MAC,"hexStr":"01"}.
        return options(DEVICE + more + "}");
    }

    private List<String> messages() {
        return js.results.stream().map(result -> result.message).collect(Collectors.toList());
    }

    private JSONObject data(int index) {
        // Throws ClassCastException when that Result's payload is not a JSONObject.
        return (JSONObject) js.results.get(index).data;
    }

    private Activity activity() {
        // The host activity from startHost; permission requests, dialogs and started activities
        // are recorded on it.
        return (Activity) module.mUniSDKInstance.getContext();
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(MAC)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private void connect() {
        module.connect(device(""), js);
        idle(0);
        // Drops onStartConnect and onConnectSuccess, so the test's own answers start at index 0.
        js.results.clear();
    }

    private static void setPermission(int result, String... permissions) {
        if (result == GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
    }

    private static void setLocation(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    //用户回答权限申请，系统把结果交给宿主Activity
    private void answerPermission(int result) {
        // Takes the module's most recent request, so it must come after the call that asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // The permission state is set before the answer is delivered, so a permission check made
        // while handling the answer agrees with it.
        setPermission(result, request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public API, hence the reflection; it makes the
        // activity deliver the answer under the original request code, as after a real system
        // dialog.
        ReflectionHelpers.callInstanceMethod(activity(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        // Runs whatever the module posted when it got the answer, such as a scan or a connect.
        idle(0);
    }

    @Test
    public void initBleSDKRequiresOptionsAndItsSettingsTakeEffect() {
        // Release first so that the module is uninitialised: read, isSupportBle and startScan all
        // answer "请先初始化", and an empty options object to initBleSDK is refused and leaves it
        // uninitialised.
        module.release();
        module.read(device(""), js);
        assertEquals("请先初始化", js.last().message);
        assertEquals("请先初始化", module.isSupportBle().message);
        module.initBleSDK(new JSONObject(), js);
        assertEquals("请输入JSON参数", js.last().message);
        module.startScan(options("{}"), js);
        assertEquals("请先初始化", js.last().message);

        // uuidWrite is matched case-insensitively; NOTIFY has no write property, so the default
        // write fails without waiting for the looper.
        module.initBleSDK(options("{\"uuidWrite\":\"" + NOTIFY.toString().toUpperCase() + "\"}"), js);
        assertEquals("初始化成功", js.last().message);
        connect();
        module.write(device(",\"hexStr\":\"01\""), js);
        assertEquals("onWriteFailure", js.last().message);
        // An explicit uuid_characteristic_write overrides the uuidWrite given at initialisation.
        module.write(device(",\"hexStr\":\"01\",\"uuid_characteristic_write\":\"" + DATA + "\""), js);
        idle(0);
        assertEquals("onWriteSuccess", js.last().message);
    }

    @Test
    public void isSupportBleAndIsBlueEnableFollowThePhone() {
        // Both answers follow the shadows at call time, so they change without a new initBleSDK.
        assertEquals(true, module.isSupportBle().data);
        assertEquals(true, module.isBlueEnable().data);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(adapter()).setEnabled(false);
        assertEquals(false, module.isSupportBle().data);
        assertEquals(false, module.isBlueEnable().data);
    }

    @Test
    public void enableAndDisableBluetoothAskForConnectPermission() {
        module.disableBluetooth();
        assertFalse(adapter().isEnabled());

        // With BLUETOOTH_CONNECT denied, enableBluetooth asks under REQUEST_CODE_OPEN; a denial
        // shows a toast and leaves the adapter off, and a grant turns it on.
        setPermission(DENIED, Manifest.permission.BLUETOOTH_CONNECT);
        module.enableBluetooth();
        assertEquals(BleModule.REQUEST_CODE_OPEN, shadowOf(activity()).getLastRequestedPermission().requestCode);
        answerPermission(DENIED);
        assertEquals("打开蓝牙失败，权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter().isEnabled());
        module.enableBluetooth();
        answerPermission(GRANTED);
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void startScanReportsTheDeviceThenStops() {
        module.startScan(options("{\"timeout\":1000}"), js);
        // At 999 ms the device has already been reported and the scan is still running; one more
        // millisecond reaches the 1000 ms timeout and gives onStop.
        idle(999);
        assertEquals(Arrays.asList("onStart", "onScanning"), messages());
        assertEquals(MAC, data(1).getString("macAddress"));
        assertEquals("Demo", data(1).getString("name"));
        assertEquals(-60, data(1).getIntValue("rssi"));
        assertArrayEquals(ADVERTISEMENT, (byte[]) data(1).get("scanRecord"));
        idle(1);
        assertEquals("onStop", js.last().message);
    }

    @Test
    public void scanRuleMatchesMacNamesAndServices() {
        // Matching rules: a partial name with fuzzy, an exact name, the MAC in lower case and the
        // advertised service UUID in upper case. Each of these must find the device.
        String[] found = {"{\"names\":[\"Dem\"],\"fuzzy\":true}", "{\"names\":[\"Demo\"]}", "{\"mac\":\"" + MAC.toLowerCase() + "\"}",
                "{\"uuids\":[\"" + SERVICE.toString().toUpperCase() + "\"]}"};
        // Rules that must miss: a partial name without fuzzy, another MAC, and DATA, which is a
        // characteristic and not an advertised service.
        String[] missed = {"{\"names\":[\"Dem\"]}", "{\"mac\":\"00:00:00:00:00:01\"}", "{\"uuids\":[\"" + DATA + "\"]}"};
        for (String rule : found) {
            js.results.clear();
            module.startScan(options(rule), js);
            // stopScan follows at once with no idle, so the test expects a match to be reported
            // while startScan is still running.
            module.stopScan();
            assertEquals(rule, Arrays.asList("onStart", "onScanning", "onStop"), messages());
        }
        for (String rule : missed) {
            js.results.clear();
            module.startScan(options(rule), js);
            module.stopScan();
            assertEquals(rule, Arrays.asList("onStart", "onStop"), messages());
        }
    }

    @Test
    public void startScanChecksBleBluetoothAndPermissions() {
        // Bluetooth is off but BLE is supported, so the answer is "蓝牙未开启"; with BLE also
        // unsupported the answer becomes "不支持BLE", so the BLE check runs first.
        shadowOf(adapter()).setEnabled(false);
        module.startScan(options("{}"), js);
        assertEquals("蓝牙未开启", js.last().message);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        module.startScan(options("{}"), js);
        assertEquals("不支持BLE", js.last().message);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);

        setPermission(DENIED, Manifest.permission.BLUETOOTH_SCAN);
        module.startScan(options("{\"timeout\":0}"), js);
        // Denying BLUETOOTH_SCAN yields "请同意权限"; a second try that is granted goes on to scan
        // without another startScan.
        assertEquals(BleModule.REQUEST_CODE_SCANNING, shadowOf(activity()).getLastRequestedPermission().requestCode);
        answerPermission(DENIED);
        assertEquals("请同意权限", js.last().message);
        module.startScan(options("{\"timeout\":0}"), js);
        answerPermission(GRANTED);
        assertEquals("onScanning", js.last().message);
    }

    @Test
    public void startScanWithLocationOffPromptsAndResumesFromTheSettingsScreen() {
        setLocation(Settings.Secure.LOCATION_MODE_OFF);
        // With location off, startScan shows a dialog; its positive button opens the location
        // settings screen for a result under REQUEST_GPS.
        module.startScan(options("{}"), js);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(BleModule.REQUEST_GPS, started.requestCode);

        // A cancelled return reports the GPS message; after a new startScan, a RESULT_OK return
        // with location now on resumes scanning.
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("为了更精确的扫描到Bluetooth LE设备,请打开GPS定位", js.last().message);
        module.startScan(options("{}"), js);
        setLocation(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("onScanning", js.last().message);
    }

    @Test
    public void connectReportsServicesThenALostConnection() {
        module.connect(device(""), js);
        idle(0);
        assertEquals(Arrays.asList("onStartConnect", "onConnectSuccess"), messages());
        JSONArray characters = data(1).getJSONArray("services").getJSONObject(0).getJSONArray("characters");
        // property 10 is PROPERTY_READ (2) | PROPERTY_WRITE (8), and the separate flags are
        // derived from it.
        assertEquals(options("{\"characteristic\":\"" + DATA + "\",\"property\":10,\"read\":true,\"write\":true,"
                + "\"notify\":false,\"indicate\":false,\"writeNoResponse\":false}"), characters.getJSONObject(0));
        // A second connect to a connected device is refused immediately.
        module.connect(device(""), js);
        assertEquals("该设备已连接，请先断开连接", js.last().message);

        shadowOf(gatt()).notifyDisconnection(MAC);
        idle(0);
        assertEquals("onDisConnected", js.last().message);
        // Index 3 follows onStartConnect, onConnectSuccess and the refusal; a link lost from the
        // device side reports isActiveDisConnected false.
        assertEquals(false, data(3).getBooleanValue("isActiveDisConnected"));
        assertFalse(module.isConnected(MAC));
    }

    @Test
    public void connectWaitsForPermission() {
        setPermission(DENIED, Manifest.permission.BLUETOOTH_CONNECT);
        module.connect(device(""), js);
        assertEquals(BleModule.REQUEST_CODE_CONNECTING, shadowOf(activity()).getLastRequestedPermission().requestCode);
        answerPermission(GRANTED);
        assertEquals("onConnectSuccess", js.last().message);
    }

    @Test
    public void connectToASilentDeviceFailsAfterTheRetriesAndTimeouts() {
        // The empty interceptor makes the device never answer. With 2 retries, 1 s intervals and 2
        // s timeouts, failure comes at 3 × 2000 + 2 × 1000 = 8000 ms, after three GATT objects.
        shadowOf(adapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> { });
        module.initBleSDK(options("{\"connectRetryCount\":2,\"connectInterval\":1,\"connectTimeout\":2}"), js);
        module.connect(device(""), js);
        idle(7999);
        assertEquals("onStartConnect", js.last().message);
        idle(1);
        assertEquals("onConnectFail", js.last().message);
        assertEquals(100, data(2).getIntValue("code"));
        assertEquals(3, shadowOf(adapter().getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void disconnectNeedsAConnectedDevice() {
        module.disconnect(device(""), js);
        assertEquals("未找到已连接设备", js.last().message);
        // An empty options object is refused before the connection check, while a missing
        // macAddress key among other keys gives "请输入macAddress".
        module.disconnect(options("{}"), js);
        assertEquals("请输入JSON参数", js.last().message);
        connect();
        module.disconnect(options("{\"macAddress\":\"00:00:00:00:00:01\"}"), js);
        assertEquals("该设备未连接", js.last().message);
        module.disconnect(options("{\"mac\":\"" + MAC + "\"}"), js);
        assertEquals("请输入macAddress", js.last().message);

        module.disconnect(device(""), js);
        idle(0);
        // A disconnect the caller asks for answers "已断开连接" at once, then onDisConnected after the
        // looper runs, with isActiveDisConnected true.
        assertEquals(Arrays.asList("该设备未连接", "请输入macAddress", "已断开连接", "onDisConnected"), messages());
        assertEquals(true, data(3).getBooleanValue("isActiveDisConnected"));
    }

    @Test
    public void isConnectedAndGetAllConnectedDevice() {
        assertFalse(module.isConnected(MAC));
        assertEquals(0, module.getAllConnectedDevice().size());
        connect();
        assertTrue(module.isConnected(MAC));
        assertEquals(MAC, module.getAllConnectedDevice().getJSONObject(0).getString("macAddress"));
    }

    @Test
    public void readAnswersTheValueOrFails() {
        connect();
        // Without uuid_characteristic_read the read reaches DATA; reading NOTIFY, which has no
        // read property, fails without idling.
        module.read(device(""), js);
        idle(0);
        assertEquals("onReadSuccess", js.last().message);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) js.last().data);
        module.read(device(",\"uuid_characteristic_read\":\"" + NOTIFY + "\""), js);
        assertEquals("onReadFailure", js.last().message);

        // A device that never answers: the operate timeout (seconds) fails the read.
        module.initBleSDK(options("{\"operateTimeout\":2}"), js);
        // A null value keeps the shadow from answering, so only the 2-second operate timeout ends
        // the read: at 1999 ms the last answer is still the init one.
        gatt().getService(SERVICE).getCharacteristic(DATA).setValue((byte[]) null);
        module.read(device(""), js);
        idle(1999);
        assertEquals("初始化成功", js.last().message);
        idle(1);
        assertEquals("onReadFailure", js.last().message);
        assertEquals(100, ((JSONObject) js.last().data).getIntValue("code"));
    }

    @Test
    public void readRssi() {
        connect();
        // -55 comes from the connection interceptor, not from the scan's -60.
        module.readRssi(device(""), js);
        idle(0);
        assertEquals("onRssiSuccess", js.last().message);
        assertEquals(-55, js.last().data);
    }

    @Test
    public void setMtu() {
        connect();
        module.setMtu(device(",\"mtu\":185"), js);
        idle(0);
        assertEquals("onMtuChanged", js.last().message);
        assertEquals(185, js.last().data);
    }

    @Test
    public void writeTakesBytesOrHexStr() {
        connect();
        // Each number is narrowed to a byte: 200 and -56 both give 0xC8, -1 gives 0xFF and 256
        // gives 0.
        module.write(device(",\"bytes\":[200,-56,-1,256]"), js);
        idle(0);
        assertEquals("onWriteSuccess", js.last().message);
        assertArrayEquals(new byte[]{(byte) 0xC8, (byte) 0xC8, (byte) 0xFF, 0}, shadowOf(gatt()).getLatestWrittenBytes());
        module.write(device(",\"hexStr\":\"0A1bff\""), js);
        idle(0);
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, shadowOf(gatt()).getLatestWrittenBytes());

        // An odd length and a non-hex digit both parse to an empty array and are refused without
        // idling; empty bytes with no hexStr give a different message.
        for (String hexStr : new String[]{"0A1", "0G"}) {
            module.write(device(",\"hexStr\":\"" + hexStr + "\""), js);
            assertEquals("hexStr格式不对", js.last().message);
        }
        module.write(device(",\"bytes\":[]"), js);
        assertEquals("请输入bytes或者hexStr", js.last().message);
    }

    @Test
    public void writeSplitsIntoPacketsOfSplitWriteNum() {
        // With splitWriteNum 2, five bytes go as 01 02, 03 04 and 05: three answers numbered 1 to
        // 3 of 3, the last packet being {5}.
        module.initBleSDK(options("{\"splitWriteNum\":2}"), js);
        connect();
        module.write(device(",\"hexStr\":\"0102030405\""), js);
        idle(0);
        assertEquals(Arrays.asList("onWriteSuccess", "onWriteSuccess", "onWriteSuccess"), messages());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, data(i).getIntValue("current"));
            assertEquals(3, data(i).getIntValue("total"));
        }
        assertArrayEquals(new byte[]{5}, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void notifyForwardsEachValueUntilStopNotify() {
        connect();
        module.notify(device(""), js);
        idle(0);
        send(adapter().getRemoteDevice(MAC), new byte[]{7});
        idle(0);
        // Checked before stopNotify, whose own descriptor write would replace these bytes.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        module.stopNotify(device(""), js);
        // Sent after stopNotify, so value 8 must not be forwarded.
        send(adapter().getRemoteDevice(MAC), new byte[]{8});
        idle(0);
        assertEquals(Arrays.asList("onNotifySuccess", "onCharacteristicChanged", "stopNotify success"), messages());
        assertArrayEquals(new byte[]{7}, (byte[]) js.results.get(1).data);
    }

    @Test
    public void indicateForwardsEachValueUntilStopIndicate() {
        connect();
        // With useCharacteristicDescriptor true the indicate fails at once; without it the
        // indicate writes ENABLE_INDICATION_VALUE and value 9 is forwarded.
        module.indicate(device(",\"useCharacteristicDescriptor\":true"), js);
        assertEquals("onIndicateFailure", js.last().message);
        js.results.clear();
        module.indicate(device(""), js);
        idle(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
        send(adapter().getRemoteDevice(MAC), new byte[]{9});
        idle(0);
        module.stopIndicate(device(""), js);
        send(adapter().getRemoteDevice(MAC), new byte[]{10});
        idle(0);
        assertEquals(Arrays.asList("onIndicateSuccess", "onCharacteristicChanged", "stopIndicate success"), messages());
    }

    @Test
    public void startScanExFiltersByServiceWithTheGivenSettings() {
        // "fee9" is given in short form and DATA in full; the filters keep the list order, so DATA
        // is filter 1. interval becomes the report delay, and scanMode 2 is SCAN_MODE_LOW_LATENCY.
        module.startScanEx(options("{\"services\":[\"fee9\",\"" + DATA + "\"],\"interval\":500,\"scanMode\":2}"), js);
        assertEquals("onScanning", js.last().message);
        assertEquals(MAC, ((JSONObject) js.last().data).getString("macAddress"));
        ScanSettings settings = shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().get(0).scanSettings();
        assertEquals(500, settings.getReportDelayMillis());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, settings.getScanMode());
        assertEquals(new ParcelUuid(DATA), shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(1).getServiceUuid());

        // With a report delay the system delivers batches.
        js.results.clear();
        // Each result in a batch is reported as its own onScanning.
        shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().get(0).scanCallback().onBatchScanResults(Arrays.asList(
                new android.bluetooth.le.ScanResult(adapter().getRemoteDevice(MAC), android.bluetooth.le.ScanRecord.parseFromBytes(ADVERTISEMENT), -70, 0)));
        assertEquals("onScanning", js.last().message);
        module.stopScanEx();
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void startScanExErrors() {
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        // With Bluetooth off and no always-on scanning the data is code 10001; with BLE
        // unsupported it is 10009.
        module.startScanEx(options("{}"), js);
        assertEquals(10001, js.last().data);
        module.stopScanEx();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        module.startScanEx(options("{}"), js);
        assertEquals(10009, js.last().data);
    }

    @Test
    public void startAdvertisingWaitsForPermissionThenAdvertisesOneBlockOfEach() {
        setPermission(DENIED, Manifest.permission.BLUETOOTH_ADVERTISE);
        // After the grant the data holds id 76 with bytes 01 02, the short UUID fee9 widened to
        // SERVICE, and the byte AA as service data under it.
        module.startAdvertising(options("{\"manufacturerId\":76,\"manufacturerSpecificData\":\"0102\",\"serviceUuid\":\"fee9\","
                + "\"serviceDataUuid\":\"fee9\",\"serviceData\":\"aa\",\"connectable\":true}"), js);
        assertEquals(BleModule.REQUEST_CODE_ADVERTISING, shadowOf(activity()).getLastRequestedPermission().requestCode);
        answerPermission(GRANTED);
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertArrayEquals(new byte[]{1, 2}, data.getManufacturerSpecificData().get(76));
        assertEquals(Arrays.asList(new ParcelUuid(SERVICE)), data.getServiceUuids());
        assertArrayEquals(new byte[]{(byte) 0xAA}, data.getServiceData().get(new ParcelUuid(SERVICE)));
        // Stands in for the radio accepting; the module answers onStartSuccess with the
        // AdvertiseSettings as data.
        Radio.running.onStartSuccess(new AdvertiseSettings.Builder().setConnectable(true).build());
        assertEquals("onStartSuccess", js.last().message);
        assertTrue(((AdvertiseSettings) js.last().data).isConnectable());
    }

    @Test
    public void advertisingFailuresAreReportedWithTheirMessage() {
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        module.startAdvertising(options("{}"), js);
        assertEquals(10001, js.last().data);
        module.startAdvertisingEx(options("{}"), js);
        assertEquals(10001, js.last().data);
        shadowOf(adapter()).setEnabled(true);
        module.startAdvertising(options("{}"), js);
        // Each known failure code maps to its own text; an unknown code such as 9 falls back to
        // "onStartFailure errorCode：9".
        String[] messages = {"广播开启错误,数据大于31个字节", "未能开始广播，没有广播实例", "正在连接的，无法再次连接", "由于内部错误操作失败",
                "在这个平台上不支持此功能", "onStartFailure errorCode：9"};
        int[] codes = {AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE, AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS,
                AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED, AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR,
                AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED, 9};
        for (int i = 0; i < codes.length; i++) {
            Radio.running.onStartFailure(codes[i]);
            assertEquals("onStartFailure", js.last().message);
            assertEquals(messages[i], js.last().data);
        }
    }

    @Test
    public void startAdvertisingExAddsEveryBlock() {
        // The Ex form takes lists: two manufacturer entries, two service UUIDs kept in order (fee8
        // second) and one service-data block.
        module.startAdvertisingEx(options("{\"manufacturerData\":[{\"manufacturerId\":1,\"manufacturerSpecificData\":\"01\"},"
                + "{\"manufacturerId\":2,\"manufacturerSpecificData\":\"02\"}],\"serviceUuid\":[\"fee9\",\"fee8\"],"
                + "\"serviceData\":[{\"serviceDataUuid\":\"fee9\",\"serviceData\":\"03\"}]}"), js);
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(2, data.getManufacturerSpecificData().size());
        assertArrayEquals(new byte[]{2}, data.getManufacturerSpecificData().get(2));
        assertEquals(ParcelUuid.fromString("0000fee8-0000-1000-8000-00805f9b34fb"), data.getServiceUuids().get(1));
        assertArrayEquals(new byte[]{3}, data.getServiceData().get(new ParcelUuid(SERVICE)));
    }

    @Test
    public void stopAdvertisingStopsWhatStartAdvertisingStarted() {
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        // The test expects stopAdvertising to return quietly while Bluetooth is unavailable.
        module.stopAdvertising();
        shadowOf(adapter()).setEnabled(true);
        module.startAdvertising(options("{}"), js);
        assertNotNull(Radio.running);
        module.stopAdvertising();
        assertNull(Radio.running);
    }

    @Test
    public void releaseDisconnectsAndRequiresInitAgain() {
        connect();
        module.release();
        assertFalse(module.isConnected(MAC));
        // release closes the live GATT and drops the connection, and connect then needs initBleSDK
        // again.
        assertTrue(shadowOf(gatt()).isClosed());
        module.connect(device(""), js);
        assertEquals("请先初始化", js.last().message);
    }
}
