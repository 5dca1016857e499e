package se.dorvavik.visneto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Starts MainActivity as the launcher does, after the user has granted what it asks for.
 */
public class AppStart {

    /**
     * The device's wall clock starts at midday of the real date, so that meetings booked around
     * it stay within the day at any time of day; the app's Joda time follows it.
     */
    public static void startClock() {
        startClock(new DateTime(System.currentTimeMillis()).withTime(12, 0, 0, 0).getMillis());
    }

    /** The device's wall clock starts at the time, and the app's Joda time follows it. */
    public static void startClock(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
        DateTimeUtils.setCurrentMillisProvider(ShadowSystem::currentTimeMillis);
    }

    public static ActivityController<MainActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.EXPAND_STATUS_BAR,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The device's download service: fetches every request enqueued since the last call into its
     * destination, or fails it when the server refuses, and broadcasts that it is complete.
     */
    public static void finishDownloads(Context context) throws IOException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || shadowOf(request).getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            int status = DownloadManager.STATUS_SUCCESSFUL;
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException refused) {
                status = DownloadManager.STATUS_FAILED;
            }
            shadowOf(request).setStatus(status);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, and its clock, until the condition holds; answers from servers come
     * on other threads. Meanwhile the device runs the intent services that the app starts.
     */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                try {
                    Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(android.app.IntentService.class), service).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out");
        }
    }
}
