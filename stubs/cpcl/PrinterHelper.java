/*
 * Stand-in for the printer maker's CPCL SDK, which no registry serves. It holds only the members
 * that HSDKModule calls and does their work over Android's Bluetooth API: one RFCOMM serial port,
 * CPCL command lines sent GBK-encoded and ending CR LF, and the printer's one-byte status. The
 * maker's handshake, and so its code -3, is not played.
 */
package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class PrinterHelper {

    public static final String LEFT = "LEFT";
    public static final String TEXT = "TEXT";

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The font that AutLine draws in: 24 dots high, 24 wide for a Chinese character, 12 for ASCII. */
    private static final int FONT = 24;

    private static BluetoothSocket socket;

    /** 0 when the port is open, -1 when connecting fails, -2 when the address is malformed. */
    public static int portOpenBT(Context context, String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return -2;
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Closes the port if one was opened; false when closing fails. */
    public static boolean portClose() {
        try {
            if (socket != null) {
                socket.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends the status request, ESC h, and returns the printer's answer: bit 2 no paper, bit 4 cover open. */
    public static int getPrinterStatus() throws IOException {
        socket.getOutputStream().write(new byte[] {0x1B, 'h'});
        int status = socket.getInputStream().read();
        if (status < 0) {
            throw new IOException("打印机未返回状态");
        }
        return status;
    }

    public static void printAreaSize(String offset, String horizontalDpi, String verticalDpi, String height, String quantity) throws IOException {
        command("! " + offset + " " + horizontalDpi + " " + verticalDpi + " " + height + " " + quantity);
    }

    public static void Align(String align) throws IOException {
        command(align);
    }

    /** Draws text in the given font at x, y; n and underline are not played. */
    public static void PrintTextCPCL(String command, int font, String x, String y, String text, int n, boolean underline, int size) throws IOException {
        command(command + " " + font + " " + size + " " + x + " " + y + " " + text);
    }

    /** Draws text magnified by size, broken into lines of at most width dots; reverse is not played. */
    public static void AutLine(String x, String y, int width, int size, boolean bold, boolean reverse, String text) throws IOException {
        if (bold) {
            command("SETBOLD 1");
        }
        command("SETMAG " + size + " " + size);
        int top = Integer.parseInt(y);
        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        for (char c : text.toCharArray()) {
            int charWidth = (c < 0x80 ? FONT / 2 : FONT) * size;
            if (line.length() > 0 && lineWidth + charWidth > width) {
                PrintTextCPCL(TEXT, FONT, x, String.valueOf(top), line.toString(), 1, false, 0);
                top += FONT * size;
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        if (line.length() > 0) {
            PrintTextCPCL(TEXT, FONT, x, String.valueOf(top), line.toString(), 1, false, 0);
        }
        command("SETMAG 0 0");
        if (bold) {
            command("SETBOLD 0");
        }
    }

    public static void Line(String x0, String y0, String x1, String y1, String width) throws IOException {
        command("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public static void Box(String x0, String y0, String x1, String y1, String width) throws IOException {
        command("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    public static void Form() throws IOException {
        command("FORM");
    }

    public static void Print() throws IOException {
        command("PRINT");
    }

    private static void command(String line) throws IOException {
        socket.getOutputStream().write((line + "\r\n").getBytes("GBK"));
        socket.getOutputStream().flush();
    }
}
