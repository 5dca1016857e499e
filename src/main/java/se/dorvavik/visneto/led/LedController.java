/*
 * Base for the LED drivers. It keeps the wanted state, an activated flag and a power value under
 * one static lock, and after each change calls either off or color on the subclass. create picks a
 * driver: a USB tape if one is found, else a Philips display, else one that does nothing.
 */
package se.dorvavik.visneto.led;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public abstract class LedController {

    private static final int MAX_RETRIES = 3;
    private static Object lock = new Object();
    int power = 0xfe;
    private BookingState currentState = BookingState.OFF;
    private boolean currentActivated = false;
    private int retries = 0;

    public void setActivated(boolean activated) {
        synchronized (lock) {
            currentActivated = activated;
            setCurrentColor();
        }
    }

    /**
     * Repeats of the current state are counted. After a change, the state is sent once plus up to
     * three repeats; from the fourth repeat on, calls return without sending until a different
     * state arrives. The starting state is OFF, so an early setColor(OFF) already counts as a
     * repeat.
     */
    public void setColor(BookingState state) {
        synchronized (lock) {
            if (currentState == state) {
                retries++;
            } else {
                retries = 0;
            }
            if (retries > MAX_RETRIES) {
                // stop re-sending an unchanged state after MAX_RETRIES repeats
                retries = MAX_RETRIES;
                return;
            }
            currentState = state;
            setCurrentColor();
        }
    }

    /**
     * Clamps to 0..0xfe (300 becomes 254, -5 becomes 0), then resends the current colour at that
     * power.
     */
    public void setPower(int power) {
        synchronized (lock) {
            if (power > 0xfe) {
                power = 0xfe;
            } else if (power < 0x00) {
                power = 0;
            }
            this.power = power;
            setCurrentColor();
        }
    }

    public int getPower() {
        synchronized (lock) {
            return power;
        }
    }

    private void setCurrentColor() {
        if (!currentActivated) {
            off();
        } else {
            color(currentState);
        }
    }

    abstract void color(BookingState state);

    public static LedController create(Context context) {
        BlinkyTapeLed blinky = new BlinkyTapeLed(context);
        if (blinky.isConnected()) {
            // When a tape is found, the display's own LED is switched off first.
            new PhilipsLed().off();
            return blinky;
        } else if (isPhilips()) {
            return new PhilipsLed();
        }
        return new NoLed();
    }

    private static boolean isPhilips() {
        return Build.BRAND.contains("Philips") && Build.MODEL.startsWith("10BDL");
    }


    /**
     * isConnected reports only that a device was found, so it stays true after close.
     */
    private static boolean hasBlinkyTape(Activity activity) {
        BlinkyTapeLed blinky = new BlinkyTapeLed(activity);
        blinky.close();
        return blinky.isConnected();
    }

    abstract void off();

    /**
     * Creating a BlinkyTapeLed here also requests USB permission when a matching device is
     * attached; its port is closed again.
     */
    public static boolean hasLed(Activity activity) {
        return LedController.isPhilips() ||
                LedController.hasBlinkyTape(activity);
    }
}
