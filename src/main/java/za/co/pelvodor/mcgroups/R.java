package za.co.pelvodor.mcgroups;

public final class R {
    private R() {}

    public static final class array {
        public static int pref_sync_frequency_titles = 2130903040;
        public static int pref_sync_frequency_values = 2130903041;

        private array() {}
    }

    public static final class color {
        public static int QRCodeFrame = 2131099648;
        public static int buttonBackgroundAccent = 2131099688;
        public static int colorAccent = 2131099697;
        public static int colorPrimary = 2131099698;
        public static int colorPrimaryDark = 2131099699;
        public static int gblue = 2131099757;
        public static int ic_launcher_background = 2131099760;
        public static int menuFontColor = 2131100360;
        public static int slideOut_end = 2131100450;
        public static int slideOut_start = 2131100451;
        public static int splashscreen = 2131100452;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int fab_margin = 2131165330;
        public static int nav_header_height = 2131165987;
        public static int nav_header_vertical_spacing = 2131165988;
        public static int tb_pb = 2131166011;

        private dimen() {}
    }

    public static final class drawable {
        public static int button_background = 2131230849;
        public static int cancel_button_background = 2131230850;
        public static int circular_button_background = 2131230851;
        public static int circular_dialog_button_background = 2131230852;
        public static int edittext_background = 2131230879;
        public static int header_curved_background = 2131230882;
        public static int ic_alert = 2131230883;
        public static int ic_baseline_attach_money_24 = 2131230887;
        public static int ic_baseline_help_24 = 2131230888;
        public static int ic_baseline_help_center_24 = 2131230889;
        public static int ic_email_black_ = 2131230905;
        public static int ic_exit_dialog = 2131230906;
        public static int ic_flash_off = 2131230907;
        public static int ic_flash_on = 2131230908;
        public static int ic_flash_small = 2131230909;
        public static int ic_flash_small_on = 2131230910;
        public static int ic_focus = 2131230911;
        public static int ic_focus_small = 2131230912;
        public static int ic_grade_black_24dp = 2131230913;
        public static int ic_home_black_24dp = 2131230946;
        public static int ic_menu_card = 2131230957;
        public static int ic_menu_exit = 2131230958;
        public static int ic_menu_help = 2131230959;
        public static int ic_menu_home = 2131230960;
        public static int ic_menu_pin = 2131230961;
        public static int ic_menu_scan = 2131230962;
        public static int ic_menu_statement = 2131230963;
        public static int ic_menu_tickets = 2131230964;
        public static int ic_mx_notify = 2131231100;
        public static int ic_place_black_24dp = 2131231101;
        public static int ic_widgets_black_24dp = 2131231112;
        public static int otp_box_background = 2131231217;
        public static int oval_button_background = 2131231218;
        public static int rounded_button_background = 2131231219;
        public static int rounded_dialog_background = 2131231220;
        public static int side_nav_bar = 2131231221;

        private drawable() {}
    }

    public static final class id {
        public static int action_camera = 2131296316;
        public static int action_fab_preference = 2131296320;
        public static int action_notifications = 2131296327;
        public static int action_scan = 2131296328;
        public static int app_bar_layout = 2131296344;
        public static int awv_progressBar = 2131296352;
        public static int buttonCancel = 2131296368;
        public static int buttonNext = 2131296369;
        public static int content_container = 2131296400;
        public static int delete = 2131296417;
        public static int drawer_layout = 2131296441;
        public static int editTextMobile = 2131296448;
        public static int exit = 2131296459;
        public static int fab = 2131296463;
        public static int flash_button = 2131296475;
        public static int focus_button = 2131296478;
        public static int imageView = 2131296506;
        public static int layoutOTP = 2131296519;
        public static int menu_bottom = 2131296557;
        public static int menu_top = 2131296558;
        public static int nav_exit = 2131296654;
        public static int nav_giftcards = 2131296655;
        public static int nav_help = 2131296656;
        public static int nav_inbox = 2131296657;
        public static int nav_locate = 2131296658;
        public static int nav_more = 2131296659;
        public static int nav_otp = 2131296660;
        public static int nav_profile = 2131296661;
        public static int nav_promo = 2131296662;
        public static int nav_rewards = 2131296663;
        public static int nav_scan = 2131296664;
        public static int nav_statement = 2131296665;
        public static int nav_tickets = 2131296666;
        public static int nav_view = 2131296667;
        public static int otpDigit1 = 2131296703;
        public static int otpDigit2 = 2131296704;
        public static int otpDigit3 = 2131296705;
        public static int otpDigit4 = 2131296706;
        public static int otpDigit5 = 2131296707;
        public static int privacy = 2131296726;
        public static int progressBar = 2131296727;
        public static int scanner_view = 2131296745;
        public static int scrollView = 2131296750;
        public static int textView = 2131296828;
        public static int toolbar = 2131296843;
        public static int toolbar_progress_bar = 2131296844;
        public static int webview1 = 2131296878;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_qr_scanner_budiyev = 2131492893;
        public static int activity_signup = 2131492894;
        public static int app_bar_main = 2131492895;
        public static int content_main = 2131492896;
        public static int nav_header_main = 2131492981;

        private layout() {}
    }

    public static final class menu {
        public static int activity_main_drawer = 2131623936;
        public static int main = 2131623937;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class string {
        public static int account = 2131886107;
        public static int action_camera = 2131886108;
        public static int action_fab_preference = 2131886109;
        public static int action_notifications = 2131886110;
        public static int action_settings = 2131886111;
        public static int app_name = 2131886113;
        public static int app_shoutout = 2131886114;
        public static int app_user_agent = 2131886115;
        public static int debug_tag = 2131886153;
        public static int default_notification_channel_description = 2131886154;
        public static int default_notification_channel_id = 2131886155;
        public static int default_notification_channel_name = 2131886156;
        public static int delete = 2131886158;
        public static int exit = 2131886161;
        public static int exit_dialog_leave = 2131886162;
        public static int exit_dialog_message = 2131886163;
        public static int exit_dialog_stay = 2131886164;
        public static int exit_dialog_title = 2131886165;
        public static int fab_preference_dialog_title = 2131886167;
        public static int fab_preference_otp = 2131886168;
        public static int fab_preference_scan = 2131886169;
        public static int gcm_defaultSenderId = 2131886173;
        public static int google_api_key = 2131886174;
        public static int google_app_id = 2131886175;
        public static int google_crash_reporting_api_key = 2131886176;
        public static int google_storage_bucket = 2131886177;
        public static int group_hostname = 2131886178;
        public static int group_notification_title = 2131886179;
        public static int group_url = 2131886180;
        public static int menu_giftcards = 2131886232;
        public static int menu_help = 2131886233;
        public static int menu_home = 2131886234;
        public static int menu_inbox = 2131886235;
        public static int menu_more = 2131886236;
        public static int menu_otp = 2131886237;
        public static int menu_profile = 2131886238;
        public static int menu_rewards = 2131886239;
        public static int menu_statement = 2131886240;
        public static int menu_store_locator = 2131886241;
        public static int menu_vouchers = 2131886242;
        public static int navigation_drawer_close = 2131886343;
        public static int navigation_drawer_open = 2131886344;
        public static int passwordSummary = 2131886345;
        public static int pref_card_number = 2131886351;
        public static int pref_password = 2131886352;
        public static int pref_ringtone_silent = 2131886353;
        public static int pref_title_new_message_notifications = 2131886354;
        public static int pref_title_ringtone = 2131886355;
        public static int pref_title_sync_frequency = 2131886356;
        public static int pref_title_system_sync_settings = 2131886357;
        public static int pref_title_vibrate = 2131886358;
        public static int privacy = 2131886359;
        public static int project_id = 2131886360;
        public static int scan = 2131886361;
        public static int title_activity_main = 2131886369;
        public static int title_activity_settings = 2131886370;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_AppBarOverlay = 2131951628;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_PopupOverlay = 2131951630;
        public static int CircularDialogButton = 2131951917;
        public static int ExitDialog = 2131951918;
        public static int ExitDialogMessage = 2131951919;
        public static int ExitDialogNegativeButton = 2131951920;
        public static int ExitDialogPositiveButton = 2131951921;
        public static int ExitDialogTitle = 2131951922;
        public static int QRResultDialog = 2131951957;
        public static int QRScannerTheme = 2131951958;
        public static int RoundedDialogCorners = 2131951959;
        public static int Theme_App_Starting = 2131952173;
        public static int myDialog = 2131952788;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132082688;
        public static int pref_data_sync = 2132082689;
        public static int pref_general = 2132082690;
        public static int pref_headers = 2132082691;
        public static int pref_notification = 2132082692;

        private xml() {}
    }
}
