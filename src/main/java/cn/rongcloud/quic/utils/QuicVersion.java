/*
 * Supplies the plugin's version as a fixed string.
 */
package cn.rongcloud.quic.utils;

public final class QuicVersion {
    public static String getVersion() {
        return "5.3.5.1";
    }
}
