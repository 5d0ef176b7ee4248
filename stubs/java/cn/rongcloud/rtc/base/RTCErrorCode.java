// Plain stand-in for the host RTC SDK's error codes, with values of its own.
package cn.rongcloud.rtc.base;

public enum RTCErrorCode {
  UnknownError(-1),
  RongRTCCodeParameterError(50001),
  RongRTCCodeHttpError(50002),
  RongRTCCodeHttpTimeoutError(50003),
  RongRTCCodeNetworkUnavailable(50004);

  private final int value;

  RTCErrorCode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /** The code with that value, else UnknownError. */
  public static RTCErrorCode valueOf(int value) {
    for (RTCErrorCode code : values()) {
      if (code.value == value) {
        return code;
      }
    }
    return UnknownError;
  }
}
