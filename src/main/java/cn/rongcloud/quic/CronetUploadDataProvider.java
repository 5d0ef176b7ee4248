package cn.rongcloud.quic;

import cn.rongcloud.net.UploadDataProvider;
import cn.rongcloud.net.UploadDataSink;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Uploads one byte array in as many read calls as the buffers it is given need.
 */
public final class CronetUploadDataProvider extends UploadDataProvider {
  private final byte[] mData;
  private int mPosition;
  private final String TAG = "RTCUploadDataProvider";

  public CronetUploadDataProvider(byte[] data) {
    if (data == null) {
      // A null body is sent as one zero byte.
      this.mData = new byte[1];
    } else {
      this.mData = data;
    }
  }

  @Override
  public long getLength() throws IOException {
    debugLog(">>>>UploadDataProvider>>>getLength->dataLength : " + mData.length);
    // -1 reports the length as unknown, whatever mData holds.
    return -1;
  }

  @Override
  public void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) throws IOException {
    debugLog(">>>>UploadDataProvider>>>read->byteBufferCapacity : " + byteBuffer.capacity());
    try {
      // As much of the array as fits goes into the buffer; true marks the chunk that ends it.
      int length = Math.min(byteBuffer.remaining(), mData.length - mPosition);
      byteBuffer.put(mData, mPosition, length);
      mPosition += length;
      uploadDataSink.onReadSucceeded(mPosition == mData.length);
    } catch (Exception e) {
      e.printStackTrace();
      uploadDataSink.onReadError(e);
    }
  }

  @Override
  public void rewind(UploadDataSink uploadDataSink) throws IOException {
    debugLog(">>>>UploadDataProvider>>>rewind");
    mPosition = 0;
    uploadDataSink.onRewindSucceeded();
  }

  /**
   * 输出调试日志
   *
   * @param log 日志内容
   */
  private void debugLog(String log) {
    FinLog.d("httpRequest", log);
  }
}
