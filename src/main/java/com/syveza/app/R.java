package com.syveza.app;

/** Resource index. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int hero_buried  = 0x7f07006e;
    public static int hero_snooze  = 0x7f07006f;
    public static int ic_launcher_bg = 0x7f070076;
    public static int ic_launcher_fg = 0x7f070077;

    public static int task_scan  = 0x7f070085;
    public static int task_walk  = 0x7f070088;
    public static int task_solve = 0x7f070086;
    public static int task_speak = 0x7f070087;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f050040;
  }

  public static final class style {
    private style() {}
    public static int Theme_SyveZa = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f100000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
  }
}
