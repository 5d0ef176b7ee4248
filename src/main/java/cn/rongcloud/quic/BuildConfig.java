package cn.rongcloud.quic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.rongcloud.quic";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.3.5.1";
}
