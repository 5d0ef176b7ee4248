// Plain stand-in for the host RTC SDK's HTTP client: its default timeout and its result callback.
package cn.rongcloud.rtc.media.http;

public class HttpClient {
  private static final HttpClient DEFAULT = new HttpClient();

  /** Milliseconds a request may take when it gives no timeout of its own. */
  public final int CONNECT_TIME_OUT = 10 * 1000;

  public static HttpClient getDefault() {
    return DEFAULT;
  }

  public interface ResultCallback {
    void onResponse(String result);

    void onFailure(int errorCode);
  }
}
