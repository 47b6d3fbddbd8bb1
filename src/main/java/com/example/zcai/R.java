package com.example.zcai;

/** Application-specific resources go here. */
public final class R {

  private R() {}

  /** Color resources go here. */
  public static final class color {
    public static final int black = 0x7f050021;
    public static final int purple_200 = 0x7f05023f;
    public static final int purple_500 = 0x7f050240;
    public static final int purple_700 = 0x7f050241;
    public static final int teal_200 = 0x7f05024f;
    public static final int teal_700 = 0x7f050250;
    public static final int white = 0x7f050256;
    public static final int color636363 = 0x7f05002f;
    public static final int colorD81B60 = 0x7f050030;
    public static final int colorFF6347 = 0x7f050031;
    public static final int purple_100 = 0x7f05023e;

    private color() {}
  }

  /** Drawable resources go here. */
  public static final class drawable {
    public static final int ic_launcher_background = 0x7f070068;
    public static final int ic_launcher_foreground = 0x7f070069;
    public static final int ic_launcher = 0x7f070067;

    private drawable() {}
  }

  /** Mipmap resources go here. */
  public static final class mipmap {
    public static final int ic_launcher_round = 0x7f0d0001;
    public static final int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  /** String resources go here. */
  public static final class string {
    public static final int app_name = 0x7f0f001c;
    public static final int name_jrb = 0x7f0f007d;
    public static final int name_ykq = 0x7f0f007f;
    public static final int name_xz = 0x7f0f007e;

    private string() {}
  }

  /** Style resources go here. */
  public static final class style {
    public static final int Theme_Zcai = 0x7f10023d;

    private style() {}
  }

  /** XML resources go here. */
  public static final class xml {
    public static final int backup_rules = 0x7f120000;
    public static final int data_extraction_rules = 0x7f120001;
    public static final int filepath = 0x7f120002;

    private xml() {}
  }

  /** ID resources go here. */
  public static final class id {
    public static final int button_txet = 0x7f080063;
    public static final int button_xz = 0x7f080064;
    public static final int text_WebView = 0x7f0801b0;
    public static final int button_ykq = 0x7f080065;

    private id() {}
  }

  /** Layout resources go here. */
  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {}
  }
}
