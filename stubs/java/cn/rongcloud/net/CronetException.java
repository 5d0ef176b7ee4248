// Stand-in for the Cronet-style engine's request failure (see CronetEngine).
package cn.rongcloud.net;

import java.io.IOException;

public class CronetException extends IOException {
  public CronetException(String message, Throwable cause) {
    super(message, cause);
  }
}
