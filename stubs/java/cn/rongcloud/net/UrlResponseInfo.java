// Stand-in for the Cronet-style engine's reply description (see CronetEngine).
package cn.rongcloud.net;

import java.util.List;
import java.util.Map;

public class UrlResponseInfo {
  private final int httpStatusCode;
  private final Map<String, List<String>> allHeaders;

  UrlResponseInfo(int httpStatusCode, Map<String, List<String>> allHeaders) {
    this.httpStatusCode = httpStatusCode;
    this.allHeaders = allHeaders;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  /** Header names are lower case, as HTTP/2 and QUIC deliver them. */
  public Map<String, List<String>> getAllHeaders() {
    return allHeaders;
  }
}
