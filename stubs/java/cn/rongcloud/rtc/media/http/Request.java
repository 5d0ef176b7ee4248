// Plain stand-in for the host RTC SDK's HTTP request: a text or byte body, headers, gzip and timeout.
package cn.rongcloud.rtc.media.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
  private final String url;
  private final String method;
  private final String body;
  private final byte[] byteBody;
  private final RequestDataType dataType;
  private final Headers headers = new Headers();
  private boolean gzipEnable;
  private long timeout;

  public static class Headers {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Map<String, String> getHeaders() {
      return headers;
    }
  }

  public Request(String url, String method, String body) {
    this.url = url;
    this.method = method;
    this.body = body;
    this.byteBody = null;
    this.dataType = RequestDataType.DATA_TYPE_STRING;
  }

  public Request(String url, String method, byte[] byteBody) {
    this.url = url;
    this.method = method;
    this.body = null;
    this.byteBody = byteBody;
    this.dataType = RequestDataType.DATA_TYPE_BYTE;
  }

  public Request addHeader(String name, String value) {
    headers.headers.put(name, value);
    return this;
  }

  public Request setGzipEnable(boolean gzipEnable) {
    this.gzipEnable = gzipEnable;
    return this;
  }

  /** Milliseconds; 0 leaves the client's default. */
  public Request setTimeout(long timeout) {
    this.timeout = timeout;
    return this;
  }

  public String url() {
    return url;
  }

  public String method() {
    return method;
  }

  public String body() {
    return body;
  }

  public byte[] getByteBody() {
    return byteBody;
  }

  public RequestDataType getDataType() {
    return dataType;
  }

  public boolean isGzipEnable() {
    return gzipEnable;
  }

  public long getTimeout() {
    return timeout;
  }

  public Headers getHeaders() {
    return headers;
  }

  /** The headers as text; it names the request in logs and reports. */
  public String getRequestHeaders() {
    return headers.headers.toString();
  }
}
