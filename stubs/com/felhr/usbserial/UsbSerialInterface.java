// Stand-in for the felHR85 UsbSerial library, which no registry here serves: the constants
// that led/BlinkyTapeLed uses.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int PARITY_ODD = 1;
    int FLOW_CONTROL_OFF = 0;
}
