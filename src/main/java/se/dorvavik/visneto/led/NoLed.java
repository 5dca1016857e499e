/*
 * Driver that ignores every command, returned by create when no LED hardware is found.
 */
package se.dorvavik.visneto.led;

public class NoLed extends LedController {
    @Override
    void color(BookingState state) {

    }

    @Override
    void off() {

    }
}
