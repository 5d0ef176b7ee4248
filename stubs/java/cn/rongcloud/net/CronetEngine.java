// Stand-in for the Cronet-style engine, which is not served here: it sends each request over HTTP/1.1
// with the JDK's HttpURLConnection on its own threads. The HTTP/2, QUIC and Brotli switches
// are accepted and have no effect.
package cn.rongcloud.net;

import android.content.Context;

import org.json.JSONObject;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CronetEngine {
  final ExecutorService network = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "CronetNetworkThread");
    thread.setDaemon(true);
    return thread;
  });
  // Requests started whose last callback has not yet run.
  final AtomicInteger running = new AtomicInteger();
  private Writer netLog;
  private String separator;

  public static class Builder {
    public Builder(Context context) {
    }

    public Builder enableHttp2(boolean value) {
      return this;
    }

    public Builder enableQuic(boolean value) {
      return this;
    }

    public Builder enableBrotli(boolean value) {
      return this;
    }

    public CronetEngine build() {
      return new CronetEngine();
    }
  }

  public UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
    return new UrlRequest.Builder(this, url, callback, executor);
  }

  /** Writes the engine's request events as JSON to fileName until stopNetLog. */
  public synchronized void startNetLogToFile(String fileName, boolean logAll) {
    if (netLog != null) {
      return;
    }
    try {
      netLog = new FileWriter(fileName);
      netLog.write("{\"logAll\":" + logAll + ",\"events\":[");
      netLog.flush();
      separator = "\n";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public synchronized void stopNetLog() {
    if (netLog == null) {
      return;
    }
    try {
      netLog.write("\n]}\n");
      netLog.close();
    } catch (IOException ignored) {
      // the file is left as written so far
    }
    netLog = null;
  }

  synchronized void log(Map<String, Object> event) {
    if (netLog == null) {
      return;
    }
    try {
      netLog.write(separator + new JSONObject(event));
      netLog.flush();
      separator = ",\n";
    } catch (IOException ignored) {
      // an event that can't be written is dropped
    }
  }

  public void shutdown() {
    if (running.get() != 0) {
      throw new IllegalStateException("Cannot shutdown with running requests");
    }
    network.shutdownNow();
  }
}
