// Stand-in for the Cronet-style engine's request body source (see CronetEngine).
package cn.rongcloud.net;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class UploadDataProvider {
  /** The body's length in bytes, or -1 when it is sent in chunks until a final one. */
  public abstract long getLength() throws IOException;

  /** Puts the next bytes into byteBuffer, then calls uploadDataSink.onReadSucceeded. */
  public abstract void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) throws IOException;

  /** Goes back to the body's first byte, then calls uploadDataSink.onRewindSucceeded. */
  public abstract void rewind(UploadDataSink uploadDataSink) throws IOException;
}
