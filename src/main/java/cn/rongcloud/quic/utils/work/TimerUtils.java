/*
 * Runs one delayed timeout per instance on a java.util.Timer thread, firing a RemindTask that
 * hands the uuid to the listener.
 */
package cn.rongcloud.quic.utils.work;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerUtils {
    public static final int TIMEOUT_INTERVAL = 8000;

    private ICronetWorkTimeoutListener mWorkTimeoutListener;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * 启动定时器
     *
     * @param timeout  超时时间
     * @param listener 定时器超时回调
     */
    public void startTimer(long timeout, String uuid, ICronetWorkTimeoutListener listener) {
        // While a timer exists, later calls are ignored, so release must run before a new timer
        // can start.
        if (mTimer != null) {
            return;
        }
        mWorkTimeoutListener = listener;
        mTimer = new Timer();
        mTimerTask = new RemindTask(uuid, mWorkTimeoutListener);
        // Zero means the default, so startTimer(0, ...) fires after 8000 ms.
        if (timeout == 0) {
            timeout = TIMEOUT_INTERVAL;
        }
        mTimer.schedule(mTimerTask, timeout);
    }

    public void release() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mWorkTimeoutListener = null;
    }
}
