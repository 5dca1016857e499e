// Stand-in for the felHR85 UsbSerial library's serial port, which no registry here serves.
// The USB serial device itself is hardware: the port opens and accepts writes, and sends nothing.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class UsbSerialDevice implements UsbSerialInterface {

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice();
    }

    public boolean open() {
        return true;
    }

    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public void write(byte[] buffer) {
    }

    public void close() {
    }
}
