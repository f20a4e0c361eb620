/*
 * Exposes a React Native module that finds nearby Bluetooth imaging-class devices and prints a
 * fixed-layout CPCL receipt to one of them by address. printersDiscoverBluetooth registers
 * mReceiver and starts a scan. The receiver runs asynchronously and appends each newly seen
 * imaging device to printerDevices, recording its address in strAddressList. The discover call
 * reports whatever printerDevices already holds. writePrinter opens a Bluetooth port through
 * PrinterHelper, checks printer status, draws labelled fields taken from a JSON string and prints
 * them. A static reflection helper looks up a non-paused Activity.
 */
package com.mivevex.adrserpapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import cpcl.PrinterHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class HSDKModule extends ReactContextBaseJavaModule {

    /**
     * Shared between the discovery method and the receiver. Entries are only ever added, so
     * results build up across scans for the life of the module.
     */
    private final List<BluetoothDevice> printerDevices;
    /**
     * Null on hardware without Bluetooth. Only the discovery path reads it, and it checks for null
     * first.
     */
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Comma-joined addresses already added to printerDevices, which the receiver uses as its
     * seen-set. After finding devices A and B it holds "A,B,".
     */
    private String strAddressList = "";

    private final Context context;

    public HSDKModule(ReactApplicationContext reactContext) {
        context = reactContext;
        printerDevices = new CopyOnWriteArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public String getName() {
        // The name under which JavaScript code reaches this module.
        return "HSDKModule";
    }

    @ReactMethod
    public void printersDiscoverBluetooth(Callback callback) {
        try {
            if (bluetoothAdapter == null) {
                // Caught below and sent to the callback as the error message.
                throw new RuntimeException("Bluetooth adapter is null");
            }
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            List<JSONObject> list = new ArrayList<>();

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
            /* 蓝牙设备配对状态 */
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

            /* 搜索状态 */
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            // Registration happens before startDiscovery so that ACTION_FOUND broadcasts from this
            // scan reach the receiver. The receiver acts on ACTION_FOUND only; the other actions
            // added to the filter are delivered but ignored.
            context.registerReceiver(mReceiver, filter);
            // startDiscovery returns at once and results arrive later as broadcasts. The loop
            // below therefore sees only devices added by earlier broadcasts, and a first call
            // normally reports "[]".
            bluetoothAdapter.startDiscovery();

            // Filters again on major class IMAGING, matching the receiver's own check.
            for (BluetoothDevice device: printerDevices) {
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    Map<String, String> map = new HashMap<>();
                    map.put("name", device.getName());
                    map.put("address", device.getAddress());
                    list.add(new JSONObject(map));
                }
            }
            // On success the first argument is null and the second is a JSON array string such as
            // [{"name":"P1","address":"..."}].
            callback.invoke(null, list.toString());
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void writePrinter(String address, String printJson, Callback callback) {
        try {
            // Each negative code is turned into its own error message. Any other return value is
            // treated as an open port.
            int port = PrinterHelper.portOpenBT(this.context, address);
            if (port == -1) {
                throw new RuntimeException("打印机连接超时");
            }
            else if (port == -2) {
                throw new RuntimeException("蓝牙地址格式错误");
            }
            else if (port == -3) {
                throw new RuntimeException("打印机与SDK不匹配（握手不通过），请重启打印机重试");
            }

            // The status is a bit mask. The paper check comes first, so a status of 6 (bits 2 and
            // 4 both set) raises only the paper message.
            int status = PrinterHelper.getPrinterStatus();
            if ((status & 2) == 2) {
                throw new RuntimeException("打印机缺纸！");
            } else if ((status & 4) == 4) {
                throw new RuntimeException("打印机开盖！");
            }

            // Every key read below must be present, because json.get throws JSONException on a
            // missing key and the job ends in the catch.
            JSONObject json = new JSONObject(printJson);

            PrinterHelper.printAreaSize("0", "200", "200", "1100", "1");

            PrinterHelper.Align(PrinterHelper.LEFT);

            // 标题
            PrinterHelper.AutLine("0", "0", 560, 2, true, true, json.get("tenantName").toString());
            // Title lines sit at y 0 and 160 with width 560, the same width the separator lines
            // span.
            PrinterHelper.AutLine("0", "160", 560, 2, true, true, "报废车回收单据");

            PrinterHelper.Line("0","240","560","240","1");

            // 公共
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","260", "网点名称：" + json.get("networkName").toString(),1,false,0);
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","320", "车主姓名/单位名称：" + json.get("name").toString(),1,false,0);
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","380", "车牌号码：" + json.get("plateNo").toString(),1,false,0);
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","440", "车辆品牌：" + json.get("brand").toString(),1,false,0);
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","500", "车辆型号：" + json.get("model").toString(),1,false,0);
            // isLack and settleMethod are compared with the string "1". Any other text, such as
            // "0", prints the "否" answer.
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","560", "是否缺件：" + ("1".equals(json.get("isLack").toString()) ? "是" : "否"),1,false,0);
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","620", "是否网点代付：" + (!"1".equals(json.get("settleMethod").toString()) ? "否" : "是"),1,false,0);
            // paymentPrice is concatenated without toString, so a number prints in Java's default
            // form, for example 12.5.
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","680", "付款金额(元)：" + json.get("paymentPrice"),1,false,0);

            PrinterHelper.Line("0","750","560","750","1");

            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","800", "打印时间：" + json.get("printTime").toString(),1,false,0);
            // Frames the stamp text drawn at 460,840, which lies inside the box from 450,830 to
            // 550,880.
            PrinterHelper.Box("450", "830", "550", "880", "2");
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"460","840","已查验", 1,false,0);
            PrinterHelper.PrintTextCPCL(PrinterHelper.TEXT,24,"0","900", "车主签字：", 1,false,0);

            // Form and then Print close the label and send it. The commands before this only build
            // up the job.
            PrinterHelper.Form();
            PrinterHelper.Print();
            callback.invoke(null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // Errors arrive as the message plus -1, success as null plus 0.
            callback.invoke(e.getMessage(), -1);
        } finally {
            // Printed or not, the port is closed so that the next job can open it again.
            PrinterHelper.portClose();
        }
    }

    /**
     * 通过反射取得当前未暂停的 Activity
     */
    public static Activity getActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            // Reaches ActivityThread's members through reflection. Any reflection failure is
            // caught, printed and leads to null.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // The map's iteration order decides which record wins when several are unpaused,
            // because the first unpaused one is returned.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached when no record is unpaused or a reflection step failed.
        return null;
    }

    /**
     * Anonymous receiver that writes to printerDevices and strAddressList of the enclosing module
     * for each broadcast it is given.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions other than ACTION_FOUND fall through with no effect.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Adds only imaging-class devices whose address is not yet in strAddressList, so
                // repeated broadcasts for the same device, in this scan or later ones, add no
                // duplicates.
                if ((device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
                        && (!strAddressList.contains(device.getAddress()))) {
                    strAddressList = strAddressList + device.getAddress() + ",";
                    printerDevices.add(device);
                }
            }
        }
    };

}
