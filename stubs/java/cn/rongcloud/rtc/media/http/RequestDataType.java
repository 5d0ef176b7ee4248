// Plain stand-in for the host RTC SDK's request body types.
package cn.rongcloud.rtc.media.http;

public enum RequestDataType {
  DATA_TYPE_STRING,
  DATA_TYPE_BYTE
}
