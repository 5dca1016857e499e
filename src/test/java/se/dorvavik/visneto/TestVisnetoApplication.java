package se.dorvavik.visneto;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;

/**
 * The app as the device runs it: the device's calendar provider is there before the app starts.
 */
public class TestVisnetoApplication extends VisnetoApplication {

    private boolean providerRegistered;

    /** A second start, as after a restart of the app, finds the calendars that the first left. */
    @Override
    public void onCreate() {
        if (!providerRegistered) {
            Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
            providerRegistered = true;
        }
        super.onCreate();
    }
}
