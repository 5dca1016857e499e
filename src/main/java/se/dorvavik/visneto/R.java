package se.dorvavik.visneto;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static final int array_technology = 2130903040;
        public static final int autosize_text_sizes = 2130903041;
        public static final int indicate_next_meeting_time_entries = 2130903042;
        public static final int indicate_next_meeting_time_entry_values = 2130903043;
        public static final int layout_entries = 2130903044;
        public static final int layout_entry_values = 2130903045;
        public static final int time_entries = 2130903046;
        public static final int time_entry_values = 2130903047;
    }

    public static final class attr {
        private attr() {
        }

        public static final int minTextSize = 2130968764;
        public static final int precision = 2130968782;
        public static final int sizeToFit = 2130968806;
    }

    public static final class color {
        private color() {
        }

        public static final int background = 2131099677;
        public static final int black = 2131099682;
        public static final int booked = 2131099683;
        public static final int comment = 2131099692;
        public static final int free = 2131099701;
        public static final int milano_background = 2131099716;
        public static final int milano_booked = 2131099717;
        public static final int milano_edit_text_background = 2131099718;
        public static final int milano_edit_text_hint = 2131099719;
        public static final int milano_free = 2131099720;
        public static final int milano_pending = 2131099721;
        public static final int milano_text_dark = 2131099722;
        public static final int milano_text_light = 2131099723;
        public static final int pending = 2131099727;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int button_standard = 2131230807;
        public static final int button_transparent = 2131230808;
        public static final int ic_action_accept = 2131230809;
        public static final int ic_action_add_event = 2131230810;
        public static final int ic_action_minus = 2131230811;
        public static final int ic_action_plus = 2131230812;
        public static final int ic_action_remove = 2131230813;
        public static final int ic_action_settings = 2131230814;
        public static final int ic_launcher = 2131230815;
        public static final int ic_media_next = 2131230816;
        public static final int ic_media_previous = 2131230817;
        public static final int ic_menu_add = 2131230818;
        public static final int ic_menu_error_report = 2131230819;
        public static final int ic_menu_preferences = 2131230820;
        public static final int ic_menu_today = 2131230821;
        public static final int logo_dark = 2131230822;
        public static final int logo_light = 2131230823;
        public static final int milano_add_meeting = 2131230824;
        public static final int milano_add_meeting_date = 2131230825;
        public static final int milano_add_meeting_name = 2131230826;
        public static final int milano_add_meeting_title = 2131230827;
        public static final int milano_booking_view_land = 2131230828;
        public static final int milano_booking_view_port = 2131230829;
        public static final int milano_close_booking_view_land = 2131230830;
        public static final int milano_close_booking_view_port = 2131230831;
        public static final int milano_close_popup = 2131230832;
        public static final int milano_delete = 2131230833;
        public static final int milano_error_report = 2131230834;
        public static final int milano_length_minus = 2131230835;
        public static final int milano_length_plus = 2131230836;
        public static final int milano_next_day = 2131230837;
        public static final int milano_previous_day = 2131230838;
        public static final int milano_settings = 2131230839;
        public static final int milano_speed_button_add_meeting = 2131230840;
        public static final int option_triangle = 2131230853;
        public static final int shape_light_gray_fill = 2131230854;
    }

    public static final class id {
        private id() {
        }

        public static final int RelativeLayout1 = 2131296260;
        public static final int about = 2131296263;
        public static final int about_version = 2131296264;
        public static final int accept = 2131296265;
        public static final int activity_qr_code_scanner = 2131296319;
        public static final int add_button = 2131296321;
        public static final int admin_client_verification_info = 2131296322;
        public static final int admin_client_verification_url = 2131296323;
        public static final int admin_client_verifiy_code = 2131296324;
        public static final int admin_client_verifiy_enter_code = 2131296325;
        public static final int admin_email = 2131296326;
        public static final int admin_existing_account_button = 2131296327;
        public static final int admin_new_account_button = 2131296328;
        public static final int admin_register_success_text = 2131296329;
        public static final int admin_upload_default_settings_button = 2131296330;
        public static final int advanced_icon = 2131296331;
        public static final int appointment_save_button = 2131296335;
        public static final int background_layout = 2131296337;
        public static final int book_appointment = 2131296340;
        public static final int change_google_account_button = 2131296347;
        public static final int clock_layout = 2131296353;
        public static final int content = 2131296355;
        public static final int current_view = 2131296357;
        public static final int date = 2131296360;
        public static final int dialog_close_button = 2131296364;
        public static final int display_name = 2131296366;
        public static final int duration = 2131296367;
        public static final int error_report = 2131296371;
        public static final int error_report_icon = 2131296372;
        public static final int exportAction = 2131296375;
        public static final int free_text = 2131296381;
        public static final int from = 2131296382;
        public static final int google_account_enter_code = 2131296383;
        public static final int google_account_verification_info = 2131296384;
        public static final int google_calendar_names = 2131296385;
        public static final int google_verification_code = 2131296386;
        public static final int google_verification_url = 2131296387;
        public static final int graph_advanced_identification_app = 2131296388;
        public static final int graph_advanced_identification_app_id = 2131296389;
        public static final int graph_advanced_identification_app_id_title = 2131296390;
        public static final int graph_advanced_identification_app_scope = 2131296391;
        public static final int graph_advanced_identification_app_scope_title = 2131296392;
        public static final int graph_advanced_identification_app_secret = 2131296393;
        public static final int graph_advanced_identification_app_secret_title = 2131296394;
        public static final int graph_calendar_address = 2131296395;
        public static final int hw_id = 2131296399;
        public static final int impersonate_user = 2131296404;
        public static final int importAction = 2131296405;
        public static final int importExportLayout = 2131296406;
        public static final int importFromAction = 2131296407;
        public static final int indicator_left = 2131296408;
        public static final int indicator_right = 2131296409;
        public static final int info = 2131296410;
        public static final int interval = 2131296411;
        public static final int intervalBackground = 2131296412;
        public static final int list = 2131296417;
        public static final int listMenuCurrent = 2131296418;
        public static final int listMenuNext = 2131296419;
        public static final int listMenuPrevious = 2131296420;
        public static final int listViewBookImage = 2131296422;
        public static final int listViewBookedText = 2131296423;
        public static final int listViewEnd = 2131296424;
        public static final int listViewItem = 2131296425;
        public static final int listViewStart = 2131296426;
        public static final int location_filter = 2131296428;
        public static final int location_text = 2131296429;
        public static final int logo = 2131296430;
        public static final int menu_save = 2131296432;
        public static final int meta_layout = 2131296434;
        public static final int milano_add_meeting = 2131296436;
        public static final int milano_add_meeting_text_view = 2131296437;
        public static final int milano_advanced_booking = 2131296438;
        public static final int milano_appointment_items = 2131296439;
        public static final int milano_appointment_next = 2131296440;
        public static final int milano_appointment_organizer = 2131296441;
        public static final int milano_appointment_time_interval = 2131296442;
        public static final int milano_appointment_title = 2131296443;
        public static final int milano_booked_slot = 2131296444;
        public static final int milano_booked_time_interval_text = 2131296445;
        public static final int milano_booking_clock = 2131296446;
        public static final int milano_close_booking = 2131296447;
        public static final int milano_confirmation_button = 2131296448;
        public static final int milano_confirmation_clock = 2131296449;
        public static final int milano_confirmation_close_dialog = 2131296450;
        public static final int milano_confirmation_dialog = 2131296451;
        public static final int milano_confirmation_information_text = 2131296452;
        public static final int milano_date = 2131296453;
        public static final int milano_date_area = 2131296454;
        public static final int milano_date_area_with_date_selector = 2131296455;
        public static final int milano_day_of_week = 2131296456;
        public static final int milano_delete_button = 2131296457;
        public static final int milano_delete_meeting_close_dialog = 2131296458;
        public static final int milano_delete_meeting_dialog = 2131296459;
        public static final int milano_delete_meeting_view = 2131296460;
        public static final int milano_end_button = 2131296461;
        public static final int milano_error_report = 2131296462;
        public static final int milano_extend_button = 2131296463;
        public static final int milano_free_slot = 2131296464;
        public static final int milano_free_time_interval_text = 2131296465;
        public static final int milano_handle_appointment_textview = 2131296466;
        public static final int milano_main_clock = 2131296467;
        public static final int milano_next_date = 2131296468;
        public static final int milano_pager = 2131296469;
        public static final int milano_prev_date = 2131296470;
        public static final int milano_remove_meeting = 2131296471;
        public static final int milano_room_name = 2131296472;
        public static final int milano_settings = 2131296473;
        public static final int milano_settings_icon = 2131296474;
        public static final int milano_slider_main = 2131296475;
        public static final int minus = 2131296476;
        public static final int night_screen = 2131296479;
        public static final int organizer = 2131296487;
        public static final int parent = 2131296488;
        public static final int plus = 2131296490;
        public static final int powered_by = 2131296491;
        public static final int primary_appointment = 2131296492;
        public static final int progress = 2131296493;
        public static final int quick_booking = 2131296496;
        public static final int quick_booking_and_settings = 2131296497;
        public static final int radio_button = 2131296499;
        public static final int remoteRoomList = 2131296500;
        public static final int resource_email = 2131296501;
        public static final int resume_demo = 2131296502;
        public static final int room_item_text = 2131296506;
        public static final int room_name = 2131296507;
        public static final int secondary_appointment = 2131296522;
        public static final int send_admin_login_details_button = 2131296524;
        public static final int settings = 2131296525;
        public static final int settings_icon = 2131296526;
        public static final int simple_name = 2131296531;
        public static final int slot_list = 2131296532;
        public static final int slot_progress = 2131296533;
        public static final int textView5 = 2131296562;
        public static final int time = 2131296563;
        public static final int time_column = 2131296564;
        public static final int time_left = 2131296565;
        public static final int title = 2131296566;
        public static final int to = 2131296569;
        public static final int type = 2131296572;
        public static final int uri = 2131296576;
        public static final int user = 2131296578;
        public static final int webView = 2131296584;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main_classic = 2131492892;
        public static final int activity_main_hotel = 2131492893;
        public static final int activity_main_personal = 2131492894;
        public static final int activity_milano_layout = 2131492895;
        public static final int activity_qr_code_scanner = 2131492896;
        public static final int activity_test = 2131492897;
        public static final int button_save = 2131492898;
        public static final int calendar_item = 2131492899;
        public static final int calendar_list_view = 2131492900;
        public static final int fragment_admin_client_register = 2131492902;
        public static final int fragment_admin_connect = 2131492903;
        public static final int fragment_admin_new_account = 2131492904;
        public static final int fragment_admin_register_success = 2131492905;
        public static final int fragment_admin_upload_default_settings = 2131492906;
        public static final int fragment_android_settings = 2131492907;
        public static final int fragment_appointment = 2131492908;
        public static final int fragment_book_appointment = 2131492909;
        public static final int fragment_choose_calendar = 2131492910;
        public static final int fragment_ews_settings = 2131492911;
        public static final int fragment_free_slot = 2131492912;
        public static final int fragment_google_account = 2131492913;
        public static final int fragment_google_settings = 2131492914;
        public static final int fragment_graph_settings = 2131492915;
        public static final int fragment_milano_book_appointment = 2131492916;
        public static final int fragment_milano_booking = 2131492917;
        public static final int fragment_milano_booking_booked_slot = 2131492918;
        public static final int fragment_milano_booking_free_slot = 2131492919;
        public static final int fragment_milano_confirmation = 2131492920;
        public static final int fragment_milano_delete_meeting = 2131492921;
        public static final int fragment_milano_delete_meeting_without_end = 2131492922;
        public static final int fragment_milano_main = 2131492923;
        public static final int fragment_slot_booking = 2131492924;
        public static final int fragment_standalone_settings = 2131492925;
        public static final int import_export_settings = 2131492926;
        public static final int import_room_item = 2131492927;
        public static final int layout_about = 2131492928;
        public static final int layout_calendar_list_item = 2131492929;
        public static final int layout_demo = 2131492930;
        public static final int layout_night_screen = 2131492931;
        public static final int ms_graph_login_webview = 2131492932;
    }

    public static final class menu {
        private menu() {
        }

        public static final int menu_save = 2131558400;
    }

    public static final class raw {
        private raw() {
        }

        public static final int statistics_template = 2131623936;
    }

    public static final class string {
        private string() {
        }

        public static final int about_visneto = 2131689499;
        public static final int accept_time_after_appointment_started = 2131689500;
        public static final int accept_time_before_appointment_started = 2131689501;
        public static final int activate_license = 2131689502;
        public static final int add_meeting = 2131689503;
        public static final int additional_trusted_ca = 2131689504;
        public static final int admin_client_verification_info = 2131689505;
        public static final int admin_client_verifiy_enter_code = 2131689506;
        public static final int admin_connect_failed = 2131689507;
        public static final int admin_create_user = 2131689508;
        public static final int admin_default_settings_upload_failed = 2131689509;
        public static final int admin_default_settings_uploaded = 2131689510;
        public static final int admin_existing_account_button_text = 2131689511;
        public static final int admin_export_default_settings = 2131689512;
        public static final int admin_export_default_settings_interval = 2131689513;
        public static final int admin_new_account_button_text = 2131689514;
        public static final int admin_new_account_email_title = 2131689515;
        public static final int admin_new_account_register_success = 2131689516;
        public static final int admin_new_account_send_button_text = 2131689517;
        public static final int admin_new_account_user_Already_exist = 2131689518;
        public static final int admin_register_success_text = 2131689519;
        public static final int admin_server_connect = 2131689520;
        public static final int admin_server_connect_failed = 2131689521;
        public static final int admin_server_connect_succeeded = 2131689522;
        public static final int admin_server_error = 2131689523;
        public static final int admin_server_settings_title = 2131689524;
        public static final int admin_server_upload_default_config = 2131689525;
        public static final int admin_server_url = 2131689526;
        public static final int admin_server_user_create = 2131689527;
        public static final int admin_sync_settings = 2131689528;
        public static final int admin_upload_default_settings_button_text = 2131689529;
        public static final int administration = 2131689530;
        public static final int allow_booking_without_title = 2131689531;
        public static final int android_general_settings = 2131689532;
        public static final int android_location_filtering = 2131689533;
        public static final int android_location_information_hint = 2131689534;
        public static final int android_location_information_title = 2131689535;
        public static final int android_location_must_be_set = 2131689536;
        public static final int android_settings = 2131689537;
        public static final int app_name = 2131689539;
        public static final int appointment_book = 2131689540;
        public static final int appointment_date = 2131689541;
        public static final int appointment_duration = 2131689542;
        public static final int appointment_from = 2131689543;
        public static final int appointment_organizer = 2131689544;
        public static final int appointment_subject = 2131689545;
        public static final int appointment_title = 2131689546;
        public static final int appointment_to = 2131689547;
        public static final int at_time = 2131689548;
        public static final int available = 2131689549;
        public static final int available_between_format = 2131689550;
        public static final int available_from_format = 2131689551;
        public static final int available_until_format = 2131689552;
        public static final int bg_booked_uri = 2131689553;
        public static final int bg_free_uri = 2131689554;
        public static final int bg_pending_uri = 2131689555;
        public static final int bg_uri = 2131689556;
        public static final int book = 2131689557;
        public static final int booked = 2131689558;
        public static final int booking_features = 2131689559;
        public static final int calendar_create_local = 2131689560;
        public static final int calendar_local = 2131689561;
        public static final int calendar_selected = 2131689562;
        public static final int calendar_settings = 2131689563;
        public static final int calendar_sync_interval_info = 2131689564;
        public static final int calendar_sync_interval_title = 2131689565;
        public static final int calendar_sync_not_saved_toast = 2131689566;
        public static final int calendar_sync_saved_toast = 2131689567;
        public static final int cancel = 2131689568;
        public static final int canceled = 2131689569;
        public static final int click_here_to_select_product = 2131689570;
        public static final int confirm = 2131689571;
        public static final int confirm_export_settings = 2131689572;
        public static final int confirm_import_settings = 2131689573;
        public static final int confirm_import_settings_from = 2131689574;
        public static final int copyright = 2131689575;
        public static final int date_format = 2131689576;
        public static final int datetime_settings = 2131689577;
        public static final int day = 2131689578;
        public static final int days = 2131689579;
        public static final int deactivate_license = 2131689580;
        public static final int delete_meeting_button_text = 2131689581;
        public static final int demo_license = 2131689582;
        public static final int demo_resuming_in = 2131689583;
        public static final int display_name = 2131689584;
        public static final int display_settings = 2131689585;
        public static final int enable_advanced_booking = 2131689586;
        public static final int enable_approval_of_appointment = 2131689587;
        public static final int enable_approval_of_appointment_info = 2131689588;
        public static final int enable_booking = 2131689589;
        public static final int enable_night_screen = 2131689590;
        public static final int enable_remove = 2131689591;
        public static final int enable_remove_appointment = 2131689592;
        public static final int enable_send_error_report = 2131689593;
        public static final int end_meeting_button_text = 2131689594;
        public static final int ended = 2131689595;
        public static final int enter_license_key = 2131689596;
        public static final int error_not_canceled = 2131689597;
        public static final int error_not_ended = 2131689598;
        public static final int error_not_extended = 2131689599;
        public static final int error_report_body_template = 2131689600;
        public static final int error_report_cable = 2131689601;
        public static final int error_report_consumables = 2131689602;
        public static final int error_report_dialog_title = 2131689603;
        public static final int error_report_email_address = 2131689604;
        public static final int error_report_furniture = 2131689605;
        public static final int error_report_lamp = 2131689606;
        public static final int error_report_light = 2131689607;
        public static final int error_report_monitor = 2131689608;
        public static final int error_report_projector = 2131689609;
        public static final int error_report_speaker = 2131689610;
        public static final int error_report_subject_template = 2131689611;
        public static final int error_report_telephone = 2131689612;
        public static final int error_report_unknown = 2131689613;
        public static final int error_report_video_conference = 2131689614;
        public static final int error_report_whiteboard = 2131689615;
        public static final int ews_calendar_settings = 2131689616;
        public static final int ews_impersonate_resource = 2131689617;
        public static final int ews_password = 2131689618;
        public static final int ews_resource_email = 2131689619;
        public static final int ews_uri_template = 2131689620;
        public static final int ews_user_name = 2131689621;
        public static final int ews_web_service_address = 2131689622;
        public static final int exchange_calendar = 2131689623;
        public static final int exchange_calendar_info = 2131689624;
        public static final int export_settings = 2131689625;
        public static final int export_settings_failed = 2131689626;
        public static final int export_settings_succeeded = 2131689627;
        public static final int extend_meeting_button_text = 2131689628;
        public static final int extended = 2131689629;
        public static final int failed_to_activate_license = 2131689630;
        public static final int failed_to_deactivate_license = 2131689631;
        public static final int google_account_allow_calendar_access = 2131689632;
        public static final int google_account_enter_code = 2131689633;
        public static final int google_account_verification_info = 2131689634;
        public static final int google_authentication = 2131689635;
        public static final int google_authentication_failed = 2131689636;
        public static final int google_calendar = 2131689637;
        public static final int google_calendar_does_not_exist = 2131689638;
        public static final int google_calendar_id = 2131689639;
        public static final int google_calendar_info = 2131689640;
        public static final int google_calendar_name = 2131689641;
        public static final int google_calendar_settings = 2131689642;
        public static final int google_change_account_button_text = 2131689643;
        public static final int google_choose_calendar = 2131689644;
        public static final int graph_advanced_identification_app = 2131689645;
        public static final int graph_advanced_identification_app_id = 2131689646;
        public static final int graph_advanced_identification_app_scope = 2131689647;
        public static final int graph_advanced_identification_app_secret = 2131689648;
        public static final int graph_authentication = 2131689649;
        public static final int graph_calendar = 2131689650;
        public static final int graph_calendar_address = 2131689651;
        public static final int graph_calendar_id = 2131689652;
        public static final int graph_calendar_info = 2131689653;
        public static final int graph_calendar_name = 2131689654;
        public static final int graph_calendar_settings = 2131689655;
        public static final int handle_appointment = 2131689656;
        public static final int hour = 2131689657;
        public static final int hours = 2131689658;
        public static final int import_export_settings = 2131689659;
        public static final int import_settings = 2131689660;
        public static final int import_settings_failed = 2131689661;
        public static final int import_settings_from = 2131689662;
        public static final int import_settings_from_qr_code = 2131689663;
        public static final int import_settings_succeeded = 2131689664;
        public static final int indicate_next_meeting = 2131689665;
        public static final int interval_format = 2131689666;
        public static final int keyboard_settings = 2131689667;
        public static final int language_settings = 2131689668;
        public static final int layout_settings = 2131689669;
        public static final int led_bar_activated = 2131689670;
        public static final int led_power = 2131689671;
        public static final int license_is_activated = 2131689672;
        public static final int license_key = 2131689673;
        public static final int logo_uri = 2131689674;
        public static final int meeting_will_be_cancelled_in = 2131689675;
        public static final int milano_add_meeting = 2131689676;
        public static final int milano_appointment_from = 2131689677;
        public static final int milano_appointment_length = 2131689678;
        public static final int milano_appointment_to = 2131689679;
        public static final int milano_confirm_delete_meeting = 2131689680;
        public static final int milano_confirmation_button_text = 2131689681;
        public static final int milano_save_button_text = 2131689682;
        public static final int minute = 2131689683;
        public static final int minutes = 2131689684;
        public static final int motion_sensor_activated = 2131689685;
        public static final int night_screen_end = 2131689686;
        public static final int night_screen_info = 2131689687;
        public static final int night_screen_start = 2131689688;
        public static final int nightly_restarts = 2131689689;
        public static final int no = 2131689690;
        public static final int no_action = 2131689691;
        public static final int no_free_slot_today = 2131689692;
        public static final int no_license_is_activated = 2131689693;
        public static final int ok = 2131689694;
        public static final int pending = 2131689695;
        public static final int personal_available = 2131689696;
        public static final int personal_available_between_format = 2131689697;
        public static final int personal_available_from_format = 2131689698;
        public static final int personal_available_until_format = 2131689699;
        public static final int personal_booked = 2131689700;
        public static final int powered_by = 2131689701;
        public static final int privacy_policy = 2131689702;
        public static final int privacy_policy_url = 2131689703;
        public static final int reboot_device = 2131689704;
        public static final int reject = 2131689705;
        public static final int remove_confirm = 2131689706;
        public static final int remove_confirm_text = 2131689707;
        public static final int save = 2131689708;
        public static final int second = 2131689710;
        public static final int seconds = 2131689711;
        public static final int security_settings = 2131689712;
        public static final int selected_layout_title = 2131689713;
        public static final int settings = 2131689714;
        public static final int settings_password = 2131689715;
        public static final int show_appointment_organizer = 2131689716;
        public static final int show_appointment_title = 2131689717;
        public static final int show_crash_log_at_startup = 2131689718;
        public static final int show_date = 2131689719;
        public static final int show_powered_by = 2131689720;
        public static final int show_room_name = 2131689721;
        public static final int show_settings_icon = 2131689722;
        public static final int show_time = 2131689723;
        public static final int something_is_broken = 2131689724;
        public static final int standalone_calendar = 2131689725;
        public static final int standalone_calendar_id = 2131689726;
        public static final int standalone_calendar_info = 2131689727;
        public static final int standalone_calendar_name = 2131689728;
        public static final int standalone_calendar_settings = 2131689729;
        public static final int succeeded_to_activate_license = 2131689731;
        public static final int succeeded_to_deactivate_license = 2131689732;
        public static final int time_format = 2131689733;
        public static final int time_left_format = 2131689734;
        public static final int title_activity_qr_code_scanner = 2131689735;
        public static final int title_must_not_be_empty = 2131689736;
        public static final int tomorrow = 2131689737;
        public static final int until = 2131689738;
        public static final int upcoming_meeting = 2131689739;
        public static final int update = 2131689740;
        public static final int update_automatically = 2131689741;
        public static final int update_available = 2131689742;
        public static final int use_classic_layout = 2131689743;
        public static final int use_dark_theme = 2131689744;
        public static final int version = 2131689745;
        public static final int web_address = 2131689746;
        public static final int wifi_settings = 2131689747;
        public static final int yes = 2131689748;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 2131755013;
        public static final int BoldAppearance = 2131755170;
        public static final int BoldBase = 2131755171;
        public static final int CommentAppearance = 2131755172;
        public static final int CommentBase = 2131755173;
        public static final int LightAppearance = 2131755174;
        public static final int LightBase = 2131755175;
        public static final int ThemeDark = 2131755286;
        public static final int ThemeLight = 2131755287;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = {2130968764, 2130968782, 2130968806};
    }

    public static final class xml {
        private xml() {
        }

        public static final int device_admin = 2131886080;
        public static final int preferences = 2131886081;
    }
}
