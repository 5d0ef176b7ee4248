/*
 * Feeds one fixed request body from a ByteBuffer to the network stack in chunks, as an upload data
 * provider. The stack asks for the total length, then repeatedly hands over a destination buffer
 * to fill. Each read arms the shared work's timeout with the stored delay and listener. A rewind
 * sends the body again from its start.
 */
package cn.rongcloud.quic;

import cn.rongcloud.net.UploadDataProvider;
import cn.rongcloud.net.UploadDataSink;
import cn.rongcloud.quic.utils.work.CronetWork;
import cn.rongcloud.quic.utils.work.ICronetWorkTimeoutListener;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferUploadProvider extends UploadDataProvider {

  private ByteBuffer mUploadBuffer;
  private CronetWork mCronetWork;
  private long mDelay;
  private ICronetWorkTimeoutListener mTimeoutListener;

  public ByteBufferUploadProvider(
      ByteBuffer uploadBuffer,
      CronetWork work,
      long delay,
      ICronetWorkTimeoutListener listener) {
    this.mUploadBuffer = uploadBuffer;
    this.mCronetWork = work;
    this.mDelay = delay;
    this.mTimeoutListener = listener;
  }

  @Override
  public long getLength() throws IOException {
    // The limit is reported because the caller flips the buffer after filling it, so the limit
    // equals the body size in bytes.
    long bufferLimit = mUploadBuffer.limit();
    FinLog.e("httpRequest", "header : " + mCronetWork.getRequestIdentifier() + " , bufferLimit : " + bufferLimit);
    return bufferLimit;
  }

  @Override
  public void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) throws IOException {
    FinLog.e("httpRequest", "header : " + mCronetWork.getRequestIdentifier() + " , read->byteBufferCapacity : " + byteBuffer.capacity());
    // This is called on every read, with the same delay and listener, so the timeout is armed per
    // chunk rather than once per request.
    mCronetWork.startTimer(mDelay, mTimeoutListener);
    try {
      // mUploadBuffer保存未上传完的数据，byteBuffer保存待上传的数据.
      if (!byteBuffer.hasRemaining()) {
        ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "desc",new Object[]{"Cronet passed a buffer with no bytes remaining"});
      } else {
        // Whatever is left of the body fits, so it is copied in one step, and mUploadBuffer ends
        // with nothing remaining.
        if (byteBuffer.remaining() >= mUploadBuffer.remaining()) {
          byteBuffer.put(mUploadBuffer);
        } else {
          // The body is larger than the free space, so its limit is lowered to copy only what
          // fits, then restored. For example, with position 0, limit 100 and 40 bytes free, the
          // limit becomes 40 and 40 bytes are copied. The position moves to 40 and the limit goes
          // back to 100, so the next read resumes at byte 40.
          int oldLimit = mUploadBuffer.limit();
          mUploadBuffer.limit(mUploadBuffer.position() + byteBuffer.remaining());
          byteBuffer.put(mUploadBuffer);
          mUploadBuffer.limit(oldLimit);
        }
        // false: this is not the final chunk of a chunked upload.
        uploadDataSink.onReadSucceeded(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "desc", new Object[]{"UploadDataProvider->read:" + e});
    }
  }

  @Override
  public void rewind(UploadDataSink uploadDataSink) throws IOException {
    // Only the position is reset; the limit stays, so a resent body has the same length that
    // getLength reported.
    this.mUploadBuffer.position(0);
    uploadDataSink.onRewindSucceeded();
  }
}
