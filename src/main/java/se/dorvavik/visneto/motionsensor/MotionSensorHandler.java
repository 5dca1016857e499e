/*
 * Holds one process-wide motion flag: while activated, each motionDetected call stamps the current
 * time, and isMotionDetected stays true for 5000 ms after the latest stamp, even after
 * deactivation.
 */
package se.dorvavik.visneto.motionsensor;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public enum MotionSensorHandler {
    INSTANCE;

    private static int TIMEOUT_MS = 5000;

    private AtomicLong lastSeen = new AtomicLong(0);

    private AtomicBoolean isActivated = new AtomicBoolean(false);

    public void motionDetected() {
        if(isActivated.get())
            lastSeen.set(new Date().getTime());
    }

    public boolean isMotionDetected() {
        return (new Date().getTime() - lastSeen.get()) < TIMEOUT_MS;
    }

    public void setActivated(boolean isActivated) {
        this.isActivated.set(isActivated);
    }
}
