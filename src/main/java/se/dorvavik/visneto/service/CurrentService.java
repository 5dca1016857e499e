/*
 * Holds one process-wide CachedCalendarService, built from the default shared preferences on the
 * first get and returned again until invalidate drops it. Building reads the cache lifetime from
 * sync_interval and chooses the backing implementation from calendar_type, filling its constructor
 * from further preference keys. After invalidate the next get builds a new service with an empty
 * cache.
 */
package se.dorvavik.visneto.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.Settings;
import se.dorvavik.visneto.common.VLog;
import se.dorvavik.visneto.service.android.AndroidCalendarService;
import se.dorvavik.visneto.service.ews.EWSCalendarService;
import se.dorvavik.visneto.service.google.GoogleApi;
import se.dorvavik.visneto.service.google.GoogleApiNet;
import se.dorvavik.visneto.service.google.GoogleCalendarService;
import se.dorvavik.visneto.service.google.GoogleStore;
import se.dorvavik.visneto.service.graph.GraphApi;
import se.dorvavik.visneto.service.graph.GraphCalendarService;
import se.dorvavik.visneto.service.graph.GraphStore;
import se.dorvavik.visneto.service.standalone.StandaloneCalendarService;

/**
 * A single-element enum gives one instance for the whole class loader.
 */
public enum CurrentService {
	INSTANCE;

	private AtomicReference<CachedCalendarService> current = new AtomicReference<CachedCalendarService>(null);

	public void invalidate() {
		current.set(null);
	}

	/**
	 * Builds only when nothing is held; a build that throws leaves the reference null, so the next
	 * call tries again.
	 */
	public CachedCalendarService get(final Context context) {
		if(current.get() == null) {
			current.set(createCachedService(context));
		}
		return current.get();
	}

	private static CachedCalendarService createCachedService(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		long cacheSeconds;
		try {
			// A missing key makes getString return null and parseLong throw, as does non-numeric
			// text; both cases fall back to 180 seconds.
			cacheSeconds = Long.parseLong(preferences.getString("sync_interval", null));
		} catch (Exception e) {
			VLog.e("CurrentService", e.getMessage());
			cacheSeconds = 180;
		}

		return new CachedCalendarService(createService(context, preferences), cacheSeconds);
	}

	private static CalendarService createService(final Context context, final SharedPreferences preferences) {
		// With no stored type the standalone service is used.
		int calendarType = preferences.getInt("calendar_type", Settings.CALENDAR_TYPE_STANDALONE);

		switch(calendarType) {
		case Settings.CALENDAR_TYPE_GRAPH:
			return new GraphCalendarService(
					new GraphStore(context),
					new GraphApi(
							context,
							Configuration.getGraphClientId(),
							Configuration.getGraphClientSecret(),
							preferences.getString("graph_calendar_id", null),
							Configuration.getGraphScope()));
		case Settings.CALENDAR_TYPE_STANDALONE:
			return new StandaloneCalendarService(context);
		case Settings.CALENDAR_TYPE_GOOGLE:
			return GoogleCalendarService.builder()
				.withGoogleApi(new GoogleApi(context, new GoogleApiNet()))
				.withStore(new GoogleStore(context))
				.build();
		case Settings.CALENDAR_TYPE_EWS:
			// URI.create throws NullPointerException when exchange_uri is unset, and that
			// exception leaves get uncaught.
			return new EWSCalendarService(
				URI.create(preferences.getString("exchange_uri", null)),
				preferences.getString("exchange_user", null),
				preferences.getString("exchange_password", null),
				preferences.getString("exchange_room_email", null),
				preferences.getBoolean("impersonate_user", false),
				preferences.getString("exchange_last_room_name", null),
				context);
		case Settings.CALENDAR_TYPE_ANDROID:
			// -1 is passed through when no calendar id has been stored.
			return new AndroidCalendarService(
				preferences.getLong("android_calendar_id", -1),
				preferences.getString("android_room_name", null),
				preferences.getBoolean("android_filter_room_name", false),
				context);
		default:
			// An unknown type throws out of get instead of falling back to a default service.
			throw new RuntimeException("Calendar type not handled: " + calendarType);
		}
	}
}
