/*
 * Runs a full-screen, keep-screen-on display that shows the time, the date and appointments
 * through a LayoutManager, driven by SharedPreferences. onCreate builds the layout, action and
 * admin collaborators, each around an anonymous adapter that reads and writes the same
 * preferences. onResume checks permissions first and calls continueResume only when every
 * permission is granted; that method applies visibility settings and posts the activity itself as
 * a Runnable on the main-thread handler. Each tick, run requests today's and tomorrow's
 * appointments if no request is pending, redraws the screen, drives the night screen and admin
 * polling, and re-posts itself after one second while the background job is active. Retrieval
 * callbacks may arrive on any thread, so they go through runSafe, which also restarts the activity
 * once the admin service has asked for settings to be reloaded.
 */
package se.dorvavik.visneto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import se.dorvavik.visneto.actions.ActionManager;
import se.dorvavik.visneto.actions.ActionManagerAdapter;
import se.dorvavik.visneto.actions.ActionType;
import se.dorvavik.visneto.admin.AdminService;
import se.dorvavik.visneto.admin.AdminServiceAdapter;
import se.dorvavik.visneto.apkinstaller.ApkInstaller;
import se.dorvavik.visneto.common.AcceptHandler;
import se.dorvavik.visneto.common.Appointments;
import se.dorvavik.visneto.common.BackgroundBitmapGrabber;
import se.dorvavik.visneto.common.BitmapGrabber;
import se.dorvavik.visneto.common.DemoDisrupter;
import se.dorvavik.visneto.common.MacAddress;
import se.dorvavik.visneto.common.NightScreenManager;
import se.dorvavik.visneto.common.NightScreenStateListener;
import se.dorvavik.visneto.common.Pinger;
import se.dorvavik.visneto.common.StabilityManager;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.common.vo.LicenseDetails;
import se.dorvavik.visneto.errorreport.ErrorReport;
import se.dorvavik.visneto.errorreport.ErrorReportAdapterImpl;
import se.dorvavik.visneto.errorreport.ErrorReportMailComposer;
import se.dorvavik.visneto.layoutmanagers.LayoutManager;
import se.dorvavik.visneto.layoutmanagers.LayoutManagerAdapter;
import se.dorvavik.visneto.led.BookingState;
import se.dorvavik.visneto.led.LedController;
import se.dorvavik.visneto.motionsensor.MotionSensorHandler;
import se.dorvavik.visneto.service.CachedCalendarService;
import se.dorvavik.visneto.service.CurrentService;
import se.dorvavik.visneto.service.RetrievedAppointmentsResultListener;
import se.dorvavik.visneto.settings.ExportableSettings;
import se.dorvavik.visneto.settings.LicenseSettingsManager;
import se.dorvavik.visneto.settings.SettingsManager;
import se.dorvavik.visneto.settings.SettingsReadAdapter;
import se.dorvavik.visneto.settings.SettingsWriteAdapterImpl;
import se.dorvavik.visneto.settings.SystemwideSettings;
import se.dorvavik.visneto.slotview.AdvancedBookingActivity;
import se.dorvavik.visneto.statistics.StatisticsAdapterImpl;
import se.dorvavik.visneto.statistics.StatisticsReport;
import se.dorvavik.visneto.statistics.StatisticsRequest;

/**
 * The activity is both the listener for appointment retrieval and the periodic tick:
 * handler.post(this) and handler.removeCallbacks(this) start and cancel the loop in run.
 */
public class MainActivity extends AppCompatActivity implements RetrievedAppointmentsResultListener, Runnable {

    /**
     * Bound to the main looper, so run, the retrieval callbacks posted by runSafe and all UI
     * updates execute on the UI thread in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CachedCalendarService calendarService;
    /**
     * Set by the admin adapter's reloadSettings and read in runSafe. It is an instance field, so
     * the restarted activity begins with it false again.
     */
    private final AtomicBoolean reloadSettings = new AtomicBoolean(false);
    private Pinger pinger;
    private SharedPreferences prefs;
    private DemoDisrupter demoDisrupter;
    /**
     * Starts as an empty list, so the first tick and the first comparison in appointmentsRetrieved
     * have a non-null value to work with.
     */
    private Appointments appointments = new Appointments();
    private ActionManager actionManager;
    private NightScreenManager nightScreenManager;
    private LedController led;
    private LayoutManager layoutManager;
    /**
     * Keeps at most one calendar retrieval in flight. run sets it before calling retrieve, and
     * both retrieval callbacks clear it on the main thread.
     */
    private boolean outstandingRequest = false;
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * When false, run finishes its current tick but does not re-post itself. The layout adapter
     * toggles it, and onResume sets it back to true.
     */
    private boolean backgroundJobIsActive = true;
    /**
     * The first timed image reload happens one minute after the activity is constructed; after
     * that, loadImagesEveryTenMinutes moves this ten minutes past each reload.
     */
    private LocalDateTime reloadImagesAfter = LocalDateTime.now().plusMinutes(1);
    private AdminService adminService;
    private StabilityManager stabilityManager;
    /**
     * Any message delivered here hides the system bars. Only message 0 is sent, through
     * delayedHide, and focus loss removes it.
     */
    private final Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    /**
     * Holds the most recently created MainActivity, so the adapters' callbacks and the Toasts can
     * reach a Context through getContext without a reference of their own.
     */
    private static final AtomicReference<Context> context = new AtomicReference<>();

    public static Context getContext() {
        return context.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every creation; continueResume fetches the calendar service from
        // CurrentService again on each resume.
        CurrentService.INSTANCE.invalidate();

        // Installed as the handler for uncaught exceptions on any thread, and kept in a field for
        // restartSystem and maintainSystem calls later on.
        Thread.setDefaultUncaughtExceptionHandler(stabilityManager = new StabilityManager(this));

        // Set before the adapters are built, because their callbacks call
        // MainActivity.getContext().
        MainActivity.context.set(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Queues a pending SETTINGS action in the preferences that the action manager reads, so
        // that the first act() after startup asks for fresh settings.
        triggerFetchSettings();

        // The theme and the no-title feature are applied before createLayoutManager because that
        // method may set the content view through its adapter, and Android needs both set before
        // any content view exists.
        int themeId = R.style.ThemeLight;
        if (prefs.getBoolean("use_dark_theme", false)) {
            themeId = R.style.ThemeDark;
        }
        setTheme(themeId);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The adapter created here uses prefs, led, layoutManager and backgroundJobIsActive; led
        // is assigned only in continueResume.
        layoutManager = createLayoutManager();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        nightScreenManager = new NightScreenManager();

        demoDisrupter = new DemoDisrupter();
        pinger = new Pinger(this);

        actionManager = createActionManager();

        adminService = createAdminService();

        AcceptHandler.INSTANCE.restore(this);
    }

    /**
     * The JSON written here is the parameter that the stored SETTINGS action carries. commit
     * writes synchronously, so the value is in place before any later read.
     */
    private void triggerFetchSettings() {
        prefs.edit().putString(ActionType.SETTINGS.id(), "{\"modified\":\"true\"}").commit();
    }

    /**
     * The action manager's storage is the default preferences, keyed by action id. getAction
     * returns "{}" for an id that has no stored action, and removeAction deletes the key.
     */
    private ActionManager createActionManager() {
        return new ActionManager(new ActionManagerAdapter() {
            @Override
            public void storeAction(String id, String parameter) {
                prefs.edit().putString(id, parameter).commit();
            }

            @Override
            public String getAction(String id) {
                return prefs.getString(id, "{}");
            }

            @Override
            public void fetchNewSettings() {
                Toast.makeText(MainActivity.getContext(), "Fetching new settings", Toast.LENGTH_LONG).show();
                adminService.pollSettings();
            }

            @Override
            public void upgrade(JSONObject upgrade) {
                // The install starts only if the requested version name is non-empty, differs from
                // the installed one and comes with a non-empty url. A request for the version
                // already installed therefore shows the toast and does nothing else. Any
                // exception, including a failed version lookup, is printed and dropped.
                Toast.makeText(MainActivity.getContext(), "Upgrading to " + upgrade.optString("version_name", ""), Toast.LENGTH_LONG).show();
                try {
                    String currentVersion = Util.getVersionName(MainActivity.getContext());
                    String newVersion = upgrade.optString("version_name", "");
                    String url = upgrade.optString("url", "");

                    if (!newVersion.isEmpty() && !newVersion.equals(currentVersion) && null != url && !url.isEmpty()) {
                        new ApkInstaller().execute(MainActivity.getContext(), url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void reboot() {
                Toast.makeText(MainActivity.getContext(), "Rebooting", Toast.LENGTH_LONG).show();
                rebootDevice();
            }

            @Override
            public void removeAction(String id) {
                prefs.edit().remove(id).commit();
            }

            // Both dates use the yyyy-MM-dd pattern and parse to the start of that day. The Joda
            // Interval is half-open, so the to_date day itself is outside the range, and equal
            // dates give an empty interval. A missing or malformed date, or a to_date earlier than
            // from_date, throws; the catch below then shows the exception message as a toast.
            @Override
            public void statistics(JSONObject statisticsRequest) {
                try {
                    Toast.makeText(MainActivity.getContext(), statisticsRequest.toString(2), Toast.LENGTH_LONG).show();
                    DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd").toFormatter();
                    DateTime fromDate = DateTime.parse(statisticsRequest.optString("from_date", ""), formatter);
                    DateTime toDate = DateTime.parse(statisticsRequest.optString("to_date", ""), formatter);
                    String toRecipient = statisticsRequest.optString("to_recipient", "");
                    StatisticsRequest request =
                            new StatisticsRequest()
                                    .withInterval(new Interval(fromDate, toDate))
                                    .withRecipient(toRecipient);

                    // getBacking reads calendarService, which is assigned in continueResume;
                    // actions are run from run, which starts only after that assignment.
                    StatisticsAdapterImpl adapter =
                            new StatisticsAdapterImpl()
                                    .withPreferences(prefs)
                                    .withService(calendarService.getBacking())
                                    .withContext(MainActivity.getContext());

                    new StatisticsReport()
                            .withRequest(request)
                            .withAdapter(adapter)
                            .composeAndSend();

                } catch (Exception e) {
                    Toast.makeText(MainActivity.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Routes the layout manager's callbacks back into this activity. They are UI clicks, LED and
     * background updates, and pausing or resuming the one-second tick.
     */
    private LayoutManager createLayoutManager() {
        LayoutManagerAdapter adapter = new LayoutManagerAdapter() {

            @Override
            public void setContentViewInActivity(int resId) {
                MainActivity.this.setContentView(resId);
            }

            @Override
            public AppCompatActivity getActivity() {
                return MainActivity.this;
            }

            @Override
            public void settingsButtonClicked() {
                // An empty or whitespace-only password opens settings at once. Otherwise the
                // untrimmed stored password must match the typed text exactly; a wrong entry
                // closes the dialog with no message.
                final String password = prefs.getString("settings_password", "");
                if (password.trim().isEmpty()) {
                    openSettings();
                } else {
                    final EditText passwordText = new EditText(MainActivity.this);
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.settings_password)
                            .setView(passwordText)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (password.equals(passwordText.getText().toString())) {
                                        openSettings();
                                    }
                                }
                            }).show();
                }
            }

            @Override
            public void bookButtonClicked() {
                Intent intent = new Intent(MainActivity.this, AdvancedBookingActivity.class);
                MainActivity.this.startActivity(intent);
            }

            @Override
            public void errorButtonClicked() {
                // The error-report button does nothing unless the calendar service can send mail,
                // which is the same check isSendErrorReportActive uses to show the button.
                if (!calendarService.isSendMailActivated()) {
                    return;
                }

                try {
                    LinearLayout layout = new LinearLayout(MainActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    List<String> spinnerArray = new ArrayList<>();
                    // The first spinner entry is only a prompt. If it is still selected when OK is
                    // pressed, the report type becomes the "something is broken" string; otherwise
                    // the selected label text becomes the type.
                    final String firstSelectableItem = getResources().getString(R.string.click_here_to_select_product);
                    spinnerArray.add(firstSelectableItem);

                    for (ErrorReport.Type type : ErrorReport.Type.values()) {
                        spinnerArray.add(getResources().getString(type.getStringId()));
                    }

                    final Spinner spinner = new Spinner(MainActivity.this);
                    spinner.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray));

                    final EditText errorMessage = new EditText(MainActivity.this);

                    layout.addView(spinner);
                    layout.addView(errorMessage);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder
                            .setTitle(R.string.error_report_dialog_title)
                            .setView(layout)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ErrorReportMailComposer().composeAndSend(
                                            new ErrorReport().withType(
                                                    firstSelectableItem.equalsIgnoreCase((String) spinner.getSelectedItem()) ?
                                                            MainActivity.this.getResources().getString(R.string.something_is_broken) :
                                                            (String) spinner.getSelectedItem()).withMessage(
                                                    errorMessage.getText().toString()), new ErrorReportAdapterImpl(MainActivity.getContext()));
                                }
                            }).show();
                } catch (Exception e) {
                    // Any exception while building the dialog, such as a missing resource, is
                    // shown as a toast instead of ending the activity.
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void setLedColor(BookingState state) {
                led.setColor(state);
            }

            @Override
            public void setBackgroundImage(BookingState state) {
                new BackgroundBitmapGrabber(layoutManager.getBackground(), getResources()).grabImage(prefs.getString(layoutManager.getBgUri(), ""));
            }

            @Override
            public void pauseBackgroundJob() {
                // Stops only the re-posting at the end of run; a tick already queued still runs
                // once.
                backgroundJobIsActive = false;
            }

            @Override
            public void resumeBackgroundJob() {
                // Posts a tick at once. run removes its own pending callbacks first, so this
                // cannot leave two loops running.
                backgroundJobIsActive = true;
                handler.post(MainActivity.this);
            }
        };

        // The stored layout name picks the layout, and CLASSIC is the default when nothing is
        // stored.
        LayoutManager.Layout layout = LayoutManager.Layout.of(prefs.getString("selected_layout", LayoutManager.Layout.CLASSIC.name()));
        return LayoutManager.of(layout, adapter);
    }

    /**
     * On devices whose brand and model match the values checked here, a vendor reboot broadcast is
     * sent. Every other device falls back to StabilityManager.restartSystem.
     */
    public void rebootDevice() {
        if (Build.BRAND.contains("Philips") && Build.MODEL.startsWith("10BDL")) {
            Intent intent = new Intent();
            intent.setAction("php.intent.action.REBOOT");
            // Also deliver to background receivers
            intent.addFlags(0x01000000);
            sendBroadcast(intent);
        } else {
            stabilityManager.restartSystem();
        }
    }

    /**
     * Passes the mail capability to the settings screen as an extra. Any exception from building
     * or starting the intent ends up as a toast.
     */
    public void openSettings() {
        try {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            settingsActivity.putExtra("send_mail_activated", this.calendarService.isSendMailActivated());
            startActivity(settingsActivity);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resuming goes through checkPermissions, which calls continueResume only when nothing is
     * missing. Otherwise it requests permissions, and onRequestPermissionsResult restarts the
     * system.
     */
    @Override
    protected void onResume() {
        super.onResume();
        backgroundJobIsActive = true;
        checkPermissions();
    }

    /**
     * The calendar service must be fetched first, because both the room name and
     * isSendErrorReportActive read it.
     */
    private void continueResume() {
        calendarService = CurrentService.INSTANCE.get(this);

        // When admin sync is on, the room name comes from the display_name preference; otherwise
        // it comes from the calendar service.
        if (Util.isConnectedToAdmin(this)) {
            layoutManager.setRoomNameText(prefs.getString("display_name", ""));
        } else {
            layoutManager.setRoomNameText("" + calendarService.getRoomName());
        }

        // The settings icon is hidden with INVISIBLE, so it keeps its space; the other elements
        // use GONE and give their space up.
        int settingsIconViewState = prefs.getBoolean("show_settings_icon", true) ? View.VISIBLE : View.INVISIBLE;
        layoutManager.setSettingsIconVisibility(settingsIconViewState);

        layoutManager.setAdvancedBookingVisibility(prefs.getBoolean("enable_advanced_booking", true) ? View.VISIBLE : View.GONE);
        layoutManager.setSendErrorReportVisibility(isSendErrorReportActive() ? View.VISIBLE : View.GONE);
        layoutManager.setRoomNameVisibility(prefs.getBoolean("show_room_name", true) ? View.VISIBLE : View.GONE);
        layoutManager.setTimeVisibility(prefs.getBoolean("show_time", true) ? View.VISIBLE : View.GONE);
        layoutManager.setDateVisibility(prefs.getBoolean("show_date", true) ? View.VISIBLE : View.GONE);
        layoutManager.setPoweredByVisibility(prefs.getBoolean("show_powered_by", true) ? View.VISIBLE : View.GONE);
        layoutManager.updateMetaLoVisibility();
        showCrashLog();

        // The post is queued on the main looper, and this method is already running on that
        // thread. The first tick therefore runs only after led below has been assigned.
        handler.post(this);

        loadImages();

        // A new LED controller is created on every resume and switched on or off from the
        // led_bar_activated preference.
        led = LedController.create(this);
        led.setActivated(prefs.getBoolean("led_bar_activated", false));

        MotionSensorHandler.INSTANCE.setActivated(prefs.getBoolean("motion_sensor_activated", false));

        try {
            // led_power is stored as a string, and "254" is used when it is absent.
            led.setPower(Integer.parseInt(prefs.getString("led_power", "254")));
        } catch (Exception e) {
            // Invalid power value, keep the current one
        }

        // Registered here and unregistered in onPause, so exactly one receiver is active per
        // resumed period.
        monitorUSB();

        // Client info goes to the admin server on every resume.
        adminService.sendClientInfo();
    }

    /**
     * The error-report button appears only if mail is enabled in the service, the feature flag is
     * on and a recipient is configured. An empty recipient string hides it.
     */
    private boolean isSendErrorReportActive() {
        return
                this.calendarService.isSendMailActivated() &&
                        prefs.getBoolean("enable_send_error_report", true) &&
                        !prefs.getString("error_report_to_recipient", "").isEmpty();
    }

    /**
     * The log dialog appears only if the preference is on and a crash log is stored. "Keep log"
     * just closes the dialog, and "Clear log" overwrites the stored log with an empty string.
     */
    private void showCrashLog() {
        if (prefs.getBoolean("show_crash_log_at_startup", false)) {
            String log = prefs.getString("crash_log", "");
            if (null != log && !log.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                builder.setMessage(log);
                builder.setCancelable(true);
                builder.setPositiveButton("Keep log", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Clear log", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        prefs.edit().putString("crash_log", "").commit();
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Whether the permissions were granted or not, any permission answer restarts the system, and
     * the check runs again on the next resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        stabilityManager.restartSystem();
    }

    /**
     * Builds the list of permissions not yet granted and requests them all at once with request
     * code 3. If the list is empty, it goes straight to continueResume. An exception is printed,
     * and continueResume is then skipped for this resume.
     */
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CALENDAR);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_CALENDAR);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.EXPAND_STATUS_BAR) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.EXPAND_STATUS_BAR);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        try {
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 3);
            } else {
                continueResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key press counts as motion for the motion sensor handler. Returning true without
     * calling super consumes all key events, so none reach views or default key handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            MotionSensorHandler.INSTANCE.motionDetected();
        }
        return true;
    }

    /**
     * One receiver serves USB device and accessory attach and detach events. Each event rebuilds
     * the LED controller and reapplies its activation preference. Because every filter uses the
     * same receiver, a single unregisterReceiver call removes all four registrations.
     */
    private void monitorUSB() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                led = LedController.create(context);
                led.setActivated(prefs.getBoolean("led_bar_activated", false));
            }
        };

        IntentFilter usbDeviceAttachedFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        registerReceiver(broadcastReceiver, usbDeviceAttachedFilter);

        IntentFilter usbDeviceDetachedFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(broadcastReceiver, usbDeviceDetachedFilter);

        IntentFilter usbAccessoryAttachedFilter = new IntentFilter("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        registerReceiver(broadcastReceiver, usbAccessoryAttachedFilter);

        IntentFilter usbAccessoryDetachedFilter = new IntentFilter("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        registerReceiver(broadcastReceiver, usbAccessoryDetachedFilter);
    }

    /**
     * The logo comes from logo_url. The background comes from whichever preference key the current
     * layout returns from getBgUri.
     */
    private void loadImages() {
        new BitmapGrabber(layoutManager.getLogo(), getResources()).grabImage(prefs.getString("logo_url", ""));
        new BackgroundBitmapGrabber(layoutManager.getBackground(), getResources()).grabImage(prefs.getString(layoutManager.getBgUri(), ""));
    }

    /**
     * Switches the LEDs off and cancels the pending tick, so no run executes while paused. The
     * receiver is unregistered and nulled so that onDestroy does not unregister it twice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (led != null) {
            led.setActivated(false);
        }
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        // monitorUSB registers it again on resume
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * The receiver is normally already null here after onPause; the check only covers the case
     * where it is still registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (led != null) {
            led.setActivated(false);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        nightScreenManager.postpone();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        stabilityManager.restartSystem();
    }

    /**
     * One tick of the display loop. It starts a retrieval when possible, redraws with cached data,
     * runs the periodic jobs and re-posts itself for one second later.
     */
    @Override
    public void run() {
        // Just to make sure it is not scheduled twice
        handler.removeCallbacks(this);

        if (isFinishing()) {
            return;
        }

        // now is captured once, so the time, date, appointment filtering and the night-screen
        // callback all use the same instant.
        final DateTime now = DateTime.now();
        if (!outstandingRequest && Util.isNetworkAvailable(this)) {
            layoutManager.setProgressVisibility(View.VISIBLE);

            // The request covers today from midnight to the last millisecond of tomorrow. For
            // example, a tick at 14:30 asks for today 00:00 through tomorrow 23:59:59.999.
            final Interval interval =
                    new Interval(
                            now.withTimeAtStartOfDay(),
                            now.plus(Days.ONE).withTime(23, 59, 59, 999));

            // The flag is set before retrieve is called. If the callback arrived synchronously on
            // this thread, runSafe would run it at once and clear the flag; setting it afterwards
            // would block every later request.
            outstandingRequest = true;
            calendarService.retrieve(interval, this);
        }

        layoutManager.setTime(now, this);
        layoutManager.setDate(now, this);
        // The screen is redrawn every tick from the cached list, so appointments that have ended
        // disappear without waiting for a new retrieval.
        updateAppointments(now, false);
        loadImagesEveryTenMinutes();

        // When the night screen ends, the appointments are redrawn with forceUpdate set to true.
        nightScreenManager.update(this, led, new NightScreenStateListener() {
            @Override
            public void off() {
                // Night screen turned off, force an update of the appointments
                updateAppointments(now, true);
            }

            @Override
            public void on() {

            }
        });

        demoDisrupter.update(this);
        pinger.ping();

        // Admin polling, default-config export and acting on queued actions all happen inside the
        // tick, and only while the admin portal toggle is on.
        if (FeatureToggler.adminPortal()) {
            adminService.pollActions();
            adminService.exportDefaultConfig();
            actionManager.act();
        }

        if (backgroundJobIsActive) {
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Reloads the images at most once per ten minutes after the first deadline. For example, a
     * reload at 12:00:05 sets the next one to any tick after 12:10:05.
     */
    private void loadImagesEveryTenMinutes() {
        final LocalDateTime now = LocalDateTime.now();
        if (now.isAfter(reloadImagesAfter)) {
            loadImages();
            reloadImagesAfter = now.plusMinutes(10);
        }
    }

    /**
     * Runs a full tick now when called on the main thread. run removes the pending callback before
     * re-posting, so the one-second loop stays single.
     */
    public void updateUi() {
        runSafe(this);
    }

    /**
     * The list is swapped on the main thread. An immediate tick happens only if the new list
     * differs from the old one; otherwise the next scheduled tick shows it.
     */
    @Override
    public void appointmentsRetrieved(final Appointments appointments) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                layoutManager.setProgressVisibility(View.INVISIBLE);

                final Appointments old = MainActivity.this.appointments;
                MainActivity.this.appointments = appointments;
                outstandingRequest = false;

                if (!old.equals(appointments)) {
                    updateUi();
                }
            }
        });
    }

    /**
     * A failed retrieval only clears the pending flag, so the next tick retries if the network is
     * available.
     */
    @Override
    public void appointmentsNotRetrieved(Exception ex) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                outstandingRequest = false;
            }
        });
    }

    /**
     * On the main thread, the runnable runs directly unless a settings reload is pending, in which
     * case the activity restarts instead. From any other thread, the runnable is posted to the
     * main handler and comes back here only indirectly through run.
     */
    private void runSafe(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (reloadSettings.get()) {
                // Restart the activity to apply the reloaded settings
                finish();
                startActivity(getIntent());
            } else {
                runnable.run();
            }
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Skipped once the activity is destroyed. Otherwise it passes the result of removeEnded for
     * this instant to the layout, and lets the stability manager do its upkeep on every redraw.
     */
    private void updateAppointments(DateTime now, boolean forceUpdate) {
        if (isDestroyed()) {
            return;
        }
        final Appointments list = appointments.removeEnded(now);

        layoutManager.updateAppointments(this, now, list, forceUpdate);
        stabilityManager.maintainSystem();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window loses focus, cancel any pending hide action.
        // When the window gains focus, hide the system UI.
        if (hasFocus) {
            // The 300 ms delay hides the bars shortly after focus returns, for example once a
            // dialog closes.
            delayedHide(300);
        } else {
            hideHandler.removeMessages(0);
        }
    }

    /**
     * Immersive sticky mode keeps the navigation and status bars hidden; they show only briefly
     * after a swipe from the edge.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Removing message 0 first ensures that only the latest request is pending, so repeated focus
     * gains trigger one hide.
     */
    private void delayedHide(int delayMillis) {
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Supplies the admin service with server URLs, credentials and poll settings from the
     * preferences, and applies settings it receives through storeSetting.
     */
    private AdminService createAdminService() {
        return new AdminService(new AdminServiceAdapter() {
            @Override
            public void stopAdminPoll() {
                // isConnectedToAdmin reads the same preference that this clears, so stopping the
                // poll also switches the room name source in continueResume.
                prefs.edit().putBoolean("admin_sync_settings", false).commit();
            }

            @Override
            public String getLicense() {
                return prefs.getString("license_key_with_prefix", "");
            }

            @Override
            public String getAdminClientActionsUrl() {
                // A base URL without a trailing slash gets one appended before the path, while one
                // that already ends in "/" is used as is. An empty base gives "/" followed by the
                // path.
                String baseUrl = prefs.getString("admin_server_url", "");
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                return baseUrl + se.dorvavik.visneto.common.Configuration.getAdminClientActionsUrl();
            }

            @Override
            public void actionsReceived(JSONArray actions) {
                actionManager.actionsReceived(actions);
            }

            @Override
            public Context getContext() {
                return MainActivity.this;
            }

            // Returns the export interval only when auto export is on. -1 means disabled, and it
            // is also the value for an unparsable interval.
            @Override
            public int getDefaultConfigExportInterval() {
                boolean autoExportDefaultSettings = prefs.getBoolean("admin_export_default_settings", false);
                if (autoExportDefaultSettings) {
                    try {
                        return Integer.parseInt(prefs.getString("admin_export_default_settings_interval", "-1"));
                    } catch (Exception e) {
                        // Fall back to disabled export
                    }
                }
                return -1;
            }

            @Override
            public String getClientSettingsUrl() {
                String baseUrl = prefs.getString("admin_server_url", "");
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                return baseUrl + se.dorvavik.visneto.common.Configuration.getAdminClientSettingsUrl();
            }

            @Override
            public JSONArray getSettings() {
                // SettingsManager builds the exported JSON settings through this adapter, which
                // reads any stored type as text.
                return new SettingsManager().read(new SettingsReadAdapter() {
                    @Override
                    public String read(String key) {
                        return readStringFromStore(key);
                    }

                    @Override
                    public String getLabel(int resId) {
                        return getString(resId);
                    }

                    @Override
                    public String[] getStringArray(int resId) {
                        return getResources().getStringArray(resId);
                    }

                    @Override
                    public String getVersionName() {
                        try {
                            return Util.getVersionName(MainActivity.this);
                        } catch (PackageManager.NameNotFoundException e) {
                            return "";
                        }
                    }

                    @Override
                    public boolean isCalendarSelected(int calendarType) {
                        return readIntFromStore("calendar_type") == calendarType;
                    }

                    // SharedPreferences getters throw ClassCastException on a type mismatch, so
                    // this tries string, then boolean, then int. A stored false comes back as
                    // "false", and a missing key as "".
                    public String readStringFromStore(String key) {
                        try {
                            return prefs.getString(key, "");
                        } catch (Exception e) {
                            try {
                                return "" + prefs.getBoolean(key, true);
                            } catch (Exception e1) {
                                try {
                                    return "" + prefs.getInt(key, 0);
                                } catch (Exception e2) {
                                    return "";
                                }
                            }
                        }
                    }

                    // Returns -1 for a missing key or a non-integer value, so isCalendarSelected
                    // is false for every non-negative calendar type.
                    public int readIntFromStore(String key) {
                        try {
                            return prefs.getInt(key, -1);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });
            }

            @Override
            public String getClientInfoUrl() {
                String baseUrl = prefs.getString("admin_server_url", "");
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                return baseUrl + se.dorvavik.visneto.common.Configuration.getAdminClientInfoUrl();
            }

            @Override
            public JSONObject getClientInfo() {
                // Any exception while collecting package, build or MAC details gives an empty JSON
                // object instead of partial info.
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    DateTime now = DateTime.now();
                    return new JSONObject()
                            .put("PackageInfo.VERSION_NAME", packageInfo.versionName)
                            .put("PackageInfo.VERSION_CODE", String.valueOf(packageInfo.versionCode))
                            .put("Build.BRAND", Build.BRAND)
                            .put("Build.MODEL", Build.MODEL)
                            .put("Build.HARDWARE", Build.HARDWARE)
                            .put("Build.SERIAL", Build.SERIAL)
                            .put("Build.DEVICE", Build.DEVICE)
                            .put("Build.VERSION.RELEASE", Build.VERSION.RELEASE)
                            .put("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT)
                            .put("Timestamp", now.toString())
                            .put("Device.MAC", MacAddress.read());
                } catch (Exception e) {
                    return new JSONObject();
                }
            }

            // Falls back to 5 when the stored interval is missing or cannot be parsed.
            @Override
            public int getPollInterval() {
                int result = 5;
                try {
                    result = Integer.parseInt(prefs.getString(SystemwideSettings.SYSTEMWIDE_ADMIN_POLL_INTERVAL_SECONDS.key(), "5"));
                } catch (Exception e) {
                    // Keep the default interval
                }
                return result;
            }

            @Override
            public String getAdminClientSettingsUrl() {
                String baseUrl = prefs.getString("admin_server_url", "");
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                return baseUrl + se.dorvavik.visneto.common.Configuration.getAdminClientSettingsUrl();
            }

            @Override
            public String getClientId() {
                return prefs.getString("admin_client_uuid", "");
            }

            @Override
            public String getClientSecret() {
                return prefs.getString("admin_client_secret", "");
            }

            @Override
            public boolean isConnectedToAdmin() {
                return prefs.getBoolean("admin_sync_settings", false);
            }

            // Systemwide keys are handled first. Other keys must match an exportable setting, and
            // unknown ones are ignored. YES means a stored value changed; as the cases below show,
            // several changes still return NO.
            @Override
            public SettingsUpdated storeSetting(String key, String value) {
                SystemwideSettings systemwideSetting = SystemwideSettings.of(key);
                if (systemwideSetting != SystemwideSettings.UNKNOWN) {
                    return storeSystemWideSetting(systemwideSetting, value);
                }

                ExportableSettings setting = ExportableSettings.of(key);

                if (null == setting) {
                    // Unknown settings are not stored
                    return SettingsUpdated.NO;
                }

                switch (setting.type()) {
                    case CHECKBOX:
                        // Only the exact string "true" counts as true, so "TRUE" or "1" store
                        // false.
                        boolean currentBooleanValue = prefs.getBoolean(key, false);
                        boolean parsedBooleanValue = "true".equals(value);
                        if (currentBooleanValue != parsedBooleanValue) {
                            prefs.edit().putBoolean(key, parsedBooleanValue).commit();
                            return SettingsUpdated.YES;
                        }
                        break;
                    case TEXT:
                    case PASSWORD:
                    case URI:
                    case SECONDS:
                    case MINUTES:
                    case DATE:
                    case TIMESTAMP:
                        String currentStringValue = prefs.getString(key, "");
                        if (!currentStringValue.equals(value)) {
                            // A changed display name is copied to five other name keys as well, so
                            // each calendar back end shows the same room name.
                            if (setting == ExportableSettings.DISPLAY_NAME) {
                                prefs.edit().putString(key, value).commit();
                                prefs.edit()
                                        .putString("exchange_display_name", value)
                                        .putString("google_display_name", value)
                                        .putString("graph_display_name", value)
                                        .putString("standalone_room_name", value)
                                        .putString("exchange_last_room_name", value)
                                        .commit();
                                return SettingsUpdated.YES;
                            } else if (setting == ExportableSettings.LICENSE_KEY) {
                                // The key is stored and activation or deactivation is handled, but
                                // the case then breaks and returns NO.
                                prefs.edit().putString(key, value).commit();
                                handleNewLicenseKey(currentStringValue, value);
                            } else if (setting == ExportableSettings.GRAPH_REFRESH_TOKEN) {
                                // The refresh token is stored, and the access token cleared, only
                                // when auto export is disabled (interval -1 or 0). The result is
                                // NO either way.
                                int autoExportInterval = getDefaultConfigExportInterval();
                                if (autoExportInterval <= 0) {
                                    // Store the refresh token locally only when default config export is off
                                    prefs.edit().putString(key, value).commit();
                                    // Clear the access token so that a new one is fetched
                                    prefs.edit().putString("graph_access_token", "").commit();
                                }
                                return SettingsUpdated.NO;
                            } else {
                                prefs.edit().putString(key, value).commit();
                                return SettingsUpdated.YES;
                            }
                        } else {
                            // An unchanged, non-empty license key is handled again while the app
                            // is not activated, so sending the same key a second time retries
                            // activation.
                            if (setting == ExportableSettings.LICENSE_KEY && !Util.isActivated(getContext()) && null != value && !value.isEmpty()) {
                                handleNewLicenseKey(currentStringValue, value);
                            }
                        }
                        break;
                    case NUMBER:
                        try {
                            // A value that does not parse as an integer is printed and leaves the
                            // stored number unchanged.
                            int currentIntValue = prefs.getInt(key, 0);
                            int parsedIntValue = Integer.parseInt(value);
                            if (currentIntValue != parsedIntValue) {
                                prefs.edit().putInt(key, parsedIntValue).commit();
                                return SettingsUpdated.YES;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MULTICHOICE_TIME_ENTRIES:
                    case MULTICHOICE_LAYOUTS:
                        try {
                            // The value is a JSON array of objects holding "selected" and "value"
                            // strings. The first selected entry that differs from the stored value
                            // is saved. For example, with "a" stored,
                            // [{"selected":"false","value":"a"},{"selected":"true","value":"b"}]
                            // saves "b" and returns YES. Malformed JSON or a missing field returns
                            // NO.
                            String currentMultichoiceValue = prefs.getString(key, "");
                            JSONArray jsonArray = new JSONArray(value);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject entry = (JSONObject) jsonArray.get(i);
                                if (entry.getString("selected").equals("true")) {
                                    String parsedValue = entry.getString("value");
                                    if (!currentMultichoiceValue.equals(parsedValue)) {
                                        prefs.edit().putString(key, parsedValue).commit();
                                        return SettingsUpdated.YES;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            return SettingsUpdated.NO;
                        }
                        break;
                }
                return SettingsUpdated.NO;
            }

            // Only the admin poll interval is handled. It is compared and stored as a string, and
            // every other systemwide setting returns NO.
            private SettingsUpdated storeSystemWideSetting(SystemwideSettings setting, String value) {
                switch (setting) {
                    case SYSTEMWIDE_ADMIN_POLL_INTERVAL_SECONDS:
                        String key = SystemwideSettings.SYSTEMWIDE_ADMIN_POLL_INTERVAL_SECONDS.key();
                        String currentData = prefs.getString(key, "");
                        if (currentData.equals(value)) {
                            return SettingsUpdated.NO;
                        } else {
                            prefs.edit().putString(key, value).commit();
                            return SettingsUpdated.YES;
                        }
                }
                return SettingsUpdated.NO;
            }

            @Override
            public String getLastPollTimestamp() {
                return prefs.getString("admin_last_poll_timestamp", "");
            }

            @Override
            public void reloadSettings() {
                // The flag is only raised here; the next runSafe call on the main thread restarts
                // the activity to apply it.
                reloadSettings.set(true);
            }
        });
    }

    /**
     * Deactivates the old key when it was valid and the new value is empty. Otherwise it activates
     * the new key if that key is valid and the app is not yet activated. For example, replacing
     * one valid key with another while activated does neither.
     */
    private void handleNewLicenseKey(final String oldValue, final String newValue) {
        LicenseSettingsManager licenseSettingsManager = new LicenseSettingsManager();
        SettingsWriteAdapterImpl writeAdapter = new SettingsWriteAdapterImpl(prefs);
        boolean currentIsValid = LicenseDetails.of(oldValue).isValid();
        boolean newIsValid = LicenseDetails.of(newValue).isValid();

        if (currentIsValid && newValue.isEmpty()) {
            licenseSettingsManager.deactivateLicense(oldValue, writeAdapter);
        } else if (newIsValid && !Util.isActivated(getContext())) {
            licenseSettingsManager.activateLicense(newValue, writeAdapter);
        }
    }
}
