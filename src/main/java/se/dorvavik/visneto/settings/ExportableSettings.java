/*
 * Catalogues the settings that can be exported. Each entry has a sort position, its
 * shared-preference key, string resources for its group and label, an input type, and a hidden
 * flag. Lookups by key scan the constants in declaration order, so keys must be unique for of to
 * find the intended entry. typeStr gives the type name used for input handling and folds layout
 * choices into the time-entry multichoice kind. The nested Hidden and Type enums supply the values
 * the constants are built from.
 */
package se.dorvavik.visneto.settings;

import se.dorvavik.visneto.R;

public enum ExportableSettings {
    /**
     * The first five entries are hidden and share sort order 0. Being hidden does not affect
     * containsId or of, which match on the key alone.
     */
    ADMIN_POLL_INTERVAL_SECONDS         (0,  "admin_poll_interval_seconds", R.string.display_settings,  R.string.ok,                                             Type.SECONDS,                           Hidden.YES),
    APK_VERSION                         (0,  "apk_version",                 R.string.display_settings,  R.string.version,                                        Type.APK,                               Hidden.YES),
    LICENSE_KEY                         (0,  "license_key_with_prefix",     R.string.display_settings,  R.string.license_key,                                    Type.TEXT,                              Hidden.YES),
    /**
     * The key calendar_type holds an integer such as Settings.CALENDAR_TYPE_STANDALONE, which the
     * standalone settings screen writes.
     */
    SELECTED_CALENDAR                   (0,  "calendar_type",               R.string.calendar_settings, R.string.calendar_settings,                              Type.NUMBER,                            Hidden.YES),
    DISPLAY_NAME                        (0,  "display_name",                R.string.calendar_settings, R.string.calendar_settings,                              Type.TEXT,                              Hidden.YES),
    /**
     * Visible entries use spaced sort orders grouped by backend: EWS takes 10 to 13, Google takes
     * 20, Graph takes 30 to 34, and general settings start at 100. The gaps let a new entry sit
     * between two neighbours without renumbering.
     */
    EWS_URI                             (10, "exchange_uri",                R.string.ews_calendar_settings,  R.string.ews_web_service_address,                   Type.URI),
    EWS_USER                            (11, "exchange_user",               R.string.ews_calendar_settings,  R.string.ews_user_name,                             Type.TEXT),
    EWS_PASSWORD                        (12, "exchange_password",           R.string.ews_calendar_settings,  R.string.ews_password,                              Type.PASSWORD),
    EWS_ROOM_EMAIL                      (13, "exchange_room_email",         R.string.ews_calendar_settings,  R.string.ews_resource_email,                        Type.TEXT),
    /**
     * Refresh tokens sit in their backend's group but are hidden, with sort order 0 like the first
     * hidden entries.
     */
    GOOGLE_REFRESH_TOKEN                (0,  "google_refresh_token",        R.string.google_calendar_settings, R.string.google_authentication,                   Type.TEXT,                              Hidden.YES),
    GOOGLE_CALENDAR_ID                  (20, "google_calendar_id",          R.string.google_calendar_settings, R.string.google_calendar_id,                      Type.TEXT),
    GRAPH_REFRESH_TOKEN                 (0,  "graph_refresh_token",         R.string.graph_calendar_settings,   R.string.graph_authentication,                   Type.TEXT,                              Hidden.YES),
    GRAPH_CALENDAR_ID                   (30, "graph_calendar_id",           R.string.graph_calendar_settings,   R.string.graph_calendar_id,                      Type.TEXT),
    GRAPH_ADVANCED_IDENTIFICATION_APP   (31, "graph_advanced_identification_app", R.string.graph_calendar_settings, R.string.graph_advanced_identification_app, Type.CHECKBOX),
    GRAPH_ADVANCED_IDENTIFICATION_APP_ID      (32, "graph_advanced_identification_app_id", R.string.graph_calendar_settings, R.string.graph_advanced_identification_app_id, Type.TEXT),
    GRAPH_ADVANCED_IDENTIFICATION_APP_SECRET  (33, "graph_advanced_identification_app_secret", R.string.graph_calendar_settings, R.string.graph_advanced_identification_app_secret, Type.PASSWORD),
    /**
     * Unlike the other hidden entries, this one keeps a non-zero sort order of 34.
     */
    GRAPH_ADVANCED_IDENTIFICATION_APP_SCOPE   (34, "graph_advanced_identification_app_scope", R.string.graph_calendar_settings, R.string.graph_advanced_identification_app_scope, Type.TEXT, Hidden.YES),
    SYNC_INTERVAL                       (100,"sync_interval",               R.string.calendar_settings, R.string.calendar_sync_interval_title,                   Type.MULTICHOICE_TIME_ENTRIES),
    /**
     * Typed MULTICHOICE_LAYOUTS, which typeStr reports as MULTICHOICE_TIME_ENTRIES.
     */
    SELECTED_LAYOUT                     (150,"selected_layout",             R.string.display_settings,  R.string.selected_layout_title,                          Type.MULTICHOICE_LAYOUTS),
    BG_FREE_URI                         (151,"bg_free_url",                 R.string.display_settings,  R.string.bg_free_uri,                                    Type.URI),
    BG_PENDING_URI                      (152,"bg_pending_url",              R.string.display_settings,  R.string.bg_pending_uri,                                 Type.URI),
    BG_BOOKED_URI                       (153,"bg_booked_url",               R.string.display_settings,  R.string.bg_booked_uri,                                  Type.URI),
    LOGO_URI                            (200,"logo_url",                    R.string.display_settings,  R.string.logo_uri,                                       Type.URI),
    BG_URI                              (300,"bg_url",                      R.string.display_settings,  R.string.bg_uri,                                         Type.URI),
    USE_DARK_THEME                      (400,"use_dark_theme",              R.string.display_settings,  R.string.use_dark_theme,                                 Type.CHECKBOX),
    SHOW_ROOM_NAME                      (500,"show_room_name",              R.string.display_settings,  R.string.show_room_name,                                 Type.CHECKBOX),
    /**
     * 599 places the time just before the date at 600.
     */
    SHOW_TIME                           (599,"show_time",                   R.string.display_settings,  R.string.show_time,                                      Type.CHECKBOX),
    SHOW_DATE                           (600,"show_date",                   R.string.display_settings,  R.string.show_date,                                      Type.CHECKBOX),
    SHOW_APPOINTMENT_SUBJECT            (700,"show_appointment_title",      R.string.display_settings,  R.string.show_appointment_title,                         Type.CHECKBOX),
    SHOW_APPOINTMENT_ORGANIZER          (800,"show_appointment_organizer",  R.string.display_settings,  R.string.show_appointment_organizer,                     Type.CHECKBOX),
    SHOW_POWERED_BY                     (900,"show_powered_by",             R.string.display_settings,  R.string.show_powered_by,                                Type.CHECKBOX),
    ENABLE_NIGHT_SCREEN                 (1000,"night_screen_enabled",       R.string.display_settings,  R.string.enable_night_screen,                            Type.CHECKBOX),
    /**
     * The night screen start and end follow their enable switch at 1000, so the three sort
     * together.
     */
    NIGHT_SCREEN_START                  (1100,"night_screen_start",         R.string.display_settings,  R.string.night_screen_start,                             Type.TIMESTAMP),
    NIGHT_SCREEN_END                    (1200,"night_screen_end",           R.string.display_settings,  R.string.night_screen_end,                               Type.TIMESTAMP),
    LED_BAR_ACTIVATED                   (1300,"led_bar_activated",          R.string.display_settings,  R.string.led_bar_activated,                              Type.CHECKBOX),
    ENABLE_ADVANCED_BOOKING             (1400,"enable_advanced_booking",    R.string.booking_features,  R.string.enable_advanced_booking,                        Type.CHECKBOX),
    ENABLE_BOOKING                      (1500,"enable_booking",             R.string.booking_features,  R.string.enable_booking,                                 Type.CHECKBOX),
    ENABLE_REMOVE_APPOINTMENT           (1600,"enable_remove",              R.string.booking_features,  R.string.enable_remove_appointment,                      Type.CHECKBOX),
    ALLOW_BOOKING_WITHOUT_TITLE         (1650,"allow_booking_without_title",R.string.booking_features, R.string.allow_booking_without_title,                     Type.CHECKBOX),
    ACCEPT_HANDLING_ENABLED             (1700,"accept_handling_enabled",    R.string.booking_features,  R.string.enable_approval_of_appointment,                 Type.CHECKBOX),
    /**
     * The accept windows before and after a meeting starts both use the time-entry multichoice,
     * like SYNC_INTERVAL.
     */
    ACCEPT_HANDLING_BEFORE_TIME         (1800,"accept_handling_before_time",R.string.booking_features,  R.string.accept_time_before_appointment_started,         Type.MULTICHOICE_TIME_ENTRIES),
    ACCEPT_HANDLING_AFTER_TIME          (1900,"accept_handling_after_time", R.string.booking_features,  R.string.accept_time_after_appointment_started,          Type.MULTICHOICE_TIME_ENTRIES),
    MOTION_SENSOR_ACTIVATED             (1930,"motion_sensor_activated",    R.string.booking_features,  R.string.motion_sensor_activated,                        Type.CHECKBOX),
    INDICATE_NEXT_MEETING_TIME          (2000,"indicate_next_meeting",      R.string.booking_features,  R.string.indicate_next_meeting,                          Type.MULTICHOICE_TIME_ENTRIES),
    NIGHTLY_RESTARTS                    (2100,"nightly_restarts",           R.string.booking_features,  R.string.nightly_restarts,                               Type.CHECKBOX),

    ERROR_REPORT_TO_RECIPIENT           (2150,"error_report_to_recipient",  R.string.administration,    R.string.error_report_email_address,                     Type.TEXT),
    ENABLE_ERROR_REPORTING              (2160,"enable_send_error_report",   R.string.administration,    R.string.enable_send_error_report,                       Type.CHECKBOX),

    SHOW_SETTINGS_ICON                  (2200,"show_settings_icon",         R.string.security_settings, R.string.show_settings_icon,                             Type.CHECKBOX),
    /**
     * The semicolon ends the constant list. values() returns the constants above in this
     * declaration order.
     */
    SETTINGS_PASSWORD                   (2300,"settings_password",          R.string.security_settings, R.string.settings_password,                              Type.PASSWORD);

    /**
     * Linear scan over values() that calls equals on each stored key, so a null argument returns
     * false rather than throwing. The comparison is case-sensitive.
     */
    public static boolean containsId(String idStr) {
        for (ExportableSettings setting : values()) {
            if (setting.key.equals(idStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as containsId, but returns the first matching constant, or null when no key
     * matches, so callers must check for null.
     */
    public static ExportableSettings of(String id) {
        for (ExportableSettings s : ExportableSettings.values()) {
            if (s.key.equals(id)) {
                return s;
            }
        }

        return null;
    }

    /**
     * Only YES changes behaviour, through isHidden.
     */
    public enum Hidden {
        YES,
        NO
    }

    /**
     * Input kinds. typeStr returns each name unchanged except MULTICHOICE_LAYOUTS.
     */
    public enum Type {
        TEXT,
        URI,
        PASSWORD,
        NUMBER,
        SECONDS,
        MINUTES,
        TIMESTAMP,
        DATE,
        CHECKBOX,
        SELECTED_CALENDAR,
        MULTICHOICE_TIME_ENTRIES,
        MULTICHOICE_LAYOUTS,
        MULTICHOICE_INDICATE_NEXT_MEETING_TIME_ENTRIES,
        APK
    }

    public enum CalendarType {
        EWS,
        GOOGLE,
        VISNETO
    }

    /**
     * An ordering position separate from declaration order, which is the order that values() and
     * the key lookups follow.
     */
    private int sortOrder;
    /**
     * The shared-preference key, which is also the id that containsId and of match against.
     */
    private final String key;
    /**
     * String resource id that names the entry's section.
     */
    private final int group;
    private final int labelId;
    private final Type type;
    /**
     * Empty for every constant built through the two shorter constructors, so hasMatcher is false
     * for them.
     */
    private final String matcher;
    private Hidden hidden;


    public int sortOrder() { return sortOrder; }

    public int labelId() { return labelId; }

    public int groupId() { return group; }

    public String key() { return key; }

    public boolean isHidden() { return hidden == Hidden.YES; }

    /**
     * For example, SELECTED_LAYOUT yields "MULTICHOICE_TIME_ENTRIES", while its type() still
     * returns MULTICHOICE_LAYOUTS.
     */
    public String typeStr() {
        Type t = (type == Type.MULTICHOICE_LAYOUTS) ? Type.MULTICHOICE_TIME_ENTRIES : type;
        return t.name();
    }

    public Type type() {
        return type;
    }

    /**
     * Trims first, so a matcher made only of whitespace counts as none. The seven-argument
     * constructor must not be given a null matcher, since this call would then throw.
     */
    public boolean hasMatcher() { return !matcher.trim().isEmpty(); }

    public String matcher() { return matcher; }

    /**
     * The only constructor that takes a matcher. Note that its argument order puts hidden before
     * matcher.
     */
    ExportableSettings(int sortOrder, String key, int group, int labelId, Type type, Hidden hidden, String matcher) {
        this.sortOrder = sortOrder;
        this.key = key;
        this.group = group;
        this.labelId = labelId;
        this.type = type;
        this.matcher = matcher;
        this.hidden = hidden;
    }

    /**
     * Used by entries that pass a Hidden flag. The matcher defaults to empty.
     */
    ExportableSettings(int sortOrder, String key, int group, int labelId, Type type, Hidden hidden) {
        this.sortOrder = sortOrder;
        this.key = key;
        this.group = group;
        this.labelId= labelId;
        this.type = type;
        this.matcher = "";
        this.hidden = hidden;
    }

    /**
     * Used by most entries: the entry is visible and has an empty matcher.
     */
    ExportableSettings(int sortOrder, String key, int group, int labelId, Type type) {
        this.sortOrder = sortOrder;
        this.key = key;
        this.group = group;
        this.labelId= labelId;
        this.type = type;
        this.matcher = "";
        this.hidden = Hidden.NO;
    }


}
