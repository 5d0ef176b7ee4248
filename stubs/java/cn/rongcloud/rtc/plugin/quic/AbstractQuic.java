// Plain stand-in for the host RTC SDK's plug-in type, through which the host calls this plug-in.
package cn.rongcloud.rtc.plugin.quic;

import android.content.Context;

import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;

public abstract class AbstractQuic {
  public abstract void init(Context context);

  public abstract void create();

  public abstract void request(Request req, HttpClient.ResultCallback callback);

  /** The host's own handling before a plug-in sends the request; none in this stand-in. */
  public void request(boolean requestLogReport, Request req, HttpClient.ResultCallback callback) {
  }

  public abstract void request(byte[] data, HttpClient.ResultCallback callback);

  public abstract void release();

  public abstract boolean startNetLogToFile(String fileName, boolean logAll);

  public abstract boolean stopNetLog();
}
