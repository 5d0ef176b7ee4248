// Stand-in for the Cronet-style engine's QUIC failure (see CronetEngine); the HTTP/1.1 stand-in
// itself never raises it.
package cn.rongcloud.net;

public class QuicException extends NetworkException {
  private final int quicDetailedErrorCode;

  public QuicException(String message, int errorCode, int cronetInternalErrorCode, int quicDetailedErrorCode) {
    super(message, errorCode, cronetInternalErrorCode);
    this.quicDetailedErrorCode = quicDetailedErrorCode;
  }

  public int getQuicDetailedErrorCode() {
    return quicDetailedErrorCode;
  }
}
