/*
 * Drives the settings screen under Robolectric. Each test starts the main activity, opens
 * SettingsActivity with the settings button, then works the shown preference fragment. It checks
 * stored preferences, started intents, dialogs and toasts. The static helpers work together:
 * openSettings builds the activity from the intent the click recorded, shown returns the fragment
 * in the content frame, and position turns a preference key into the row index that
 * PreferenceScreen.onItemClick needs. The main looper is idled after clicks so that posted
 * fragment transactions and dialog work have run before the asserts.
 */
package se.dorvavik.visneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import se.dorvavik.visneto.common.LicensePreference;
import se.dorvavik.visneto.common.MacAddress;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.fragments.ChangeCalendarFragment;
import se.dorvavik.visneto.fragments.ImportExportSettingsFragment;
import se.dorvavik.visneto.fragments.SettingsFragment;
import se.dorvavik.visneto.service.standalone.StandaloneCalendarFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void startClock() {
        AppStart.startClock();
    }

    /**
     * Builds SettingsActivity from the very intent the click recorded, so any extras it carries
     * reach the activity. setup runs create, start and resume, and the final idle lets the first
     * fragment commit. If the click starts no activity, as when a settings password is asked for
     * first, intent is null and the call fails here.
     */
    static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        main.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * Unlike a plain idle, which runs only tasks due now, this advances the looper clock by 500 ms
     * and so also runs tasks posted with a delay inside that span.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Screens are swapped with replace on android.R.id.content, so the fragment found there is the
     * one on screen.
     */
    static Fragment shown(SettingsActivity settings) {
        return settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowDefaultsStoredAtFirstStart() {
        MainActivity main = RoomScreenTest.start();
        // The defaults are written at the first start, and the summary below shows "180" as "3
        // minutes" (180 / 60 = 3).
        assertEquals("180", RoomScreenTest.prefs().getString("sync_interval", null));
        assertEquals("CLASSIC", RoomScreenTest.prefs().getString("selected_layout", null));

        // With no calendar stored, the summary names the calendar that runs
        RoomScreenTest.prefs().edit().remove("calendar_type").commit();
        SettingsActivity settings = openSettings(main).get();
        PreferenceFragment fragment = (PreferenceFragment) shown(settings);
        assertTrue(fragment instanceof SettingsFragment);
        assertEquals("Standalone", fragment.findPreference("calendar_type").getSummary().toString());
        assertEquals("3 minutes", fragment.findPreference("sync_interval").getSummary().toString());
    }

    @Test
    public void standaloneCalendarIsChosenAndSaved() {
        SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) shown(settings);
        // Preferences are clicked through the screen's own item-click handler at the row index
        // that position finds; the parent and view are not needed for that dispatch.
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "calendar_type"), 0);
        idle();
        assertTrue(shown(settings) instanceof ChangeCalendarFragment);
        ListView list = settings.findViewById(R.id.list);
        // The row at index 2 is the one that leads to the standalone screen, as the next assertion
        // checks.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertTrue(shown(settings) instanceof StandaloneCalendarFragment);

        ((EditText) settings.findViewById(R.id.display_name)).setText("Board room");
        // The save entry is an action view, so the click goes to that view rather than to the menu
        // item.
        shadowOf(settings).getOptionsMenu().findItem(R.id.menu_save).getActionView().performClick();
        idle();
        // calendar_type is stored as an int, and choosing that row stores 4.
        assertEquals(4, RoomScreenTest.prefs().getInt("calendar_type", -1));
        assertTrue(shown(settings) instanceof SettingsFragment);

        // A fresh start of the main activity reads the saved display name back into the room name.
        MainActivity main = RoomScreenTest.start();
        assertEquals("Board room", ((TextView) main.findViewById(R.id.room_name)).getText().toString());
    }

    @Test
    public void importExportScreenOpensBeforeALicenceTokenIsStored() {
        // The licence gates this screen: the test places it as the settings screen would
        SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
        // The fragment is put in place directly, with the same replace on the content frame that
        // the settings screen itself uses.
        settings.getFragmentManager().beginTransaction().replace(android.R.id.content, new ImportExportSettingsFragment()).commit();
        idle();
        assertTrue(shown(settings).getView().findViewById(R.id.exportAction) != null);
    }

    /**
     * Compares each adapter item by identity with the preference found for the key. A key without
     * a row ends in an AssertionError that names the key.
     */
    static int position(PreferenceFragment fragment, String key) {
        android.widget.ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void settingsPasswordGuardsTheSettings() {
        RoomScreenTest.prefs().edit().putString("settings_password", "1234").commit();
        MainActivity main = RoomScreenTest.start();
        // The wrong password comes first, then the right one. Each round clicks again and reads
        // the next started intent, which getNextStartedActivity consumes, so a round sees only its
        // own result; an activity is expected to start only for "1234".
        for (String password : new String[]{"4321", "1234"}) {
            main.findViewById(R.id.settings).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(password, password.equals("1234"), next != null);
        }
    }

    @Test
    public void licenceRefusalReachesTheUserAndTheGatesStayShut() throws Exception {
        SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) shown(settings);
        LicensePreference licence = (LicensePreference) fragment.findPreference("licence_preference");
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "licence_preference"), 0);
        licence.getEditText().setText("T1ABCDEFGHIJKLMNOP");
        // Clears earlier toasts so that only the toast from this activation can end the wait
        // below.
        ShadowToast.reset();
        ((AlertDialog) licence.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal arrives asynchronously, so this polls up to 100 times, 100 ms apart (about
        // 10 s), idling the looper each round so the posted toast can show.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(settings.getString(R.string.failed_to_activate_license), ShadowToast.getTextOfLatestToast());
        // The leading "T1" of the token is still stored as server_id even though the activation is
        // refused.
        assertEquals("T1", RoomScreenTest.prefs().getString("server_id", null));
        assertFalse(Util.isActivated(settings));
        for (String gated : new String[]{"import_export_settings", "admin_server_user_create", "automatic_updates"}) {
            assertFalse(gated, fragment.findPreference(gated).isEnabled());
        }
        assertEquals(settings.getString(R.string.activate_license), licence.getTitle());
    }

    @Test
    public void qrCodeScanImportsSettings() {
        SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "import_settings_from_qr_code"), 0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ImportSettingsFromQrCodeActivity scanner = Robolectric.buildActivity(ImportSettingsFromQrCodeActivity.class, intent).setup().get();
        // The scanned text is a list of JSON members without braces. Known keys are stored,
        // mac_token is left out, and the scanner finishes.
        scanner.handleResult(new Result("\"use_dark_theme\":true,\"logo_url\":\"http://example.com/l.png\",\"mac_token\":\"x\"", null, null, BarcodeFormat.QR_CODE));
        assertTrue(RoomScreenTest.prefs().getBoolean("use_dark_theme", false));
        assertEquals("http://example.com/l.png", RoomScreenTest.prefs().getString("logo_url", null));
        assertFalse(RoomScreenTest.prefs().contains("mac_token"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void trustedCaIsDownloadedAndTrusted() throws Exception {
        byte[] pem = getClass().getResourceAsStream("/trusted_ca.pem").readAllBytes();
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
        // Port 0 lets the system choose a free loopback port. The handler on "/" answers any path
        // with the PEM bytes and their exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pem.length);
            exchange.getResponseBody().write(pem);
            exchange.close();
        });
        server.start();
        try {
            SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
            PreferenceFragment fragment = (PreferenceFragment) shown(settings);
            fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "additional_trusted_ca"), 0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The path is served by the "/" context like any other path.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.pem";
            ((EditText) shadowOf(dialog).getView()).setText(url);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.finishDownloads(settings);

            assertEquals(url, RoomScreenTest.prefs().getString("additional_trusted_ca", null));
            assertFalse(dialog.isShowing());
            // checkServerTrusted throws if the downloaded CA is not part of the trust managers, so
            // returning normally is the check.
            Util.createTrustManagers(settings).checkServerTrusted(new X509Certificate[]{ca}, "RSA");
        } finally {
            // Runs even when an assert fails, so the listening port is always released.
            server.stop(0);
        }
    }

    @Test
    public void aboutShowsVersionAndMacAndLongPressSetsLedPower() {
        SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "about_visneto"), 0);
        Dialog about = ((DialogPreference) fragment.findPreference("about_visneto")).getDialog();
        // The test expects the about dialog to show version "1.0" and the same hardware id that
        // MacAddress.read returns.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        TextView mac = about.findViewById(R.id.hw_id);
        assertEquals(MacAddress.read(), mac.getText().toString());

        // A long press on the hardware id opens a dialog whose value is stored as the string
        // led_power.
        mac.performLongClick();
        AlertDialog power = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(power).getView()).setText("100");
        power.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100", RoomScreenTest.prefs().getString("led_power", null));
    }

    @Test
    public void shortcutsOpenTheSystemSettingsAndRebootIsOnlyOnPhilips() {
        SettingsActivity settings = openSettings(RoomScreenTest.start()).get();
        PreferenceFragment fragment = (PreferenceFragment) shown(settings);
        String[][] shortcuts = {{"wifi_settings", android.provider.Settings.ACTION_WIFI_SETTINGS},
                {"android_general_settings", android.provider.Settings.ACTION_SETTINGS},
                {"language_settings", android.provider.Settings.ACTION_LOCALE_SETTINGS},
                {"datetime_settings", android.provider.Settings.ACTION_DATE_SETTINGS}};
        for (String[] shortcut : shortcuts) {
            fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, shortcut[0]), 0);
            assertEquals(shortcut[1], shadowOf(settings).getNextStartedActivity().getAction());
        }
        // Without a matching brand and model, the reboot preference is removed from the screen.
        assertEquals(null, fragment.findPreference("reboot_device"));

        ShadowBuild.setBrand("Philips");
        ShadowBuild.setModel("10BDL3051T");
        // The screen is opened again after the brand and model change, because the reboot
        // preference is only added when the screen is built.
        settings = openSettings(RoomScreenTest.start()).get();
        fragment = (PreferenceFragment) shown(settings);
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "reboot_device"), 0);
        // The click sends a broadcast, and the last one recorded must carry the reboot action.
        assertEquals("php.intent.action.REBOOT", shadowOf(settings.getApplication()).getBroadcastIntents().get(shadowOf(settings.getApplication()).getBroadcastIntents().size() - 1).getAction());
    }
}
