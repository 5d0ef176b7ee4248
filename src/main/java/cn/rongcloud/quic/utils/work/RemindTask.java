/*
 * One-shot timer task that passes its uuid to the timeout listener, so a single listener can tell
 * which work timed out. With a null listener the task does nothing.
 */
package cn.rongcloud.quic.utils.work;

import java.util.TimerTask;

public final class RemindTask extends TimerTask {
    private final ICronetWorkTimeoutListener mCallback;
    private final String mUUID;

    public RemindTask(String uuid, ICronetWorkTimeoutListener callBack) {
        this.mCallback = callBack;
        this.mUUID = uuid;
    }

    @Override
    public void run() {
        if (mCallback == null) {
            return;
        }
        mCallback.onTimeout(mUUID);
    }
}
