/*
 * Holds the per-request state for one Cronet call. This covers its uuid and identifier, the
 * caller's result callback, the UrlRequest once created, and a timeout timer keyed by the uuid.
 * release stops the timer and cancels the request, so setUrlRequest must have run first for
 * cancellation to reach the request.
 */
package cn.rongcloud.quic.utils.work;

import cn.rongcloud.net.UrlRequest;
import cn.rongcloud.rtc.media.http.HttpClient;

public final class CronetWork {
    private final String mUUID;// request 唯一标识
    private final String mRequestIdentifier;//请求的唯一标识
    private final HttpClient.ResultCallback mCallBack;
    /**
     * Null until setUrlRequest; release skips cancellation while it is null.
     */
    private UrlRequest mUrlRequest;
    private TimerUtils mTimerUtils;

    public CronetWork(String uuid, String requestIdentifier, HttpClient.ResultCallback callBack) {
        this.mUUID = uuid;
        this.mCallBack = callBack;
        this.mTimerUtils = new TimerUtils();
        this.mRequestIdentifier = requestIdentifier;
    }

    /**
     * 启动定时器
     *
     * @param timeout  超时时间
     * @param listener 定时器超时回调
     */
    public void startTimer(long timeout, ICronetWorkTimeoutListener listener) {
        mTimerUtils.startTimer(timeout, mUUID, listener);
    }

    public HttpClient.ResultCallback getCallBack() {
        return mCallBack;
    }

    /**
     * 释放资源
     */
    public void release() {
        cancelTimer();
        if (getUrlRequest() != null) {
            getUrlRequest().cancel();
        }
    }

    /**
     * 清理定时器
     */
    public void cancelTimer() {
        if (mTimerUtils == null) {
            return;
        }
        mTimerUtils.release();
        // Nulling the timer makes a second cancelTimer, or a release after it, a no-op for the
        // timer.
        mTimerUtils = null;
    }

    /**
     * 获取请求的唯一标识
     */
    public String getRequestIdentifier() {
        return mRequestIdentifier;
    }

    public UrlRequest getUrlRequest() {
        return mUrlRequest;
    }

    public void setUrlRequest(UrlRequest urlRequest) {
        this.mUrlRequest = urlRequest;
    }
}
