/*
 * Outcome callback without a QUIC flag: body bytes or a failure code.
 */
package cn.rongcloud.quic;

public interface ResultCallback {
    void onResponse(byte[] data);

    void onFailure(int code);
}
