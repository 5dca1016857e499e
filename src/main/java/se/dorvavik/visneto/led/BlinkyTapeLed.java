/*
 * Drives a USB-serial LED strip. The constructor looks for an attached device by vendor and
 * product id, obtains USB permission and opens the port. color and off each write a three-byte
 * colour 100 times, followed by a single 0xff byte. Port access goes through one lock shared by
 * all instances, and close keeps a later permission grant from opening the port. Without a
 * matching device, or until permission is granted, serial stays null and every command is ignored.
 */
package se.dorvavik.visneto.led;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;

public class BlinkyTapeLed extends LedController {

    private final UsbDevice device;
    /**
     * Static, so the constructors, permission receivers, commands and close of all instances are
     * serialised.
     */
    private static Object lock = new Object();
    private final UsbManager manager;
    /**
     * Set once a matching device is found, before permission is granted or the port opened.
     */
    private boolean isConnected = false;
    private UsbSerialDevice serial = null;
    private boolean closed = false;

    public BlinkyTapeLed(Context context) {
        synchronized (lock) {
            manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            device = findDevice(manager);
            if (device == null) {
                return;
            }
            isConnected = true;
            grantPermission(context, device);
        }
    }

    private void grantPermission(Context context, UsbDevice device) {
        if (manager.hasPermission(device)) {
            usbSerialInit(device);
            return;
        }

        // The receiver is registered before requestPermission so the grant broadcast is received.
        // It handles that one answer, and opens the port only if permission is actually present
        // and this instance is not closed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                synchronized (lock) {
                    if (!closed && manager.hasPermission(device)) {
                        usbSerialInit(device);
                    }
                }
            }
        }, new IntentFilter("permission"));

        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("permission"), 0);
        manager.requestPermission(device, permissionIntent);
    }

    /**
     * Both callers hold lock here, which color, off and close also take before reading serial.
     */
    private void usbSerialInit(UsbDevice device) {
        UsbDeviceConnection connection = manager.openDevice(device);
        serial = UsbSerialDevice.createUsbSerialDevice(device, connection);
        serial.open();
        serial.setBaudRate(115200);
        serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
        serial.setParity(UsbSerialInterface.PARITY_ODD);
        serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
    }

    /**
     * Returns the first device, in the map's iteration order, whose vendor and product ids both
     * match, or null if none does.
     */
    private UsbDevice findDevice(UsbManager manager) {
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        for (String s : devices.keySet()) {
            UsbDevice device = devices.get(s);
            int vid = device.getVendorId();
            int pid = device.getProductId();
            if (vid == 7504 && pid == 24670) {
                return device;
            }
        }
        return null;
    }

    @Override
    void color(BookingState state) {
        synchronized (lock) {
            // Null when no device was found, permission has not yet arrived, or close has run.
            if (serial == null) {
                return;
            }
            executeCommand(getBytes(state));
        }
    }

    /**
     * Because setPower caps power at 0xfe, none of the colour bytes written here equals the single
     * 0xff byte that follows them.
     */
    private void executeCommand(byte[] bytes) {
        for (int i = 0; i < 100; i++) {
            serial.write(bytes);
        }
        byte[] res = new byte[1];
        res[0] = (byte) 0xff;
        serial.write(res);
    }

    private byte[] getBytes(BookingState state) {
        // FREE puts the power in the second byte, BOOKED in the first, and PENDING in the first
        // two; OFF and any other state give all zeros.
        int p = power;
        switch (state) {
            case FREE:
                return new byte[]{0, (byte) p, 0};
            case OFF:
                return new byte[]{0, 0, 0};
            case BOOKED:
                return new byte[]{(byte) p, 0, 0};
            case PENDING:
                return new byte[]{(byte) p, (byte) p, 0};
        }
        return new byte[]{0, 0, 0};
    }

    @Override
    void off() {
        synchronized (lock) {
            if (serial == null) {
                return;
            }
            executeCommand(new byte[]{0, 0, 0});
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Closes the serial port, if open, and keeps a later permission grant from opening it.
     */
    void close() {
        synchronized (lock) {
            closed = true;
            if (serial != null) {
                serial.close();
                serial = null;
            }
        }
    }
}
