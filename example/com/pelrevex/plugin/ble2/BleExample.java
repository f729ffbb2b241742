/*
 * Runs the whole plugin once under Robolectric, calling it in the order JS would. startHost
 * prepares a phone that has BLE, has Bluetooth on, has every permission granted and has location
 * on, and loads a BleModule into a host activity. startPeripheral registers one remote device
 * whose GATT connection the Bluetooth shadows answer. run then drives the module, idling the main
 * looper after each asynchronous call so that queued callbacks are delivered. Every Result reaches
 * a JsCallback, which keeps it and prints it as JSON. BleModuleTest reuses these helpers and
 * constants through a static import, so both work on the same device.
 */
package com.pelrevex.plugin.ble2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.ble2.model.Result;

import io.dcloud.feature.uniapp.UniHostActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The start: does the uni-app host's part under Robolectric (the Android host), with one peripheral
 * set up through Robolectric's Bluetooth shadows, and prints every answer as the JSON JS receives.
 * Run: mvn -q test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    static final String MAC = "C4:7F:51:00:00:01";
    static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic with read and write properties and starting value 01 02 03; BleModuleTest
     * also names it as uuidWrite at initialisation.
     */
    static final UUID DATA = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    /**
     * Characteristic with notify and indicate properties that carries the CLIENT_CONFIG
     * descriptor; send delivers changed values as coming from it.
     */
    static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    /**
     * Descriptor added under NOTIFY; the tests expect enabling notify or indicate to leave
     * ENABLE_NOTIFICATION_VALUE or ENABLE_INDICATION_VALUE as the latest written bytes.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Flags, complete local name "Demo" and the 16-bit service UUID fee9, as the device advertises them.
    static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 5, 0x09, 'D', 'e', 'm', 'o', 3, 0x03, (byte) 0xe9, (byte) 0xfe};

    /**
     * A JS callback as the host hands one to the module: it keeps each Result, and prints it as JSON.
     */
    static class JsCallback implements UniJSCallback {
        /**
         * Results kept in arrival order; tests clear this list to count only their own answers,
         * and index into it or take the last one.
         */
        final List<Result<?>> results = new ArrayList<>();
        /**
         * BleModuleTest passes false so that its runs stay quiet, while run passes true.
         */
        final boolean print;

        JsCallback(boolean print) {
            this.print = print;
        }

        @Override
        public void invoke(Object data) {
            // Both entry points record the same way, so a check does not depend on whether the
            // module answers once or keeps the callback alive for a stream of events.
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // The cast throws ClassCastException for anything that is not a Result, so every
            // answer the module sends must be one.
            results.add((Result<?>) data);
            if (print) {
                System.out.println(JSON.toJSONString(data));
            }
        }

        Result<?> last() {
            // Throws IndexOutOfBoundsException when nothing has arrived yet.
            return results.get(results.size() - 1);
        }
    }

    //手机状态：支持BLE、蓝牙已开、权限已授予、定位已开；宿主Activity加载模块
    static BleModule startHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is set to high accuracy so that startScan skips the location-off prompt, which
        // startScanWithLocationOffPromptsAndResumesFromTheSettingsScreen exercises on its own.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(adapter()).setEnabled(true);
        // setup() takes the activity through create, start and resume before the module is loaded
        // into it; the tests later reach this activity again through module.mUniSDKInstance.
        UniHostActivity activity = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        return activity.load(new BleModule());
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    //外设：广播一次，接受连接，提供一个可读写的特征和一个可通知的特征
    static BluetoothDevice startPeripheral() {
        // The device object the module connects to for this address; its name is set so that scan
        // results report "Demo".
        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        shadowOf(device).setName("Demo");
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // This is the value a read returns; readAnswersTheValueOrFails expects {1, 2, 3}.
        data.setValue(new byte[]{0x01, 0x02, 0x03});
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(notify);
        // Runs whenever something connects to this device. It makes the service discoverable,
        // allows notification on NOTIFY, sets RSSI to -55 (the value readRssi reports) and only
        // then reports the connection. A test that swaps in an empty interceptor gets connects
        // that are never answered.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notify);
            shadowOf(gatt).setRssi(-55);
            shadowOf(gatt).notifyConnection(MAC);
        });
        // Queues one scan result with RSSI -60 and the ADVERTISEMENT record, so every later scan
        // reports this device; the -60 differs from the connected -55, which keeps scan RSSI and
        // read RSSI apart.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0));
        return device;
    }

    //外设发送一个通知值
    static void send(BluetoothDevice device, byte[] value) {
        // Each connect creates a new BluetoothGatt, so the last one in the list is the live
        // connection; this needs at least one connect to have happened.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Calls the module's GATT callback directly, as the radio would on an incoming
        // notification or indication, with NOTIFY taken from the discovered service.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gatt.getService(SERVICE).getCharacteristic(NOTIFY), value);
    }

    static void idle(long millis) {
        // Advances the main looper clock by millis and runs everything that falls due; idle(0)
        // runs only what is already posted, which is how asynchronous answers get delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    @Test
    public void run() {
        BleModule module = startHost();
        BluetoothDevice device = startPeripheral();
        JsCallback js = new JsCallback(true);
        // Left unclosed on purpose: each call either closes it with "}" or appends more fields
        // first.
        String mac = "{\"macAddress\":\"" + MAC + "\"";

        // BleModuleTest shows splitWriteNum at work: with 2, a 5-byte write goes out as 3 packets,
        // so 20 here sets packets of up to 20 bytes.
        module.initBleSDK(options("{\"logEnable\":true,\"splitWriteNum\":20}"), js);
        // isSupportBle and isBlueEnable return their Result instead of calling back, so the
        // example hands it to js itself to print it with the rest.
        js.invoke(module.isSupportBle());
        js.invoke(module.isBlueEnable());
        // Only the device named exactly Demo matches; idle(1000) lets the 1000 ms timeout pass, so
        // the scan ends with onStop before connect starts.
        module.startScan(options("{\"timeout\":1000,\"names\":[\"Demo\"]}"), js);
        idle(1000);
        module.connect(options(mac + "}"), js);
        idle(0);
        module.write(options(mac + ",\"hexStr\":\"0A1BFF\"}"), js);
        idle(0);
        module.read(options(mac + "}"), js);
        idle(0);
        module.notify(options(mac + "}"), js);
        idle(0);
        // Sent after notify was enabled, so the value reaches js as onCharacteristicChanged.
        send(device, new byte[]{0x2A});
        idle(0);
        module.disconnect(options(mac + "}"), js);
        idle(0);
        // After release the module answers "请先初始化" until initBleSDK is called again, as
        // releaseDisconnectsAndRequiresInitAgain checks.
        module.release();
    }
}
