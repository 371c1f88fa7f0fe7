package com.sec.android.emergencymode.service;

public final class R {

    public static final class array {
        public static final int alarm_allowed_pkg = 2131034113;
        public static final int batterymeter_bolt_points = 2131034118;
        public static final int default_allowed_pkg = 2131034112;
        public static final int force_enable_forBCM_pkg = 2131034117;
        public static final int force_enable_forEM_pkg = 2131034115;
        public static final int force_enable_forUPSM_pkg = 2131034116;
        public static final int packageGroup = 2131034114;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int actionbar_itemtext_disable_dark = 2131099656;
        public static final int actionbar_itemtext_disable_light = 2131099663;
        public static final int actionbar_itemtext_normal_dark = 2131099655;
        public static final int actionbar_itemtext_normal_light = 2131099662;
        public static final int actionbar_itemtext_shadow_light = 2131099664;
        public static final int batterymeter_bolt_color = 2131099650;
        public static final int batterymeter_bolt_color_light = 2131099651;
        public static final int batterymeter_frame_color = 2131099648;
        public static final int batterymeter_frame_color_light = 2131099649;
        public static final int choicedialog_em_infotext_light = 2131099661;
        public static final int choicedialog_em_maintext_light = 2131099660;
        public static final int choicedialog_endtext_light = 2131099678;
        public static final int choicedialog_location_warning_text_color = 2131099682;
        public static final int choicedialog_maintext_dark = 2131099652;
        public static final int choicedialog_maintext_dark_tablet = 2131099674;
        public static final int choicedialog_maintext_light = 2131099657;
        public static final int choicedialog_maintext_light_tablet = 2131099679;
        public static final int choicedialog_subtext_dark = 2131099653;
        public static final int choicedialog_subtext_dark_tablet = 2131099675;
        public static final int choicedialog_subtext_light = 2131099658;
        public static final int choicedialog_subtext_light_tablet = 2131099680;
        public static final int choicedialog_upsmtext_light = 2131099677;
        public static final int choicedialog_verticalbar_dark = 2131099654;
        public static final int choicedialog_verticalbar_dark_tablet = 2131099676;
        public static final int choicedialog_verticalbar_light = 2131099659;
        public static final int choicedialog_verticalbar_light_tablet = 2131099681;
        public static final int disclaimer_body_background_light = 2131099665;
        public static final int disclaimer_body_text_TFT_tablet = 2131099684;
        public static final int disclaimer_body_text_light = 2131099668;
        public static final int disclaimer_body_text_tablet = 2131099670;
        public static final int disclaimer_button_disabled_text_tablet = 2131099673;
        public static final int disclaimer_button_text_tablet = 2131099672;
        public static final int disclaimer_checkbox_text_TFT_tablet = 2131099685;
        public static final int disclaimer_checkbox_text_tablet = 2131099671;
        public static final int disclaimer_seperator_background_light = 2131099666;
        public static final int disclaimer_title_text_TFT_tablet = 2131099683;
        public static final int disclaimer_title_text_light = 2131099667;
        public static final int disclaimer_title_text_tablet = 2131099669;
    }

    public static final class dimen {
        public static final int Bottom_bar_text_size = 2131230730;
        public static final int divider_height = 2131230728;
        public static final int gadget_button_height = 2131230721;
        public static final int gadget_button_width_land = 2131230725;
        public static final int gadget_height_land = 2131230724;
        public static final int gadget_image_height = 2131230722;
        public static final int gadget_image_width_land = 2131230726;
        public static final int gadget_text_height = 2131230723;
        public static final int gadget_text_width_land = 2131230727;
        public static final int gadget_width = 2131230720;
        public static final int upsm_choice_dialog_padding = 2131230729;
    }

    public static final class drawable {
        public static final int action_button_dark = 2130837504;
        public static final int action_button_light = 2130837505;
        public static final int basic_ripple_selector = 2130837506;
        public static final int safety_ic_standby_time00 = 2130837507;
        public static final int safety_ic_standby_time00_light = 2130837508;
        public static final int safety_ic_standby_time01 = 2130837509;
        public static final int safety_ic_standby_time01_light = 2130837510;
        public static final int safety_ic_standby_time02 = 2130837511;
        public static final int safety_ic_standby_time02_light = 2130837512;
        public static final int safety_ic_standby_time03 = 2130837513;
        public static final int safety_ic_standby_time03_light = 2130837514;
        public static final int safety_ic_standby_time04 = 2130837515;
        public static final int safety_ic_standby_time04_light = 2130837516;
        public static final int safety_ic_standby_time05 = 2130837517;
        public static final int safety_ic_standby_time05_light = 2130837518;
        public static final int safety_ic_standby_time06 = 2130837519;
        public static final int safety_ic_standby_time06_light = 2130837520;
        public static final int safety_ic_standby_time07 = 2130837521;
        public static final int safety_ic_standby_time07_light = 2130837522;
        public static final int safety_ic_standby_time08 = 2130837523;
        public static final int safety_ic_standby_time08_light = 2130837524;
        public static final int safety_ic_standby_time09 = 2130837525;
        public static final int safety_ic_standby_time09_light = 2130837526;
        public static final int safety_ic_standby_time10 = 2130837527;
        public static final int safety_ic_standby_time10_light = 2130837528;
        public static final int safety_ic_standby_time11 = 2130837529;
        public static final int safety_ic_standby_time11_light = 2130837530;
        public static final int safety_ic_standby_time12 = 2130837531;
        public static final int safety_ic_standby_time12_light = 2130837532;
        public static final int safety_ic_standby_time13 = 2130837533;
        public static final int safety_ic_standby_time13_light = 2130837534;
        public static final int safety_ic_standby_time14 = 2130837535;
        public static final int safety_ic_standby_time14_light = 2130837536;
        public static final int safety_ic_standby_time15 = 2130837537;
        public static final int safety_ic_standby_time15_light = 2130837538;
        public static final int safety_ic_standby_time16 = 2130837539;
        public static final int safety_ic_standby_time16_light = 2130837540;
        public static final int safety_ic_standby_time17 = 2130837541;
        public static final int safety_ic_standby_time17_light = 2130837542;
        public static final int safety_ic_standby_time18 = 2130837543;
        public static final int safety_ic_standby_time18_light = 2130837544;
        public static final int safety_ic_standby_time19 = 2130837545;
        public static final int safety_ic_standby_time19_light = 2130837546;
        public static final int safety_ic_standby_time20 = 2130837547;
        public static final int safety_ic_standby_time20_light = 2130837548;
        public static final int safety_ic_standby_time21 = 2130837549;
        public static final int safety_ic_standby_time21_light = 2130837550;
        public static final int safety_ic_standby_time22 = 2130837551;
        public static final int safety_ic_standby_time22_light = 2130837552;
        public static final int safety_ic_standby_time23 = 2130837553;
        public static final int safety_ic_standby_time23_light = 2130837554;
        public static final int safety_ic_standby_time24 = 2130837555;
        public static final int safety_ic_standby_time24_light = 2130837556;
        public static final int safety_ic_standby_time25 = 2130837557;
        public static final int safety_ic_standby_time25_light = 2130837558;
        public static final int safety_ic_standby_time26 = 2130837559;
        public static final int safety_ic_standby_time26_light = 2130837560;
        public static final int safety_ic_standby_time27 = 2130837561;
        public static final int safety_ic_standby_time27_light = 2130837562;
        public static final int safety_ic_standby_time28 = 2130837563;
        public static final int safety_ic_standby_time28_light = 2130837564;
        public static final int safety_ic_standby_time29 = 2130837565;
        public static final int safety_ic_standby_time29_light = 2130837566;
        public static final int safety_ic_standby_time30 = 2130837567;
        public static final int safety_ic_standby_time30_light = 2130837568;
        public static final int safety_ic_standby_time31 = 2130837569;
        public static final int safety_ic_standby_time31_light = 2130837570;
        public static final int safety_ic_standby_time32 = 2130837571;
        public static final int safety_ic_standby_time32_light = 2130837572;
        public static final int safety_ic_standby_time33 = 2130837573;
        public static final int safety_ic_standby_time33_light = 2130837574;
        public static final int safety_ic_standby_time34 = 2130837575;
        public static final int safety_ic_standby_time34_light = 2130837576;
        public static final int safety_ic_standby_time35 = 2130837577;
        public static final int safety_ic_standby_time35_light = 2130837578;
        public static final int safety_ic_standby_time36 = 2130837579;
        public static final int safety_ic_standby_time36_light = 2130837580;
        public static final int safety_popup_ic_sandglass = 2130837581;
        public static final int safety_popup_ic_sandglass_light = 2130837582;
        public static final int safety_popup_list_dot = 2130837583;
        public static final int safety_popup_list_dot_light = 2130837584;
        public static final int stit_ultra = 2130837585;
        public static final int tw_ab_bottom_transparent_dark = 2130837586;
        public static final int tw_ab_bottom_transparent_light = 2130837587;
        public static final int tw_ab_bottom_transparent_mtrl = 2130837588;
        public static final int tw_action_item_background_focused_holo_dark = 2130837589;
        public static final int tw_action_item_background_focused_holo_light = 2130837590;
        public static final int tw_action_item_background_pressed_holo_dark = 2130837591;
        public static final int tw_action_item_background_pressed_holo_light = 2130837592;
        public static final int tw_action_item_background_selected_holo_dark = 2130837593;
        public static final int tw_action_item_background_selected_holo_light = 2130837594;
        public static final int tw_text_action_btn_background = 2130837595;
        public static final int tw_text_action_btn_material_light = 2130837596;
        public static final int tw_textfield_default_holo_dark = 2130837597;
        public static final int tw_textfield_default_holo_light = 2130837598;
    }

    public static final class id {
        public static final int battery_percentage2 = 2131427361;
        public static final int battery_percentage2_sub = 2131427360;
        public static final int btn_off = 2131427329;
        public static final int contentPanel = 2131427337;
        public static final int gadget_all = 2131427328;
        public static final int gadget_clock = 2131427340;
        public static final int header = 2131427331;
        public static final int message = 2131427339;
        public static final int panel_tabel_mode_calendar = 2131427345;
        public static final int panel_table_mode_calendar = 2131427346;
        public static final int panel_table_mode_time_ampm = 2131427344;
        public static final int panel_table_mode_time_ampm_ko = 2131427341;
        public static final int panel_table_mode_time_hour = 2131427342;
        public static final int panel_table_mode_time_minute = 2131427343;
        public static final int parentPanel = 2131427336;
        public static final int perm_icon = 2131427334;
        public static final int safetycare_buttons = 2131427356;
        public static final int safetycare_cancel_btn = 2131427357;
        public static final int safetycare_check1 = 2131427353;
        public static final int safetycare_check2 = 2131427354;
        public static final int safetycare_check3 = 2131427355;
        public static final int safetycare_disclaimer_desc1 = 2131427351;
        public static final int safetycare_disclaimer_seperator = 2131427352;
        public static final int safetycare_disclaimer_title = 2131427350;
        public static final int safetycare_ok_btn = 2131427358;
        public static final int sand_icon = 2131427348;
        public static final int scrollView = 2131427338;
        public static final int standby_time2 = 2131427365;
        public static final int standby_time2_sub = 2131427363;
        public static final int text = 2131427330;
        public static final int time = 2131427349;
        public static final int timeView = 2131427359;
        public static final int ultra_power_saving_usage_icon = 2131427364;
        public static final int vertical_bar = 2131427362;
        public static final int warningEnd = 2131427333;
        public static final int warningView = 2131427332;
        public static final int warning_list = 2131427335;
        public static final int warning_message = 2131427347;
    }

    public static final class integer {
        public static final int battery_button_padding = 2131165184;
    }

    public static final class layout {
        public static final int emegency_gadget = 2130903040;
        public static final int emergency_choice_dialog = 2130903041;
        public static final int emergency_choice_dialog_summary = 2130903042;
        public static final int emergency_disable_dialog = 2130903043;
        public static final int emergency_gadget_clock = 2130903044;
        public static final int emergency_timer_dialog = 2130903045;
        public static final int main = 2130903046;
        public static final int safetycare_disclaimer = 2130903047;
        public static final int upsm_choice_dialog = 2130903048;
    }

    public static final class string {
        public static final int EmptyString = 2131296297;
        public static final int TurnOffBluetooth = 2131296298;
        public static final int agree = 2131296316;
        public static final int app_name = 2131296258;
        public static final int battery_conversing_start_progressing = 2131296331;
        public static final int battery_conversing_stop_progressing = 2131296332;
        public static final int calendar_date_format = 2131296256;
        public static final int choice_dialog_emergency_mode_disable_msg = 2131296259;
        public static final int choice_dialog_emergency_mode_info_1 = 2131296261;
        public static final int choice_dialog_emergency_mode_info_2 = 2131296262;
        public static final int choice_dialog_emergency_mode_info_3 = 2131296263;
        public static final int choice_dialog_emergency_mode_info_4 = 2131296264;
        public static final int choice_dialog_emergency_mode_info_5 = 2131296265;
        public static final int choice_dialog_emergency_mode_info_6 = 2131296266;
        public static final int choice_dialog_emergency_mode_info_header = 2131296260;
        public static final int choice_dialog_notice_mobile_data_path = 2131296283;
        public static final int choice_dialog_upsm_disable_msg = 2131296272;
        public static final int choice_dialog_upsm_info_end = 2131296281;
        public static final int choice_dialog_upsm_info_end_usage_time = 2131296282;
        public static final int choice_dialog_upsm_mode_info_1 = 2131296273;
        public static final int choice_dialog_upsm_mode_info_2 = 2131296274;
        public static final int choice_dialog_upsm_mode_info_3 = 2131296275;
        public static final int choice_dialog_upsm_mode_info_3_CMCC = 2131296276;
        public static final int choice_dialog_upsm_mode_info_4 = 2131296277;
        public static final int choice_dialog_upsm_mode_info_4_CMCC = 2131296278;
        public static final int choice_dialog_upsm_mode_info_5 = 2131296279;
        public static final int choice_dialog_upsm_mode_info_6 = 2131296280;
        public static final int configuring_device_please_wait = 2131296323;
        public static final int confirm_dialog_emergency_mode_info_fmm = 2131296268;
        public static final int disable = 2131296319;
        public static final int disable_emergency_mode = 2131296322;
        public static final int disagree = 2131296317;
        public static final int emergency_mode = 2131296320;
        public static final int emergency_start_progressing = 2131296269;
        public static final int emergency_stop_progressing = 2131296270;
        public static final int emergency_tts_guidance_msg = 2131296296;
        public static final int enable = 2131296318;
        public static final int enable_battery_conserving_dialog_text = 2131296330;
        public static final int enable_battery_conserving_dialog_tilte = 2131296329;
        public static final int enable_emergency_mode = 2131296321;
        public static final int estimated_usage_time_remaining = 2131296299;
        public static final int hello = 2131296257;
        public static final int hours = 2131296291;
        public static final int learning_usage_patterns = 2131296300;
        public static final int min = 2131296292;
        public static final int percentage = 2131296293;
        public static final int power_usage_summary_title = 2131296286;
        public static final int powersaving_day = 2131296289;
        public static final int powersaving_days = 2131296290;
        public static final int powersaving_low_battery = 2131296295;
        public static final int safetycare_disclaimer_emergency_desc1 = 2131296303;
        public static final int safetycare_disclaimer_emergency_desc2 = 2131296304;
        public static final int safetycare_disclaimer_emergency_desc3 = 2131296305;
        public static final int safetycare_disclaimer_emergency_desc4 = 2131296306;
        public static final int safetycare_disclaimer_emergency_desc5 = 2131296307;
        public static final int safetycare_disclaimer_emergency_desc6 = 2131296308;
        public static final int safetycare_disclaimer_emergency_desc7 = 2131296309;
        public static final int safetycare_disclaimer_emergency_desc8 = 2131296310;
        public static final int safetycare_disclaimer_title = 2131296301;
        public static final int safetycare_disclaimer_upsm_desc1 = 2131296311;
        public static final int safetycare_disclaimer_upsm_usagetimeleft_desc1 = 2131296312;
        public static final int safetycare_terms_and_conditions_checkbox_CHN_text1 = 2131296313;
        public static final int safetycare_terms_and_conditions_checkbox_CHN_text2 = 2131296314;
        public static final int safetycare_terms_and_conditions_checkbox_CHN_text3 = 2131296315;
        public static final int safetycare_terms_and_conditions_checkbox_text = 2131296302;
        public static final int stms_appgroup = 2131296328;
        public static final int timer_dialog_emergency_mode_info_fmm = 2131296267;
        public static final int ultra_power_saving_mode = 2131296271;
        public static final int upsm_launcher_hour_tts = 2131296324;
        public static final int upsm_launcher_hours_tts = 2131296325;
        public static final int upsm_launcher_minute_tts = 2131296326;
        public static final int upsm_launcher_minutes_tts = 2131296327;
        public static final int upsm_start_progressing = 2131296284;
        public static final int upsm_stop_progressing = 2131296285;
        public static final int usage_time = 2131296294;
        public static final int usage_time_left = 2131296287;
        public static final int usage_time_left_new = 2131296288;
    }

    public static final class style {
        public static final int ActionBar = 2131361792;
        public static final int ActionBarLight = 2131361793;
        public static final int DisclaimerBodyStyle = 2131361800;
        public static final int DisclaimerBodyStyleTablet = 2131361801;
        public static final int DisclaimerCheckboxStyle = 2131361802;
        public static final int DisclaimerCheckboxStyleTablet = 2131361803;
        public static final int DisclaimerTheme = 2131361794;
        public static final int DisclaimerThemeLight = 2131361795;
        public static final int DisclaimerThemeTablet = 2131361796;
        public static final int DisclaimerThemeTabletLight = 2131361797;
        public static final int DisclaimerTitleStyle = 2131361798;
        public static final int DisclaimerTitleStyleTablet = 2131361799;
    }

    public static final class xml {
        public static final int cocktail = 2130968576;
    }
}
