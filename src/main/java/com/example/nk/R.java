package com.example.nk;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int screen_in = 2130772012;

    public static int screen_out = 2130772013;
  }

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int glass_fill_bottom = 2131034206;

    public static int glass_fill_top = 2131034207;

    public static int glass_highlight = 2131034208;

    public static int glass_marker = 2131034209;

    public static int glass_panel = 2131034210;

    public static int glass_pill_bottom = 2131034211;

    public static int glass_pill_top = 2131034212;

    public static int glass_rim = 2131034213;

    public static int glass_rim_dark = 2131034214;

    public static int glass_rim_light = 2131034215;

    public static int glass_track_off = 2131034216;

    public static int glass_track_on = 2131034217;

    public static int ic_launcher_background = 2131034220;

    public static int md_error = 2131034820;

    public static int md_error_container = 2131034821;

    public static int md_on_error = 2131034822;

    public static int md_on_error_container = 2131034823;

    public static int md_on_primary = 2131034824;

    public static int md_on_primary_container = 2131034825;

    public static int md_on_secondary = 2131034826;

    public static int md_on_secondary_container = 2131034827;

    public static int md_on_surface = 2131034828;

    public static int md_on_surface_variant = 2131034829;

    public static int md_on_tertiary = 2131034830;

    public static int md_on_tertiary_container = 2131034831;

    public static int md_outline = 2131034832;

    public static int md_outline_variant = 2131034833;

    public static int md_primary = 2131034834;

    public static int md_primary_container = 2131034835;

    public static int md_secondary = 2131034836;

    public static int md_secondary_container = 2131034837;

    public static int md_success = 2131034838;

    public static int md_surface = 2131034839;

    public static int md_surface_container = 2131034840;

    public static int md_surface_container_high = 2131034841;

    public static int md_surface_container_highest = 2131034842;

    public static int md_surface_container_low = 2131034843;

    public static int md_surface_container_lowest = 2131034844;

    public static int md_surface_variant = 2131034845;

    public static int md_tertiary = 2131034846;

    public static int md_tertiary_container = 2131034847;

    public static int nav_outline = 2131034903;

    public static int nav_surface = 2131034904;

    public static int ny_accent = 2131034907;

    public static int ny_gradient_end = 2131034908;

    public static int ny_gradient_start = 2131034909;

    public static int ny_snow = 2131034910;

    public static int ny_text = 2131034911;

    public static int ny_text_soft = 2131034912;

    public static int ny_track = 2131034913;

    public static int ny_tree = 2131034914;

    public static int ny_tree_dark = 2131034915;

    public static int ny_trunk = 2131034916;

    public static int purple_200 = 2131034925;

    public static int purple_500 = 2131034926;

    public static int purple_700 = 2131034927;

    public static int teal_200 = 2131034940;

    public static int teal_700 = 2131034941;

    public static int white = 2131034946;
  }

  public static final class drawable {
    private drawable() {}

    public static int baseline_auto_stories_24 = 2131165305;

    public static int bg_badge_admin = 2131165306;

    public static int bg_badge_banned = 2131165307;

    public static int bg_badge_owner = 2131165308;

    public static int bg_bottom_nav = 2131165309;

    public static int bg_empty_lesson = 2131165310;

    public static int bg_glass_button = 2131165311;

    public static int bg_glass_circle = 2131165312;

    public static int bg_header_icon_ripple = 2131165313;

    public static int bg_input = 2131165314;

    public static int bg_nav_pill = 2131165315;

    public static int bg_new_year_card = 2131165316;

    public static int bg_notice = 2131165317;

    public static int bg_pair_badge = 2131165318;

    public static int bg_pair_badge_muted = 2131165319;

    public static int bg_update_active = 2131165320;

    public static int bg_update_dot = 2131165321;

    public static int bg_update_neutral = 2131165322;

    public static int bg_update_ripple = 2131165323;

    public static int ic_admin = 2131165337;

    public static int ic_block = 2131165339;

    public static int ic_nav_admin = 2131165356;

    public static int ic_nav_meals = 2131165357;

    public static int ic_nav_profile = 2131165358;

    public static int ic_nav_schedule = 2131165359;

    public static int ic_nav_teachers = 2131165360;

    public static int ic_pdf = 2131165361;

    public static int ic_person = 2131165362;

    public static int ic_restaurant = 2131165363;

    public static int ic_schedule = 2131165364;

    public static int ic_search = 2131165365;

    public static int ic_settings = 2131165367;

    public static int ic_snowflake = 2131165368;

    public static int ic_stat_notify = 2131165369;

    public static int ripple_nav_item = 2131165443;
  }

  public static final class id {
    private id() {}

    public static int adminBanBtn = 2131230789;

    public static int adminBroadcastBtn = 2131230790;

    public static int adminCardAvatarLetter = 2131230791;

    public static int adminCardBadgeAdmin = 2131230792;

    public static int adminCardBadgeBanned = 2131230793;

    public static int adminCardBadgeOwner = 2131230794;

    public static int adminCardNick = 2131230795;

    public static int adminClaimBtn = 2131230796;

    public static int adminCloseBtn = 2131230797;

    public static int adminDetailsContainer = 2131230798;

    public static int adminFilterAdmins = 2131230799;

    public static int adminFilterAll = 2131230800;

    public static int adminFilterBanned = 2131230801;

    public static int adminFilterGroup = 2131230802;

    public static int adminGrantBtn = 2131230803;

    public static int adminLogoutBtn = 2131230804;

    public static int adminMessageBtn = 2131230805;

    public static int adminMessageInput = 2131230806;

    public static int adminMessageLayout = 2131230807;

    public static int adminOwnerInfo = 2131230808;

    public static int adminOwnerNote = 2131230809;

    public static int adminRefreshBtn = 2131230810;

    public static int adminSearchInput = 2131230811;

    public static int adminShowIdBtn = 2131230812;

    public static int adminStatsError = 2131230813;

    public static int adminStatsGrid = 2131230814;

    public static int adminTransferBtn = 2131230815;

    public static int adminUserAvatarLetter = 2131230816;

    public static int adminUserBadgeAdmin = 2131230817;

    public static int adminUserBadgeBanned = 2131230818;

    public static int adminUserBadgeOwner = 2131230819;

    public static int adminUserId = 2131230820;

    public static int adminUserMeta = 2131230821;

    public static int adminUserNick = 2131230822;

    public static int adminUserSeen = 2131230823;

    public static int adminUsersBtn = 2131230824;

    public static int adminUsersInfo = 2131230825;

    public static int adminUsersList = 2131230826;

    public static int avatar = 2131230845;

    public static int bannedRetryBtn = 2131230846;

    public static int bannedText = 2131230847;

    public static int bottomNav = 2131230854;

    public static int broadcastText = 2131230857;

    public static int broadcastTitle = 2131230858;

    public static int changeGroupBtn = 2131230868;

    public static int dayTabs = 2131230895;

    public static int details = 2131230906;

    public static int dialogInput = 2131230907;

    public static int dialogInputLayout = 2131230908;

    public static int emptyPairNumber = 2131230932;

    public static int emptyTimeText = 2131230933;

    public static int exactAlarmBlock = 2131230939;

    public static int exactAlarmBtn = 2131230940;

    public static int flipper = 2131230956;

    public static int fullPdfBtn = 2131230960;

    public static int itemsContainer = 2131230991;

    public static int lessonsContainer = 2131231000;

    public static int mealBanner = 2131231033;

    public static int mealLine = 2131231034;

    public static int navContainer = 2131231069;

    public static int navIcon = 2131231070;

    public static int navIconWrap = 2131231071;

    public static int navLabel = 2131231072;

    public static int newYearCard = 2131231081;

    public static int newYearPercent = 2131231082;

    public static int newYearProgress = 2131231083;

    public static int nextPageBtn = 2131231084;

    public static int notice = 2131231088;

    public static int nyLabel1 = 2131231092;

    public static int nyLabel2 = 2131231093;

    public static int nyLabel3 = 2131231094;

    public static int nyTreeAccent = 2131231095;

    public static int nyValue1 = 2131231096;

    public static int nyValue2 = 2131231097;

    public static int nyValue3 = 2131231098;

    public static int pageLabel = 2131231118;

    public static int pairNumber = 2131231119;

    public static int pdfError = 2131231128;

    public static int pdfImage = 2131231129;

    public static int pdfLoading = 2131231130;

    public static int prevPageBtn = 2131231138;

    public static int profileGroup = 2131231139;

    public static int profileNick = 2131231140;

    public static int progress = 2131231141;

    public static int refresh = 2131231147;

    public static int root = 2131231154;

    public static int scheduleMain = 2131231162;

    public static int scheduleTeacher = 2131231163;

    public static int settingsBtn = 2131231183;

    public static int settingsCardAbout = 2131231184;

    public static int settingsCardNotifications = 2131231185;

    public static int settingsCardTheme = 2131231186;

    public static int statLabel = 2131231213;

    public static int statValue = 2131231214;

    public static int statusText = 2131231217;

    public static int subject = 2131231220;

    public static int subtitleText = 2131231223;

    public static int summaryCard = 2131231224;

    public static int summaryDate = 2131231225;

    public static int summaryProgress = 2131231226;

    public static int summarySub = 2131231227;

    public static int summaryTitle = 2131231228;

    public static int switchReminders = 2131231229;

    public static int switchUpdates = 2131231230;

    public static int teacherName = 2131231248;

    public static int teacherSearch = 2131231249;

    public static int teachersInfo = 2131231250;

    public static int teachersList = 2131231251;

    public static int themeDark = 2131231268;

    public static int themeGroup = 2131231269;

    public static int themeLight = 2131231270;

    public static int themeSystem = 2131231271;

    public static int timeText = 2131231273;

    public static int titleText = 2131231276;

    public static int topBar = 2131231280;

    public static int updateBtn = 2131231299;

    public static int updateDot = 2131231300;

    public static int updateLetter = 2131231301;

    public static int updateSnow = 2131231302;

    public static int updateTree = 2131231303;

    public static int versionText = 2131231305;

    public static int updateCheckBtn = 2131231306;

    public static int adminLoginBtn = 2131231307;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int dialog_admin_message = 2131427373;

    public static int dialog_admin_user = 2131427374;

    public static int dialog_broadcast = 2131427375;

    public static int dialog_input = 2131427376;

    public static int item_admin_stat = 2131427379;

    public static int item_admin_user = 2131427380;

    public static int item_bottom_nav = 2131427381;

    public static int item_lesson = 2131427382;

    public static int item_lesson_empty = 2131427383;

    public static int item_lesson_row = 2131427384;

    public static int item_teacher_row = 2131427385;

    public static int layout_schedule_view = 2131427386;

    public static int screen_admin = 2131427444;

    public static int screen_admin_users = 2131427445;

    public static int screen_banned = 2131427446;

    public static int screen_pdf = 2131427447;

    public static int screen_profile = 2131427448;

    public static int screen_settings = 2131427449;

    public static int screen_teachers = 2131427450;

    public static int view_update_button = 2131427455;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int admin_action_done = 2131689499;

    public static int admin_admin_badge = 2131689500;

    public static int admin_ban = 2131689501;

    public static int admin_banned = 2131689502;

    public static int admin_banned_badge = 2131689503;

    public static int admin_broadcast = 2131689504;

    public static int admin_broadcast_sent = 2131689505;

    public static int admin_broadcast_title = 2131689506;

    public static int admin_claim = 2131689507;

    public static int admin_claim_hint = 2131689508;

    public static int admin_claim_ok = 2131689509;

    public static int admin_close = 2131689510;

    public static int admin_days_ago = 2131689511;

    public static int admin_device_label = 2131689512;

    public static int admin_empty = 2131689513;

    public static int admin_empty_filter = 2131689514;

    public static int admin_enabled = 2131689515;

    public static int admin_filter_admins = 2131689516;

    public static int admin_filter_all = 2131689517;

    public static int admin_filter_banned = 2131689518;

    public static int admin_grant = 2131689519;

    public static int admin_group_label = 2131689520;

    public static int admin_group_none = 2131689521;

    public static int admin_hour_ago = 2131689522;

    public static int admin_id_dialog_text = 2131689523;

    public static int admin_id_dialog_title = 2131689524;

    public static int admin_id_label = 2131689525;

    public static int admin_last_seen_label = 2131689526;

    public static int admin_login_title = 2131689527;

    public static int admin_logout = 2131689528;

    public static int admin_logout_done = 2131689529;

    public static int admin_logout_title = 2131689530;

    public static int admin_message_btn = 2131689531;

    public static int admin_min_ago = 2131689532;

    public static int admin_msg_hint = 2131689533;

    public static int admin_msg_send = 2131689534;

    public static int admin_msg_title = 2131689535;

    public static int admin_no_nick = 2131689536;

    public static int admin_no_rights = 2131689537;

    public static int admin_no_users = 2131689538;

    public static int admin_nothing_found = 2131689539;

    public static int admin_now = 2131689540;

    public static int admin_only_owner = 2131689541;

    public static int admin_owner_badge = 2131689542;

    public static int admin_owner_notice = 2131689543;

    public static int admin_password_hint = 2131689544;

    public static int admin_platform_android = 2131689545;

    public static int admin_platform_bot = 2131689546;

    public static int admin_platform_label = 2131689547;

    public static int admin_platform_unknown = 2131689548;

    public static int admin_platform_web = 2131689549;

    public static int admin_refresh = 2131689550;

    public static int admin_refreshed = 2131689551;

    public static int admin_registered_label = 2131689552;

    public static int admin_revoke = 2131689553;

    public static int admin_search_hint = 2131689554;

    public static int admin_self_note = 2131689555;

    public static int admin_send = 2131689556;

    public static int admin_show_id = 2131689557;

    public static int admin_stats_title = 2131689558;

    public static int admin_stats_unavailable = 2131689559;

    public static int admin_target_hint = 2131689560;

    public static int admin_text_hint = 2131689561;

    public static int admin_title_hint = 2131689562;

    public static int admin_transfer = 2131689563;

    public static int admin_transfer_btn = 2131689564;

    public static int admin_transfer_confirm = 2131689565;

    public static int admin_transfer_confirm_title = 2131689566;

    public static int admin_unban = 2131689567;

    public static int admin_users = 2131689568;

    public static int admin_users_found = 2131689569;

    public static int admin_was = 2131689570;

    public static int admin_yesterday = 2131689571;

    public static int app_name = 2131689575;

    public static int back = 2131689577;

    public static int banned_403 = 2131689578;

    public static int banned_default = 2131689579;

    public static int banned_lifted = 2131689580;

    public static int banned_retry = 2131689581;

    public static int banned_title = 2131689582;

    public static int cancel = 2131689596;

    public static int change_group = 2131689597;

    public static int class_hour = 2131689601;

    public static int class_hour_short = 2131689602;

    public static int course_fmt = 2131689606;

    public static int error_generic = 2131689611;

    public static int group_fmt = 2131689616;

    public static int group_not_set = 2131689617;

    public static int group_saved = 2131689618;

    public static int meal_banner_pair = 2131689729;

    public static int meal_banner_pair_no_time = 2131689730;

    public static int meal_banner_time = 2131689731;

    public static int meal_inline = 2131689732;

    public static int meal_inline_short = 2131689733;

    public static int nav_admin = 2131689796;

    public static int nav_admin_short = 2131689797;

    public static int nav_meals_short = 2131689798;

    public static int nav_pdf = 2131689799;

    public static int nav_profile = 2131689800;

    public static int nav_schedule = 2131689801;

    public static int nav_settings = 2131689802;

    public static int nav_teachers_short = 2131689803;

    public static int nick_locked = 2131689805;

    public static int nick_not_set = 2131689806;

    public static int no_classes = 2131689807;

    public static int no_schedule_for_group = 2131689808;

    public static int ny_days = 2131689810;

    public static int ny_hours = 2131689811;

    public static int ny_minutes = 2131689812;

    public static int ny_progress_fmt = 2131689813;

    public static int ny_seconds = 2131689814;

    public static int offline_banner = 2131689815;

    public static int ok = 2131689816;

    public static int pair_fmt = 2131689817;

    public static int pdf_next = 2131689823;

    public static int pdf_offline = 2131689824;

    public static int pdf_prev = 2131689825;

    public static int pick_course_title = 2131689826;

    public static int pick_group_first = 2131689827;

    public static int pick_group_title = 2131689828;

    public static int schedule_for_day = 2131689831;

    public static int settings_about = 2131689837;

    public static int settings_exact = 2131689838;

    public static int settings_exact_hint = 2131689839;

    public static int settings_notifications = 2131689840;

    public static int settings_reminders = 2131689841;

    public static int settings_theme = 2131689842;

    public static int settings_updates = 2131689843;

    public static int settings_updates_hint = 2131689844;

    public static int settings_version = 2131689845;

    public static int teacher_not_found = 2131689855;

    public static int teacher_search_hint = 2131689856;

    public static int teachers_nothing_found = 2131689857;

    public static int theme_dark = 2131689859;

    public static int theme_light = 2131689860;

    public static int theme_system = 2131689861;

    public static int today_is = 2131689862;

    public static int update_available = 2131689865;

    public static int update_check = 2131689866;

    public static int update_check_failed = 2131689867;

    public static int update_latest = 2131689868;

    public static int update_opened = 2131689869;

    public static int ny_title = 2131689870;
  }

  public static final class style {
    private style() {}

    public static int Theme_Nk = 2131755640;

    public static int Theme_Nk_Base = 2131755641;

    public static int Theme_Nk_Plain = 2131755642;

    public static int Widget_Nk_Glass_Button = 2131756140;

    public static int Widget_Nk_Glass_Button_Outlined = 2131756141;

    public static int Widget_Nk_Glass_Button_Tonal = 2131756142;

    public static int Widget_Nk_Glass_ImageButton = 2131756143;

    public static int Widget_Nk_Glass_PlainButton = 2131756144;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;
  }
}
