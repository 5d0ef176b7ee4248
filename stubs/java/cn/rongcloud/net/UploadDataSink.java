// Stand-in for the Cronet-style engine's body sink (see CronetEngine): UrlRequest implements it.
package cn.rongcloud.net;

public abstract class UploadDataSink {
  public abstract void onReadSucceeded(boolean finalChunk);

  public abstract void onReadError(Exception exception);

  public abstract void onRewindSucceeded();
}
