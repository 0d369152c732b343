package com.example.garage_mobile_pro;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f060047;

    private color() {
    }
  }

  public static final class drawable {
    public static int launch_background = 0x7f08007c;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {
    }
  }

  public static final class style {
    public static int LaunchTheme = 0x7f1000a3;

    public static int NormalTheme = 0x7f1000a4;

    private style() {
    }
  }
}
