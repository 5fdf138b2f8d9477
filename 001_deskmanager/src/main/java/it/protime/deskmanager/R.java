package it.protime.deskmanager;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f060019;

    public static int bottom = 0x7f060023;

    public static int ic_launcher_background = 0x7f060043;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_download = 0x7f08007b;

    public static int ic_launcher_foreground = 0x7f08007c;

    public static int ic_launcher_monochrome = 0x7f08007d;

    public static int ic_qr = 0x7f08007e;

    public static int ic_stat = 0x7f08007f;

    public static int logo = 0x7f080080;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int add_pc = 0x7f0f001b;

    public static int alerts_channel = 0x7f0f001c;

    public static int already_answered = 0x7f0f001d;

    public static int app_name = 0x7f0f001f;

    public static int approvals_channel = 0x7f0f0021;

    public static int approve = 0x7f0f0022;

    public static int approve_title = 0x7f0f0023;

    public static int approved = 0x7f0f0024;

    public static int approved_late = 0x7f0f0025;

    public static int cancel = 0x7f0f0031;

    public static int channel_name = 0x7f0f0032;

    public static int choose_pc = 0x7f0f0033;

    public static int code_expired = 0x7f0f0036;

    public static int copied = 0x7f0f004b;

    public static int copy = 0x7f0f004c;

    public static int declined = 0x7f0f006c;

    public static int deny = 0x7f0f0071;

    public static int disconnect = 0x7f0f0073;

    public static int disconnect_text = 0x7f0f0074;

    public static int disconnect_title = 0x7f0f0075;

    public static int do_not_share = 0x7f0f0076;

    public static int download = 0x7f0f0077;

    public static int download_from_pc = 0x7f0f0078;

    public static int download_started = 0x7f0f0079;

    public static int f1_text = 0x7f0f007c;

    public static int f1_title = 0x7f0f007d;

    public static int f2_text = 0x7f0f007e;

    public static int f2_title = 0x7f0f007f;

    public static int f3_text = 0x7f0f0080;

    public static int f3_title = 0x7f0f0081;

    public static int file_channel = 0x7f0f0083;

    public static int file_from_pc = 0x7f0f0084;

    public static int gcm_defaultSenderId = 0x7f0f008c;

    public static int google_api_key = 0x7f0f0090;

    public static int google_app_id = 0x7f0f0091;

    public static int google_crash_reporting_api_key = 0x7f0f0092;

    public static int google_storage_bucket = 0x7f0f0093;

    public static int location_declined = 0x7f0f009f;

    public static int location_permission_denied = 0x7f0f00a0;

    public static int location_sent = 0x7f0f00a1;

    public static int location_title = 0x7f0f00a2;

    public static int location_unavailable = 0x7f0f00a3;

    public static int network_error = 0x7f0f00a6;

    public static int no_longer_open = 0x7f0f00a7;

    public static int not_paired = 0x7f0f00a8;

    public static int notification_connected = 0x7f0f00aa;

    public static int notification_waiting = 0x7f0f00ab;

    public static int open_with = 0x7f0f00ae;

    public static int other = 0x7f0f00af;

    public static int pair_button = 0x7f0f00b0;

    public static int pair_confirm = 0x7f0f00b1;

    public static int pair_first = 0x7f0f00b2;

    public static int pairing_in_progress = 0x7f0f00b3;

    public static int pc_not_responding = 0x7f0f00b4;

    public static int pc_not_responding_text = 0x7f0f00b5;

    public static int project_id = 0x7f0f00b6;

    public static int qr_invalid = 0x7f0f00b7;

    public static int question_title = 0x7f0f00b8;

    public static int questions_channel = 0x7f0f00b9;

    public static int refresh = 0x7f0f00bc;

    public static int reply = 0x7f0f00bd;

    public static int reply_sent = 0x7f0f00be;

    public static int retry = 0x7f0f00bf;

    public static int scan = 0x7f0f00c0;

    public static int scan_prompt = 0x7f0f00c1;

    public static int send_to = 0x7f0f00c5;

    public static int settings = 0x7f0f00c6;

    public static int share_label = 0x7f0f00c7;

    public static int share_location = 0x7f0f00c8;

    public static int shared_text = 0x7f0f00c9;

    public static int sms_denied = 0x7f0f00ca;

    public static int sms_deny = 0x7f0f00cb;

    public static int sms_not_sent = 0x7f0f00cc;

    public static int sms_plugin_allow_install = 0x7f0f00cd;

    public static int sms_plugin_install_failed = 0x7f0f00ce;

    public static int sms_send = 0x7f0f00cf;

    public static int sms_sent = 0x7f0f00d0;

    public static int sms_title = 0x7f0f00d1;

    public static int sms_unlock = 0x7f0f00d2;

    public static int sms_unlock_enable = 0x7f0f00d3;

    public static int state_connected = 0x7f0f00d5;

    public static int state_connection = 0x7f0f00d6;

    public static int state_waiting = 0x7f0f00d7;

    public static int text_from_pc = 0x7f0f00dd;

    public static int upload_done = 0x7f0f00ec;

    public static int upload_error = 0x7f0f00ed;

    public static int upload_in_progress = 0x7f0f00ee;

    public static int uploads_channel = 0x7f0f00ef;

    public static int waiting_for_location = 0x7f0f00f0;

    public static int welcome_subtitle = 0x7f0f00f1;

    public static int where_qr = 0x7f0f00f2;
  }

  public static final class style {
    private style() {}

    public static int Theme_DeskManager = 0x7f10010d;

    public static int Theme_DeskManager_Transparent = 0x7f10010e;
  }
}
