/*
 * Keeps a long-running MainActivity process healthy. As the uncaught-exception handler, it saves
 * the stack trace to preferences and ends the process. maintainSystem(), called repeatedly, prunes
 * old cache files and triggers a nightly restart. Restarting is System.exit(0), so both timers
 * live only in this instance and are recomputed on the next construction.
 */
package se.dorvavik.visneto.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import se.dorvavik.visneto.FeatureToggler;
import se.dorvavik.visneto.MainActivity;

public class StabilityManager implements Thread.UncaughtExceptionHandler {
    private final SharedPreferences prefs;
    private static int CLEAR_CACHE_TIME_INTERVAL_SEC = 10;
    private DateTime nextClearCacheTime;
    private static int RESTART_TIME_HOUR_OF_DAY = 4;
    private DateTime plannedRestartTime;
    private MainActivity context;
    
	public StabilityManager(MainActivity context) {
		this.nextClearCacheTime = DateTime.now().plusSeconds(CLEAR_CACHE_TIME_INTERVAL_SEC);
		// The first restart is 04:00 of the next day: built at 15:30 Monday it is Tuesday 04:00,
		// and built at 02:00 Tuesday it is Wednesday 04:00.
		this.plannedRestartTime = DateTime.now().withTimeAtStartOfDay().plusHours(RESTART_TIME_HOUR_OF_DAY).plusDays(1);
	    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (FeatureToggler.crashLogger()) {
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			String stacktrace = result.toString();
			// commit() writes synchronously, so the trace is stored before restartSystem ends the
			// process.
			prefs.edit().putString("crash_log", stacktrace).commit();
		}
		restartSystem();
	}
	
	public void maintainSystem() {
		DateTime now = DateTime.now();
		checkCache(now);
		checkRestartOfSystem(now);		
	}
	
	private void checkRestartOfSystem(DateTime now) {
		// Same key as Settings.NIGHTLY_RESTARTS, read as a literal.
		boolean enabled = prefs.getBoolean("nightly_restarts", false);
		if (enabled && now.isAfter(plannedRestartTime)) {
			restartSystem();
		}
	}
	
	public void restartSystem() {
		System.exit(0);
	}
	
	private boolean isHomeApp() {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		final ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
		if (res.activityInfo == null) {
		    return false;
		}
		if (context.getPackageName().equals(res.activityInfo.packageName)) {
			return true;
		} else {
			return false;
		}
	}
	
	private void checkCache(DateTime now) {
		if (now.isAfter(nextClearCacheTime)) {
			// Advances from the previous target rather than from now, so after a long pause each
			// successive call runs a pass until the target catches up.
			nextClearCacheTime = nextClearCacheTime.plusSeconds(CLEAR_CACHE_TIME_INTERVAL_SEC);
			try {
				for (File file : context.getCacheDir().listFiles()) {
					Duration duration = new Duration(new DateTime(file.lastModified()), DateTime.now());
					// getStandardDays counts whole 24-hour days, so only files at least a day old
					// are deleted. Any failure, including listFiles returning null, is swallowed
					// below.
					if (duration.getStandardDays() > 0) {
						file.delete();
					}
				}
			} catch (Exception e) {				
			}
		}
	}
}
