/*
 * Gathers one Cronet response body in memory and reports the outcome as a single
 * ICronetResultCallback call. After a 200 status the body is read through one reused 1024-byte
 * direct buffer into a byte stream. On success the whole array is passed on, together with whether
 * an alt-svc header came back. Other statuses and failures call onFailure, and failures carry a
 * code mapped by getErrorCode.
 */
package cn.rongcloud.quic;

import cn.rongcloud.net.CronetException;
import cn.rongcloud.net.NetworkException;
import cn.rongcloud.net.QuicException;
import cn.rongcloud.net.UrlRequest;
import cn.rongcloud.net.UrlResponseInfo;
import cn.rongcloud.quic.utils.QUICPluginUtils;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public final class CronetReceiveCallBack extends UrlRequest.Callback {
  /**
   * Every chunk accumulates here through receiveChannel, so onSucceeded sees all bytes read so
   * far.
   */
  private final ByteArrayOutputStream bytesReceived = new ByteArrayOutputStream();
  private final WritableByteChannel receiveChannel = Channels.newChannel(bytesReceived);
  private final ICronetResultCallback mCallback;
  private final String mRequestIdentifier;//请求的唯一标识
  /**
   * Size of the one direct buffer allocated per response; onReadCompleted reuses that buffer for
   * every later read.
   */
  private static final int BYTE_BUFFER_CAPACITY_BYTES = 1024;

  /**
   * 构造函数
   *
   * @param callback cronet结果回调
   * @param requestIdentifier 请求的唯一标识
   */
  public CronetReceiveCallBack(String requestIdentifier, ICronetResultCallback callback) {
    this.mCallback = callback;
    this.mRequestIdentifier = requestIdentifier;
  }

  @Override
  public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl)
      throws Exception {
    debugLog(">>>>onRedirectReceived");
    boolean shouldFollowRedirect = true;
    if (shouldFollowRedirect) {
      request.followRedirect();
    } else {
      request.cancel();
    }
  }

  @Override
  public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
    // The code stays -200 when info is null, so that case reaches onFailure as -200.
    int httpCode = -200;
    if (info != null) {
      httpCode = info.getHttpStatusCode();
    }
    debugLog(">>>>onResponseStarted:httpStatusCode : " + httpCode);
    // Only 200 starts reading; any other status, e.g. 404, goes straight to onFailure and the body
    // is never read.
    if (httpCode == 200) {
      request.read(ByteBuffer.allocateDirect(BYTE_BUFFER_CAPACITY_BYTES));
    } else {
      if (mCallback != null) {
        mCallback.onFailure(httpCode);
      }
    }
  }

  @Override
  public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer)
      throws Exception {
    debugLog(">>>>onReadCompleted->capacity : " + byteBuffer.capacity());
    // flip limits the buffer to the bytes Cronet just wrote, so only those bytes are copied.
    byteBuffer.flip();
    try {
      receiveChannel.write(byteBuffer);
    } catch (IOException e) {
      // A failed copy is only reported and reading goes on, so the final array may lack that
      // chunk.
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "header|desc",
          new Object[]{mRequestIdentifier, "IOException during ByteBuffer read. Details: " + e});
    }
    // The same buffer is cleared and reused; once the body ends, Cronet calls onSucceeded instead
    // of this method.
    byteBuffer.clear();
    request.read(byteBuffer);
  }

  @Override
  public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
    debugLog(">>>>onSucceeded->size : " + bytesReceived.size());
    boolean isAltSvc = false;
    if (info != null && info.getAllHeaders() != null) {
      // Only the header's presence counts, and it becomes the callback's supportQuic flag.
      isAltSvc = info.getAllHeaders().containsKey("alt-svc");
    }
    mCallback.onResponse(bytesReceived.toByteArray(), isAltSvc);
  }

  @Override
  public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
    // Reports the request's current state before the error is mapped.
    QUICPluginUtils.getUrlRequestState(request, mRequestIdentifier);
    RTCErrorCode err = RTCErrorCode.valueOf(getErrorCode(error));
    debugLog(">>>>onFailed : " + err.getValue());
    if (mCallback != null) {
      mCallback.onFailure(err.getValue());
    }
  }

  @Override
  public void onCanceled(UrlRequest request, UrlResponseInfo info) {
    super.onCanceled(request, info);
    debugLog(">>>>onCanceled");
  }

  /**
   * 获取错误码, 未特殊处理的网络错误码原样返回
   *
   * @param error 错误异常
   * @return 错误码
   */
  private int getErrorCode(CronetException error) {
    // Exceptions that are not NetworkExceptions map to the generic HTTP error.
    int errorCode = RTCErrorCode.RongRTCCodeHttpError.getValue();
    if (!(error instanceof NetworkException)) {
      return errorCode;
    }
    NetworkException ne = (NetworkException) error;
    errorCode = ne.getErrorCode();
    debugLog("getErrorCode : " + errorCode);
    // Worked cases: code 10 from a QuicException becomes its detailed QUIC code, and 3 becomes
    // network unavailable unless a QuicException's detail replaces it. Code 6 becomes the timeout
    // code and 2 becomes network unavailable. Code 11 becomes the internal Cronet code unless that
    // is 0. Other codes, e.g. 7, pass through unchanged.
    if (errorCode == 10) {
      if (error instanceof QuicException) {
        QuicException qe = (QuicException) error;
        errorCode = qe.getQuicDetailedErrorCode();
      }
    } else if (errorCode == 5) {
      errorCode = RTCErrorCode.RongRTCCodeHttpError.getValue();
    } else if (errorCode == 6) {
      errorCode = RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue();
    } else if (errorCode == 2) {
      errorCode = RTCErrorCode.RongRTCCodeNetworkUnavailable.getValue();
    } else if (errorCode == 3) {
      errorCode = RTCErrorCode.RongRTCCodeNetworkUnavailable.getValue();
      if (error instanceof QuicException) {
        QuicException qe = (QuicException) error;
        errorCode = qe.getQuicDetailedErrorCode();
      }
    } else if (errorCode == 11) {
      int internalErrorCode = ne.getCronetInternalErrorCode();
      if (internalErrorCode != 0) {
        errorCode = internalErrorCode;
      }
    }
    return errorCode;
  }

  /**
   * 调试日志, 不输出
   *
   * @param log 日志内容
   */
  private void debugLog(String log) {
  }
}
