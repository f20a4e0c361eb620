/*
 * Robolectric tests of HSDKModule as JavaScript sees it, through its callbacks. A successful call
 * answers with a null error and a result: a JSON array of printers, or 0 after printing. A failed
 * discovery answers with the error alone, and a failed write answers with a message and -1. Each
 * test gets a new instance, so calls starts empty, and the write helper resets the device shadows
 * so that each job connects on a fresh socket.
 */
package com.mivevex.adrserpapp;

import static com.mivevex.adrserpapp.HSDKExample.PHONE_CLASS;
import static com.mivevex.adrserpapp.HSDKExample.PRINTER_CLASS;
import static com.mivevex.adrserpapp.HSDKExample.RECEIPT;
import static com.mivevex.adrserpapp.HSDKExample.found;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class HSDKModuleTest {

    /**
     * The same address that HSDKExample's found and printer helpers are given, so the module, the
     * fake printer and socket() all reach one device.
     */
    private static final String PRINTER = "00:11:22:33:44:01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback's argument array, in arrival order, so calls.get(0) is the first answer.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final Callback callback = args -> calls.add(args);

    @Test
    public void packageGivesOneModuleNamedHSDKModule() {
        List<NativeModule> modules = new HSDKPackage().createNativeModules(new ReactApplicationContext(app));
        assertEquals(1, modules.size());
        assertEquals("HSDKModule", modules.get(0).getName());
    }

    @Test
    public void discoveryAnswersEachPrinterFoundBeforeOnce() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        HSDKModule module = HSDKExample.loadModule(app);

        module.printersDiscoverBluetooth(callback);
        // Nothing has been found yet, so the answer is a null error and an empty JSON array.
        assertArrayEquals(new Object[] {null, "[]"}, calls.get(0));
        assertTrue(adapter.isEnabled() && adapter.isDiscovering());

        found(app, PRINTER, "P1", PRINTER_CLASS);
        found(app, "00:11:22:33:44:02", "P2", PRINTER_CLASS);
        found(app, "00:11:22:33:44:03", "Phone", PHONE_CLASS);
        // P1 is reported a second time and the phone has a non-printer class. The expected result
        // is therefore 2 printers, in the order they were first found.
        found(app, PRINTER, "P1", PRINTER_CLASS);
        module.printersDiscoverBluetooth(callback);
        assertNull(calls.get(1)[0]);
        JSONArray printers = new JSONArray((String) calls.get(1)[1]);
        assertEquals(2, printers.length());
        assertEquals("P1", printers.getJSONObject(0).getString("name"));
        assertEquals(PRINTER, printers.getJSONObject(0).getString("address"));
        assertEquals("P2", printers.getJSONObject(1).getString("name"));
        assertEquals("00:11:22:33:44:02", printers.getJSONObject(1).getString("address"));
    }

    @Test
    public void discoveryWithoutBluetoothAnswersTheError() {
        // With no adapter, the callback gets a one-element array: the error and no result.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HSDKExample.loadModule(app).printersDiscoverBluetooth(callback);
        assertArrayEquals(new Object[] {"Bluetooth adapter is null"}, calls.get(0));
    }

    @Test
    public void getActivityFindsTheResumedActivity() {
        // No activity has been built yet, so there is no resumed activity.
        assertNull(HSDKModule.getActivity());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, HSDKModule.getActivity());
    }

    @Test
    public void writePrinterSendsTheReceipt() throws Exception {
        StringBuilder received = new StringBuilder();
        // Status 0 sets neither the no-paper bit nor the cover-open bit, so the job goes ahead.
        Thread printer = HSDKExample.printer(PRINTER, 0, received);
        HSDKExample.loadModule(app).writePrinter(PRINTER, RECEIPT, callback);
        // Bounds the wait in case the module never sends PRINT.
        printer.join(5000);

        String cpcl = received.toString();
        assertArrayEquals(new Object[] {null, 0}, calls.get(0));
        // The job leaves the port closed when it succeeds.
        assertFalse(socket().isConnected());
        // The ESC h status request comes first, then the CPCL label header.
        assertTrue(cpcl, cpcl.startsWith("\u001bh! 0 200 200 1100 1\r\nLEFT\r\n"));
        // The tenant name wraps after 10 characters. The second line's y of 48 is AutLine's 24-dot
        // font height times magnification 2.
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 0 城东报废汽车回收拆解有\r\nTEXT 24 0 0 48 限公司\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 160 报废车回收单据\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 260 网点名称：城东网点\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 380 车牌号码：粤A12345\r\n"));
        // isLack "1" prints as yes. On the next line, settleMethod "0" prints as no.
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 560 是否缺件：是\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 620 是否网点代付：否\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 680 付款金额(元)：1250.5\r\n"));
        assertTrue(cpcl, cpcl.contains("TEXT 24 0 0 800 打印时间：2026-12-18 10:30\r\n"));
        assertTrue(cpcl, cpcl.endsWith("FORM\r\nPRINT\r\n"));
    }

    @Test
    public void writePrinterAnswersEachErrorWithItsMessage() throws Exception {
        HSDKModule module = HSDKExample.loadModule(app);

        // A malformed address is rejected with the format message before any status byte is
        // needed.
        module.writePrinter("00-11-22", RECEIPT, callback);
        assertArrayEquals(new Object[] {"蓝牙地址格式错误", -1}, calls.get(0));
        assertArrayEquals(new Object[] {"打印机缺纸！", -1}, write(module, 2, RECEIPT));
        assertArrayEquals(new Object[] {"打印机开盖！", -1}, write(module, 4, RECEIPT));
        // Status 6 sets both bits, and the no-paper message is the one reported.
        assertArrayEquals(new Object[] {"打印机缺纸！", -1}, write(module, 6, RECEIPT));
        // Renaming the key makes the module answer with the JSON library's own missing-key
        // message.
        assertArrayEquals(new Object[] {"No value for tenantName", -1}, write(module, 0, RECEIPT.replace("tenantName", "tenant")));

        socket().close();
        // When connect fails, the module reports a connection timeout.
        shadowOf(socket()).setConnectException(new IOException("refused"));
        assertArrayEquals(new Object[] {"打印机连接超时", -1}, write(module, 0, RECEIPT));
    }

    /** Robolectric's one socket to the printer; ShadowBluetoothDevice.reset() makes the next one. */
    private BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(null);
    }

    /**
     * Calls writePrinter with the printer answering status on a new socket, checks that the job
     * left the port closed, and gives the callback's arguments.
     */
    private Object[] write(HSDKModule module, int status, String json) throws IOException {
        // Clearing first makes calls.get(0) this call's answer.
        calls.clear();
        // The byte is queued before the write so that the module's status read returns it.
        shadowOf(socket()).getInputStreamFeeder().write(status);
        module.writePrinter(PRINTER, json, callback);
        assertFalse(socket().isConnected());
        // Without the reset, the next write would get this already-closed socket.
        ShadowBluetoothDevice.reset();
        return calls.get(0);
    }
}
