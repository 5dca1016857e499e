package se.dorvavik.visneto;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;

/**
 * The app as the device runs it: the device's calendar provider is there before the app starts.
 */
public class TestVisnetoApplication extends VisnetoApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        super.onCreate();
    }
}
