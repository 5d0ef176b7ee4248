/*
 * Called when a work's timer fires, with the uuid given to startTimer.
 */
package cn.rongcloud.quic.utils.work;

public interface ICronetWorkTimeoutListener {
    void onTimeout(String uuid);
}
