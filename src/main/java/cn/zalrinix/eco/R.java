package cn.zalrinix.eco;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int mark_background = 0x7f020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int eco_mark = 0x7f040000;
    public static int ic_back = 0x7f040001;
    public static int ic_menu = 0x7f040008;
    public static int ic_notice = 0x7f040009;
    public static int login_card = 0x7f04000a;
  }

  public static final class id {
    private id() {}

    public static int account_label = 0x7f050021;
    public static int account_login = 0x7f050022;
    public static int account_name = 0x7f050023;
    public static int account_password = 0x7f050024;
    public static int app_update = 0x7f05002a;
    public static int back = 0x7f05002c;
    public static int check_provider = 0x7f05002e;
    public static int confirm_password = 0x7f050030;
    public static int confirmation_label = 0x7f050031;
    public static int icp_filing = 0x7f050038;
    public static int login_error = 0x7f05003d;
    public static int login_submit = 0x7f05003e;
    public static int login_title = 0x7f05003f;
    public static int login_version = 0x7f050040;
    public static int menu = 0x7f050041;
    public static int mobile_download = 0x7f050042;
    public static int password_label = 0x7f050047;
    public static int phone_settings = 0x7f050048;
    public static int problem = 0x7f050049;
    public static int problem_body = 0x7f05004a;
    public static int problem_title = 0x7f05004b;
    public static int progress = 0x7f05004c;
    public static int remember_login = 0x7f05004d;
    public static int retry = 0x7f05004e;
    public static int system_browser = 0x7f050051;
    public static int web = 0x7f050064;
  }

  public static final class layout {
    private layout() {}

    public static int account_login = 0x7f070000;
    public static int main = 0x7f070004;
    public static int provider_help = 0x7f07000b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int account_label = 0x7f090000;
    public static int account_password = 0x7f090001;
    public static int app_name = 0x7f090003;
    public static int back = 0x7f090004;
    public static int change_and_enter = 0x7f09000c;
    public static int changing_password = 0x7f09000d;
    public static int check_app_update = 0x7f09000e;
    public static int confirm_password = 0x7f09000f;
    public static int connection_status = 0x7f090010;
    public static int force_change_title = 0x7f090011;
    public static int icp_filing = 0x7f090012;
    public static int log_in = 0x7f090013;
    public static int logging_in = 0x7f090014;
    public static int login_title = 0x7f090015;
    public static int mobile_download = 0x7f090016;
    public static int navigation = 0x7f090017;
    public static int new_password = 0x7f090018;
    public static int phone_notices = 0x7f090019;
    public static int provider_browser = 0x7f09001a;
    public static int provider_message = 0x7f09001b;
    public static int provider_retry = 0x7f09001c;
    public static int provider_title = 0x7f09001d;
    public static int remember_login = 0x7f09001e;
    public static int retry = 0x7f09001f;
  }

  public static final class style {
    private style() {}

    public static int EcoTheme = 0x7f0a0000;
    public static int LoginField = 0x7f0a0001;
    public static int LoginLabel = 0x7f0a0002;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;
    public static int camera_paths = 0x7f0c0001;
    public static int network_security = 0x7f0c0002;
  }
}
