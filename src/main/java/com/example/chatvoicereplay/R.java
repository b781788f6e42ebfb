package com.example.chatvoicereplay;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int purple_200 = 2131034867;

    public static int purple_500 = 2131034868;

    public static int purple_700 = 2131034869;

    public static int teal_200 = 2131034882;

    public static int teal_700 = 2131034883;

    public static int white = 2131034886;

    private color() {}
  }

  public static final class drawable {
    public static int circle_inner = 2131165313;

    public static int circle_inner_red = 2131165314;

    public static int circle_outer = 2131165315;

    public static int ic_launcher_background = 2131165325;

    private drawable() {}
  }

  public static final class id {
    public static int btn_add_keyword = 2131230818;

    public static int btn_add_reply = 2131230819;

    public static int btn_add_welcome_image = 2131230820;

    public static int btn_add_welcome_text = 2131230821;

    public static int btn_become_promoter = 2131230822;

    public static int btn_cancel = 2131230823;

    public static int btn_delete = 2131230824;

    public static int btn_export_config = 2131230825;

    public static int btn_import_config = 2131230826;

    public static int btn_login = 2131230827;

    public static int btn_next_page = 2131230828;

    public static int btn_open_accessibility = 2131230829;

    public static int btn_open_battery_settings = 2131230830;

    public static int btn_open_notification_listener = 2131230831;

    public static int btn_prev_page = 2131230832;

    public static int btn_recharge = 2131230833;

    public static int btn_register = 2131230834;

    public static int btn_reset = 2131230835;

    public static int btn_save = 2131230836;

    public static int btn_save_baoyu = 2131230837;

    public static int btn_save_global = 2131230838;

    public static int btn_save_voice_settings = 2131230839;

    public static int btn_select_image = 2131230840;

    public static int btn_send_code = 2131230841;

    public static int btn_toggle = 2131230842;

    public static int checkbox_ignore_case = 2131230857;

    public static int edit_baoyu_appid = 2131230917;

    public static int edit_baoyu_company_id = 2131230918;

    public static int edit_baoyu_secret = 2131230919;

    public static int edit_blacklist_keywords = 2131230920;

    public static int edit_code = 2131230921;

    public static int edit_confirm_password = 2131230922;

    public static int edit_content = 2131230923;

    public static int edit_filter_keywords = 2131230924;

    public static int edit_image_path = 2131230925;

    public static int edit_keywords = 2131230926;

    public static int edit_new_password = 2131230927;

    public static int edit_old_password = 2131230928;

    public static int edit_password = 2131230929;

    public static int edit_phone = 2131230930;

    public static int edit_priority = 2131230931;

    public static int edit_random_delay = 2131230933;

    public static int edit_reply = 2131230934;

    public static int edit_ws_password = 2131230935;

    public static int edit_ws_url = 2131230936;

    public static int label_reply_content = 2131230993;

    public static int layout_keyword_rules_container = 2131230996;

    public static int radio_favorite = 2131231121;

    public static int radio_group_type = 2131231122;

    public static int radio_image = 2131231123;

    public static int radio_text = 2131231124;

    public static int recycler_replies = 2131231127;

    public static int recycler_welcome_messages = 2131231128;

    public static int spinner_add_friend_probability = 2131231177;

    public static int switch_auto_reply = 2131231199;

    public static int switch_filter_group = 2131231200;

    public static int switch_floating_window = 2131231201;

    public static int switch_voice_broadcast_main = 2131231202;

    public static int tab_layout = 2131231204;

    public static int tv_back_login = 2131231250;

    public static int tv_change_password = 2131231251;

    public static int tv_content = 2131231252;

    public static int tv_delay_hint = 2131231253;

    public static int tv_feature_description = 2131231254;

    public static int tv_forgot_password = 2131231255;

    public static int tv_index = 2131231256;

    public static int tv_keywords = 2131231257;

    public static int tv_logout = 2131231258;

    public static int tv_notification_status = 2131231259;

    public static int tv_page_info = 2131231260;

    public static int tv_phone = 2131231261;

    public static int tv_priority = 2131231262;

    public static int tv_register = 2131231263;

    public static int tv_replies_title = 2131231264;

    public static int tv_reply = 2131231265;

    public static int tv_reply_content = 2131231266;

    public static int tv_reply_index = 2131231267;

    public static int tv_service_status = 2131231268;

    public static int tv_today_stats = 2131231269;

    public static int tv_type = 2131231270;

    public static int view_outer_circle = 2131231278;

    public static int view_pager = 2131231279;

    private id() {}
  }

  public static final class layout {
    public static int activity_forgot_password = 2131427356;

    public static int activity_login = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_register = 2131427359;

    public static int dialog_change_password = 2131427376;

    public static int dialog_keyword_rule = 2131427377;

    public static int dialog_welcome_image = 2131427378;

    public static int dialog_welcome_text = 2131427379;

    public static int fragment_baoyu_settings = 2131427380;

    public static int fragment_global_settings = 2131427381;

    public static int fragment_help = 2131427382;

    public static int fragment_keyword_settings = 2131427383;

    public static int fragment_voice_settings = 2131427384;

    public static int fragment_welcome_settings = 2131427385;

    public static int item_keyword_rule = 2131427386;

    public static int item_reply = 2131427387;

    public static int item_welcome_message = 2131427388;

    public static int layout_floating_window = 2131427389;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_service_description = 2131689499;

    public static int app_name = 2131689501;

    public static int notification_listener_service_description = 2131689621;

    private string() {}
  }

  public static final class style {
    public static int Theme_WeChatAutoReply = 2131755633;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 2131886080;

    public static int file_paths = 2131886081;

    private xml() {}
  }
}
