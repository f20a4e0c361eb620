package com.mivevex.adrserpapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The README's start, run by `mvn -q test -Dtest=HSDKExample`. It plays React Native's part, as
 * JavaScript would call HSDKModule, with Robolectric as Android and its Bluetooth stack, and this
 * class as the printer at the socket's far end.
 */
@RunWith(RobolectricTestRunner.class)
public class HSDKExample {

    static final int PRINTER_CLASS = 0x0680;
    static final int PHONE_CLASS = 0x020C;
    static final String RECEIPT = "{\"tenantName\":\"城东报废汽车回收拆解有限公司\",\"networkName\":\"城东网点\","
            + "\"name\":\"张三\",\"plateNo\":\"粤A12345\",\"brand\":\"大众\",\"model\":\"朗逸\",\"isLack\":\"1\","
            + "\"settleMethod\":\"0\",\"paymentPrice\":1250.5,\"printTime\":\"2026-12-18 10:30\"}";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HSDKModule module = loadModule(app);
        Callback print = args -> System.out.println("callback" + Arrays.toString(args));

        module.printersDiscoverBluetooth(print);
        found(app, "00:11:22:33:44:01", "Printer A", PRINTER_CLASS);
        found(app, "00:11:22:33:44:02", "Printer B", PRINTER_CLASS);
        found(app, "00:11:22:33:44:03", "Phone", PHONE_CLASS);
        module.printersDiscoverBluetooth(print);

        StringBuilder received = new StringBuilder();
        Thread printer = printer("00:11:22:33:44:01", 0, received);
        module.writePrinter("00:11:22:33:44:01", RECEIPT, print);
        printer.join(5000);
        System.out.println("The printer received:\n" + received);

        module.writePrinter("not an address", RECEIPT, print);
    }

    /** Grants the Bluetooth permissions as the user would, and loads the module as React Native does. */
    static HSDKModule loadModule(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return (HSDKModule) new HSDKPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
    }

    /** Android's Bluetooth stack: broadcasts that a device of the given class was found. */
    static void found(Application app, String address, String name, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The printer: answers the status request with status, then collects what it receives up to PRINT. */
    static Thread printer(String address, int status, StringBuilder received) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(null);
        shadowOf(socket).getInputStreamFeeder().write(status);
        Thread thread = new Thread(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = shadowOf(socket).getOutputStreamSink()) {
                for (int b; !bytes.toString("GBK").endsWith("PRINT\r\n") && (b = in.read()) >= 0; ) {
                    bytes.write(b);
                }
                received.append(bytes.toString("GBK"));
            } catch (IOException e) {
                received.append(e);
            }
        });
        thread.start();
        return thread;
    }
}
