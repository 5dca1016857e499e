/*
 * Robolectric tests of the admin portal features. They run against an AdminServer that records
 * each request and a loopback HttpServer that answers every path with a four-byte body, used as
 * the upgrade package. Each test gets fresh servers and starts with calendar_type 4; connected
 * seeds, on both the server and the preferences, the client credentials that a QR scan would
 * store. The tests drive activities and fragments and wait for background work with
 * AppStart.await. They then check the stored preferences, the requests in admin.received through
 * find and count, and the activities, broadcasts, toasts and download requests that the shadows
 * recorded.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.dorvavik.visneto.settings.SettingsRulesTest.entry;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Base64;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.apkinstaller.ApkInstaller;
import se.dorvavik.visneto.fragments.AdminNewAccountFragment;
import se.dorvavik.visneto.fragments.AdminUploadDefaultSettingsFragment;
import se.dorvavik.visneto.service.graph.GraphRulesTest;
import servers.AdminServer;
import servers.GraphServer;

/**
 * The runner supplies shadowed Android classes, so the test can read started activities,
 * broadcasts, toasts and download requests, and can advance the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private AdminServer admin;
    private HttpServer downloads;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        AppStart.startClock();
        RoomScreenTest.prefs().edit().putInt("calendar_type", 4).commit();
        admin = new AdminServer();
        // Port 0 lets the system choose a free port, which apkUrl reads back; a backlog of 0 takes
        // the system default.
        downloads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context answers any path that no more specific context claims; /missing.apk is
        // claimed that way in the failed-download test.
        downloads.createContext("/", exchange -> {
            // The declared length of 4 matches the four bytes written next, so each download from
            // this context gets a complete body.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("APK!".getBytes());
            exchange.close();
        });
        downloads.start();
    }

    @After
    public void stopServers() {
        admin.stop();
        downloads.stop(0);
    }

    private String apkUrl() {
        return "http://127.0.0.1:" + downloads.getAddress().getPort() + "/visneto.apk";
    }

    /** The state that a QR connection leaves. */
    private void connected() {
        // Registers the pair on the server and stores the same pair in the preferences, with the
        // server URL plus a trailing slash: the same state the QR test checks after a real scan.
        admin.clients.put("client-1", "client-secret");
        RoomScreenTest.prefs().edit().putString("admin_client_uuid", "client-1").putString("admin_client_secret", "client-secret")
                .putString("admin_server_url", admin.url() + "/").putBoolean("admin_sync_settings", true).commit();
    }

    /** The device installs what the download service hands it. */
    private void assertInstallStarted() throws Exception {
        // The download is finished first so that an install can start. getNextStartedActivity then
        // returns the oldest activity start not yet read, or null.
        AppStart.finishDownloads(app);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void qrCodeConnectsToTheAdminPortalAndStartsTheUpgrade() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings);
        // Clicking the connect preference starts the scanner, and the intent of that start is used
        // below to build ConnectToAdminActivity.
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "admin_server_connect"), 0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ConnectToAdminActivity scanner = Robolectric.buildActivity(ConnectToAdminActivity.class, intent).setup().get();
        // The QR text is JSON, and its values come back in the asserts: client-1 as the client
        // uuid, the server URL with a slash appended, and Board room as the room name. The APK URL
        // leads to the install checked last.
        String qr = new JSONObject().put("i", "client-1").put("u", admin.url()).put("s", admin.registrationSecret)
                .put("n", "Board room").put("upgrade_url", apkUrl()).toString();
        scanner.handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        // Registration completes later, so the test waits for the sync flag before reading the
        // other keys.
        AppStart.await(() -> RoomScreenTest.prefs().getBoolean("admin_sync_settings", false));

        assertEquals("client-1", RoomScreenTest.prefs().getString("admin_client_uuid", null));
        assertEquals(admin.url() + "/", RoomScreenTest.prefs().getString("admin_server_url", null));
        // The stored secret must match whatever the server holds for client-1 once registration is
        // done.
        assertEquals(admin.clients.get("client-1"), RoomScreenTest.prefs().getString("admin_client_secret", null));
        assertEquals("Board room", RoomScreenTest.prefs().getString("standalone_room_name", null));
        assertInstallStarted();
    }

    @Test
    public void aPortalThatCannotBeReachedIsReported() throws Exception {
        ConnectToAdminActivity scanner = Robolectric.buildActivity(ConnectToAdminActivity.class).setup().get();
        // Nothing listens on loopback port 1, so the connection fails; this QR carries only three
        // values.
        String qr = new JSONObject().put("i", "client-1").put("u", "http://127.0.0.1:1").put("s", "secret").toString();
        scanner.handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        String failed = app.getString(R.string.admin_server_connect_failed);
        AppStart.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // A failed connection must leave no client uuid in the preferences.
        assertFalse(RoomScreenTest.prefs().contains("admin_client_uuid"));
    }

    @Test
    public void aFailedUpgradeDownloadIsNotInstalled() throws Exception {
        // This more specific context takes /missing.apk from the root handler and answers 500; a
        // length of -1 sends no body.
        downloads.createContext("/missing.apk", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        new ApkInstaller().execute(app, "http://127.0.0.1:" + downloads.getAddress().getPort() + "/missing.apk");
        AppStart.finishDownloads(app);
        // The failed download starts no installer, so no activity is recorded even after the
        // downloads finish.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsFromThePortalAreStoredAndRestartTheScreen() throws Exception {
        connected();
        // An old access token lets the last asserts show that new settings clear it to an empty
        // string.
        RoomScreenTest.prefs().edit().putString("graph_access_token", "old").commit();
        // Each value tests one rule, traced in the asserts. display_name lands in two room-name
        // keys, and the string false becomes a boolean. The unknown key is dropped, and the
        // upper-case key is stored in lower case. Of the sync_interval options, the one marked
        // selected gives the value: 60, not 180.
        admin.settings.put("display_name", "Board room").put("show_time", "false").put("not_a_setting", "x")
                .put("SYSTEMWIDE_ADMIN_POLL_INTERVAL_SECONDS", "30").put("graph_refresh_token", "refresh")
                .put("sync_interval", new JSONArray().put(new JSONObject().put("value", "180").put("selected", "false"))
                        .put(new JSONObject().put("value", "60").put("selected", "true")).toString());
        MainActivity activity = RoomScreenTest.start();
        // After storing the settings the screen finishes itself and starts a new MainActivity,
        // which the last assert checks.
        AppStart.await(activity::isFinishing);

        assertEquals("Board room", RoomScreenTest.prefs().getString("standalone_room_name", null));
        assertEquals("Board room", RoomScreenTest.prefs().getString("graph_display_name", null));
        assertFalse(RoomScreenTest.prefs().getBoolean("show_time", true));
        assertEquals("60", RoomScreenTest.prefs().getString("sync_interval", null));
        assertFalse(RoomScreenTest.prefs().contains("not_a_setting"));
        assertEquals("30", RoomScreenTest.prefs().getString("systemwide_admin_poll_interval_seconds", null));
        assertEquals("refresh", RoomScreenTest.prefs().getString("graph_refresh_token", null));
        assertEquals("", RoomScreenTest.prefs().getString("graph_access_token", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rebootAndUpgradeActionsAreCarriedOut() throws Exception {
        ShadowBuild.setBrand("Philips");
        ShadowBuild.setModel("10BDL3051T");
        connected();
        // The reboot shows up as a broadcast, awaited below; the upgrade names 1.0, the version
        // already installed.
        admin.queueAction("reboot", new JSONObject().put("requested", "true"));
        admin.queueAction("upgrade", new JSONObject().put("version_name", "1.0").put("url", apkUrl()));
        RoomScreenTest.start();
        AppStart.await(() -> broadcast("php.intent.action.REBOOT") != null);
        // Version 1.0 is the one installed: nothing is downloaded
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(DownloadManager.class)).getRequestCount());

        // A newer version queued while the screen runs is picked up by a later poll and makes
        // exactly one download request.
        admin.queueAction("upgrade", new JSONObject().put("version_name", "1.1").put("url", apkUrl()));
        AppStart.await(() -> shadowOf((DownloadManager) app.getSystemService(DownloadManager.class)).getRequestCount() == 1);
        AppStart.finishDownloads(app);
        // The finished download is handed on as a broadcast whose file path ends in the temporary
        // installer name.
        assertTrue(broadcast("php.intent.action.UPDATE_APK").getStringExtra("filePath").endsWith("visneto-tmp-installer.apk"));
    }

    @Test
    public void clientInfoAndDefaultSettingsReachThePortal() throws Exception {
        connected();
        SettingsActivity settings = SettingsTest.openSettings(RoomScreenTest.start()).get();
        // Client info is posted after start without any click. Its VERSION_NAME is 1.0, the
        // version the upgrade test treats as installed.
        AppStart.await(() -> find("POST /config/api/v1/client/info") != null);
        JSONObject info = find("POST /config/api/v1/client/info").getJSONObject("info");
        assertEquals("1.0", info.getString("PackageInfo.VERSION_NAME"));

        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "admin_server_upload_default_config"), 0);
        // Lets the fragment switch complete before the upload button is looked up.
        SettingsTest.idle();
        // The Microsoft 365 calendar's group is exported when that calendar is chosen
        RoomScreenTest.prefs().edit().putInt("calendar_type", 5).commit();
        settings.findViewById(R.id.admin_upload_default_settings_button).performClick();
        AppStart.await(() -> find("POST /config/api/v1/client/settings") != null);
        JSONArray exported = find("POST /config/api/v1/client/settings").getJSONArray("default_settings");
        assertTrue(exported.toString().contains("show_time"));
        // entry picks one exported setting by key; the licence key goes out as hidden TEXT with a
        // readable label.
        JSONObject licence = entry(exported, "license_key_with_prefix");
        assertEquals("Licence key|TEXT|true", licence.getString("label") + "|" + licence.getString("type") + "|" + licence.getString("hidden"));
        JSONObject calendarId = entry(exported, "graph_calendar_id");
        assertEquals("Microsoft 365 calendar|Calendar id|TEXT|false", calendarId.getString("group") + "|"
                + calendarId.getString("label") + "|" + calendarId.getString("type") + "|" + calendarId.getString("hidden"));
    }

    @Test
    public void theUploadScreenOutlivesARotation() {
        connected();
        ActivityController<SettingsActivity> settings = SettingsTest.openSettings(RoomScreenTest.start());
        PreferenceFragment fragment = (PreferenceFragment) SettingsTest.shown(settings.get());
        fragment.getPreferenceScreen().onItemClick(null, null, SettingsTest.position(fragment, "admin_server_upload_default_config"), 0);
        SettingsTest.idle();
        // recreate destroys and rebuilds the activity as a rotation does, and the upload fragment
        // must still be the one shown afterwards.
        settings.recreate();
        SettingsTest.idle();
        assertTrue(SettingsTest.shown(settings.get()) instanceof AdminUploadDefaultSettingsFragment);
    }

    @Test
    public void anAdminUserIsRegisteredAtThePortal() {
        // The licence gates this screen: the test places it as the settings screen would
        RoomScreenTest.prefs().edit().putString("admin_server_url", admin.url()).commit();
        SettingsActivity settings = SettingsTest.openSettings(RoomScreenTest.start()).get();
        assertFalse(((PreferenceFragment) SettingsTest.shown(settings)).findPreference("admin_server_user_create").isEnabled());
        // Adding to the back stack lets the fragment leave after a successful registration, which
        // the last assert checks.
        settings.getFragmentManager().beginTransaction().replace(android.R.id.content, new AdminNewAccountFragment())
                .addToBackStack(AdminNewAccountFragment.BACK_STACK_TAG).commit();
        SettingsTest.idle();
        ((EditText) settings.findViewById(R.id.admin_email)).setText("facilities@corp.example");
        settings.findViewById(R.id.send_admin_login_details_button).performClick();
        String registered = settings.getString(R.string.admin_new_account_register_success);
        AppStart.await(() -> registered.equals(ShadowToast.getTextOfLatestToast()));
        // The portal records the new user with the role USER under the email entered.
        assertEquals("USER", admin.users.get("facilities@corp.example").optString("role"));
        // The preference screen shows again because the registration fragment left the back stack.
        assertTrue(SettingsTest.shown(settings) instanceof PreferenceFragment);
    }

    @Test
    public void actionsArePolledAtThePortalsInterval() throws Exception {
        connected();
        RoomScreenTest.prefs().edit().putString("systemwide_admin_poll_interval_seconds", "30").commit();
        RoomScreenTest.start();
        // Main-looper time advances 25 s, short of the 30 s interval, so no action poll may have
        // run yet. The 200 ms sleep gives any request time to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Thread.sleep(200);
        assertEquals(0, count("GET /config/api/v1/client/actions"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // At 35 s one interval has passed, so exactly one poll arrives.
        AppStart.await(() -> count("GET /config/api/v1/client/actions") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Thread.sleep(200);
        // At 50 s the next poll, due at 60 s, has not come, so the count stays at one.
        assertEquals(1, count("GET /config/api/v1/client/actions"));
    }

    private int count(String path) {
        int count = 0;
        // Each received entry is JSON whose path holds the method and the path, such as GET
        // /config/api/v1/client/actions; every match adds one.
        for (JSONObject request : admin.received) {
            count += request.optString("path").equals(path) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void defaultSettingsAreExportedEveryIntervalOfDaysWhenSetTo() {
        connected();
        RoomScreenTest.prefs().edit().putBoolean("admin_export_default_settings", true)
                .putString("admin_export_default_settings_interval", "2").commit();
        RoomScreenTest.start();
        long now = DateTime.now().getMillis();
        // The clock moves one day ahead, 86,400,000 ms, which is half the two-day interval. The
        // looper then runs for 2 s so that a due export would have been sent.
        SystemClock.setCurrentTimeMillis(now + 86_400_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, find("POST /config/api/v1/client/settings"));
        // Two days and a minute later the interval has passed, so the export is posted with a
        // non-empty list.
        SystemClock.setCurrentTimeMillis(now + 2 * 86_400_000L + 60_000);
        AppStart.await(() -> find("POST /config/api/v1/client/settings") != null);
        assertTrue(find("POST /config/api/v1/client/settings").optJSONArray("default_settings").length() > 0);
    }

    @Test
    public void statisticsAreMailedThroughTheMailboxCalendar() throws Exception {
        GraphServer graph = new GraphServer();
        // finally stops the Graph server even when an assert fails, because stopServers does not
        // stop it.
        try {
            graph.addMailbox(GraphTest.ROOM, "Room One");
            GraphRulesTest.useMailbox(graph, GraphTest.ROOM);
            // A one-hour event from 09:00 with a comma in its subject, for the CSV row checked
            // below.
            DateTime day = new DateTime(2026, 12, 1, 9, 0);
            graph.addEvent(GraphTest.ROOM, day, day.plusHours(1), "Sprint review, Q4", "Ann");
            connected();
            RoomScreenTest.prefs().edit().putString("display_name", "Board room").commit();
            admin.queueAction("statistics", new JSONObject().put("from_date", "2026-12-01").put("to_date", "2026-12-08")
                    .put("to_recipient", "facilities@corp.example"));

            RoomScreenTest.start();
            AppStart.await(() -> graph.sentMail.size() == 1);
            JSONObject mail = graph.sentMail.get(0);
            assertEquals("Visneto statistics for Board room from 2026-12-01 to 2026-12-08", mail.getString("subject"));
            JSONArray attachments = mail.getJSONArray("attachments");
            assertEquals("VisnetoStats_Board room_2026-12-01_to_2026-12-08.xls", attachments.getJSONObject(0).getString("name"));
            // The second attachment carries base64 content, decoded with the MIME decoder into CSV
            // text.
            String csv = new String(Base64.getMimeDecoder().decode(attachments.getJSONObject(1).getString("contentBytes")));
            // The row holds the room, the start, the date and time of start and of end, 60 minutes
            // for 09:00 to 10:00, the organiser, and the subject in quotes because it contains a
            // comma.
            assertTrue(csv, csv.contains("Board room,2026-12-01 09:00,2026-12-01,09:00,2026-12-01,10:00,60,Ann,\"Sprint review, Q4\","));
        } finally {
            graph.stop();
        }
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast sent with the action, or null. The shadow keeps every
        // broadcast, so earlier ones still match.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The body of the first request to the path, or null. */
    private JSONObject find(String path) {
        for (JSONObject request : admin.received) {
            if (request.optString("path").equals(path)) {
                // A request whose body is not a JSON object yields null here, just as a path that
                // was never requested does; count has no such gap.
                return request.optJSONObject("body");
            }
        }
        return null;
    }
}
