// Plain stand-in for the host RTC SDK's reports: one line each on standard output, keys and values.
package cn.rongcloud.rtc.utils;

import java.util.Arrays;

public class ReportUtil {
  public enum TAG {
    HTTP_REQUEST,
    QUIC_NET_LOG
  }

  public static void libTask(TAG tag, String keys, Object[] values) {
    report("task", tag, keys, values);
  }

  public static void libStatus(TAG tag, String keys, Object[] values) {
    report("status", tag, keys, values);
  }

  public static void libRes(TAG tag, String keys, Object[] values) {
    report("res", tag, keys, values);
  }

  public static void libError(TAG tag, String keys, Object[] values) {
    report("error", tag, keys, values);
  }

  private static void report(String kind, TAG tag, String keys, Object[] values) {
    System.out.println("report " + kind + " " + tag + " " + keys + " " + Arrays.toString(values));
  }
}
