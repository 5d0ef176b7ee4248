// Plain stand-in for the host RTC SDK's log: one line each on standard output.
package cn.rongcloud.rtc.utils;

public class FinLog {
  public static void d(String tag, String message) {
    System.out.println("D/" + tag + ": " + message);
  }

  public static void w(String tag, String message) {
    System.out.println("W/" + tag + ": " + message);
  }

  public static void e(String tag, String message) {
    System.out.println("E/" + tag + ": " + message);
  }
}
