package site.zaltezo.receiver;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 0x7f050021;

    public static int brand_2 = 0x7f050022;

    public static int ic_bg = 0x7f050061;

    public static int ink_700 = 0x7f050062;

    public static int ink_800 = 0x7f050063;

    public static int ink_900 = 0x7f050064;

    public static int ink_950 = 0x7f050065;

    public static int line = 0x7f050066;

    public static int muted = 0x7f0502f5;

    public static int text = 0x7f05030c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bg = 0x7f070088;

    public static int ic_fg = 0x7f070091;

    public static int tv_banner = 0x7f0700e7;
  }

  public static final class id {
    private id() {}

    public static int checkUpdate = 0x7f080061;

    public static int code = 0x7f08006a;

    public static int incomingContainer = 0x7f0800c5;

    public static int pickSend = 0x7f08013e;

    public static int receivedContainer = 0x7f080147;

    public static int refresh = 0x7f080149;

    public static int sendCard = 0x7f080169;

    public static int sendCode = 0x7f08016a;

    public static int sendLink = 0x7f08016b;

    public static int sendStatus = 0x7f08016c;

    public static int sendUrl = 0x7f08016d;

    public static int status = 0x7f08018a;

    public static int subtitle = 0x7f08018f;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_background = 0x7f0d0001;

    public static int ic_launcher_foreground = 0x7f0d0002;

    public static int ic_launcher_round = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZalteZo = 0x7f100274;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
  }
}
