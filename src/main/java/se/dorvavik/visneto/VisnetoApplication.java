/*
 * Process-wide startup. onCreate stores the instance in a static field, adds a Conscrypt TLS
 * provider on KitKat and older, initialises Configuration and preference defaults, and may defer
 * crash-report setup until a battery broadcast arrives. It then reconciles the app's local
 * calendar: calendars whose name and display name both equal the app name are the match, other
 * calendars whose name starts with the app name are deleted, and a new one is created when none
 * matches. Preferences are then pointed at the chosen calendar's id. Any exception is logged and
 * swallowed, so startup continues with whatever setup had finished.
 */
package se.dorvavik.visneto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.multidex.MultiDexApplication;

import com.splunk.mint.Mint;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.conscrypt.Conscrypt;

import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.common.VLog;
import se.dorvavik.visneto.service.android.AndroidCalendar;
import se.dorvavik.visneto.service.android.AndroidCalendarService;

public class VisnetoApplication extends MultiDexApplication {

    /**
     * Assigned at the start of onCreate; it is null before that, and getInstance returns it.
     */
    public static VisnetoApplication instance;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // Position 1 is the highest priority, so Conscrypt is preferred over the built-in
                // providers on API 19 and below.
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
            }

            Configuration.init(this);

            // Set preference defaults
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

            // Prepare preferences and calendar
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The automatic_updates preference, false by default, also gates delayed crash
            // reporting; Configuration.isSplunkEnabled must be true as well.
            boolean delayCrashReportIntegration = preferences.getBoolean("automatic_updates", false);
            if(Configuration.isSplunkEnabled() && delayCrashReportIntegration) {
                initMintWhenSystemIsReady(this);
            }
            List<AndroidCalendar> duplicates = new ArrayList<AndroidCalendar>();
            AndroidCalendar calendar = null;
            // Names must start with the app name to be considered, and null names are skipped.
            // With app name X, a calendar named X with display name X is kept (the last such one
            // wins); a calendar named "X 2", or named X with another display name, goes to
            // duplicates.
            for(AndroidCalendar c : AndroidCalendarService.getAllCalendars(this)) {
                if(c.name != null && c.name.startsWith(getString(R.string.app_name))) {
                    if(getString(R.string.app_name).equals(c.name) && getString(R.string.app_name).equals(c.displayName)) {
                        calendar = c;
                    } else {
                        duplicates.add(c);
                    }
                }
            }
            for(AndroidCalendar duplicate : duplicates) {
                deleteCalendar(duplicate);
            }
            // A new calendar resets the calendar type and room name; an existing one only
            // refreshes the id and fills in the room name if it is unset.
            if(calendar == null) {
                calendar = createDefaultCalendar(getString(R.string.app_name));
                storePreferences(preferences, calendar);
            } else {
                updatePreferences(preferences, calendar);
            }

        }catch(Exception e){
            // A failure here skips the remaining setup steps but does not crash the app.
            VLog.printStackTrace(e);
        }

    }

    /**
     * Registers a one-shot receiver on the sticky ACTION_BATTERY_CHANGED broadcast, so it fires
     * soon after registration. The receiver starts the Mint session and then unregisters itself.
     * If initialisation throws, the unregister call is skipped, and the next battery change tries
     * again.
     */
    private void initMintWhenSystemIsReady(final Context context) {
        BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent batteryStatus) {
                try {
                    Mint.initAndStartSession(receiverContext, "YOUR_MINT_API_KEY");
                    receiverContext.unregisterReceiver(this);
                } catch (Exception e) {
                    VLog.e("Mint", "ERROR: initAndStartSession: " + e.toString());
                }
            }
        };

        IntentFilter batteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        context.registerReceiver(batteryChangedReceiver, batteryChangedIntentFilter);
    }

    /**
     * An existing room name is kept, and a missing one defaults to the app name; the calendar id
     * is always rewritten, and a single commit saves both edits.
     */
    @SuppressLint("CommitPrefEdits")
    private void updatePreferences(SharedPreferences preferences, AndroidCalendar calendar) {
        SharedPreferences.Editor editor = preferences.edit();
        if(preferences.getString("android_room_name", null) == null) {
            editor.putString("android_room_name", getString(R.string.app_name));
        }
        editor.putLong("android_calendar_id", calendar.id).commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void storePreferences(SharedPreferences preferences, AndroidCalendar calendar) {
        preferences.edit()
                .putLong("android_calendar_id", calendar.id)
                .putInt("calendar_type", Settings.CALENDAR_TYPE_ANDROID)
                .putString("android_room_name", calendar.name)
                .putBoolean("android_filter_room_name", false)
                .commit();
    }

    /**
     * Deletes the calendar row by appending its id to Calendars.CONTENT_URI.
     */
    private void deleteCalendar(AndroidCalendar calendar) {
        Uri builtUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendar.id);
        getContentResolver().delete(builtUri, null, null);
    }

    /**
     * Creates a visible local calendar with owner access, using name for the name, account, owner
     * and display name. The insert URI marks the caller as a sync adapter for the LOCAL account,
     * as the provider requires when creating calendars. ContentValues keeps the last value put for
     * each key, so SYNC_EVENTS ends as 1.
     */
    private AndroidCalendar createDefaultCalendar(String name) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.NAME, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        cv.put(CalendarContract.Calendars.SYNC_EVENTS,0);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        cv.put(CalendarContract.Calendars.VISIBLE, 1);
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
                .build();
        // insert returns the new row's URI, and its last path segment is the numeric id read by
        // parseLong.
        String id = getContentResolver().insert(calendarUri, cv).getLastPathSegment();
        return new AndroidCalendar(Long.parseLong(id), name, name);
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * Static accessor; it returns null until onCreate has run.
     */
    public static VisnetoApplication getInstance() {
        return instance;
    }
}
