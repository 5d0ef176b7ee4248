// Stand-in for the Cronet-style engine's network failure (see CronetEngine), with the engine's
// public error code (1 host not resolved, 6 connection timed out, 7 refused, 11 other) and its
// internal net error code.
package cn.rongcloud.net;

public class NetworkException extends CronetException {
  private final int errorCode;
  private final int cronetInternalErrorCode;

  public NetworkException(String message, int errorCode, int cronetInternalErrorCode) {
    super(message, null);
    this.errorCode = errorCode;
    this.cronetInternalErrorCode = cronetInternalErrorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getCronetInternalErrorCode() {
    return cronetInternalErrorCode;
  }
}
