/*
 * Receives one request's outcome: the body with a QUIC flag, or a failure code.
 */
package cn.rongcloud.quic;

public interface ICronetResultCallback {
    void onResponse(byte[] data, boolean supportQuic);

    void onFailure(int code);
}
