// Stand-in for the Cronet-style engine's request (see CronetEngine): the exchange runs over the JDK's
// HttpURLConnection on an engine thread, each Callback call on the caller's executor and each
// UploadDataProvider call on the upload executor.
package cn.rongcloud.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public class UrlRequest {
  private static final Object FOLLOW = new Object();
  private static final Object CANCEL = new Object();
  private static final int UPLOAD_BUFFER_SIZE = 8192;

  private final CronetEngine engine;
  private final Callback callback;
  private final Executor executor;
  private final List<String[]> headers = new ArrayList<>();
  // What the engine thread waits for: a read buffer, a redirect decision, an upload result, a cancel.
  private final BlockingQueue<Object> next = new LinkedBlockingQueue<>();
  private final UploadDataSink sink = new UploadDataSink() {
    @Override
    public void onReadSucceeded(boolean finalChunk) {
      next.add(finalChunk);
    }

    @Override
    public void onReadError(Exception exception) {
      next.add(exception);
    }

    @Override
    public void onRewindSucceeded() {
      next.add(FOLLOW);
    }
  };
  private String url;
  private String method = "GET";
  private UploadDataProvider uploadDataProvider;
  private Executor uploadExecutor;
  private volatile HttpURLConnection connection;
  private volatile int status = 0;
  private boolean done;

  public abstract static class Callback {
    public abstract void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl)
        throws Exception;

    public abstract void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception;

    public abstract void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer)
        throws Exception;

    public abstract void onSucceeded(UrlRequest request, UrlResponseInfo info);

    public abstract void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error);

    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
    }
  }

  public abstract static class StatusListener {
    public abstract void onStatus(int status);
  }

  public static class Builder {
    private final UrlRequest request;

    Builder(CronetEngine engine, String url, Callback callback, Executor executor) {
      request = new UrlRequest(engine, url, callback, executor);
    }

    /** Has no effect: each request has its own HTTP/1.1 connection. */
    public Builder setPriority(int priority) {
      return this;
    }

    public Builder setHttpMethod(String method) {
      request.method = method;
      return this;
    }

    public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
      request.uploadDataProvider = provider;
      request.uploadExecutor = executor;
      return this;
    }

    public Builder addHeader(String name, String value) {
      request.headers.add(new String[]{name, value});
      return this;
    }

    public UrlRequest build() {
      return request;
    }
  }

  private interface Step {
    void run() throws Exception;
  }

  private UrlRequest(CronetEngine engine, String url, Callback callback, Executor executor) {
    this.engine = engine;
    this.url = url;
    this.callback = callback;
    this.executor = executor;
  }

  /**
   * This stub starts a request that has an upload provider but no Content-Type header, as the
   * chunked upload test does; Cronet rejects such a request with IllegalArgumentException.
   */
  public void start() {
    engine.log(Map.of("type", "REQUEST_START", "url", url, "method", method));
    engine.running.incrementAndGet();
    engine.network.execute(this::run);
  }

  /**
   * Here any buffer is queued at any time; Cronet throws unless the buffer is direct and read is
   * called once after each onResponseStarted or onReadCompleted.
   */
  public void read(ByteBuffer buffer) {
    next.add(buffer);
  }

  public void followRedirect() {
    next.add(FOLLOW);
  }

  /** After this only onCanceled is called; a finished request stays as it is. */
  public void cancel() {
    stop(post(true, () -> callback.onCanceled(this, null)));
  }

  /** Reports the state now: 0 idle, 10 connecting, 12 sending, 13 waiting, 14 reading, -1 finished. */
  public void getStatus(StatusListener listener) {
    // The listener runs at once on the calling thread here, whereas Cronet calls it later on the
    // request's executor.
    listener.onStatus(isDone() ? -1 : status);
  }

  private void run() {
    try {
      while (true) {
        status = 10;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        for (String[] header : headers) {
          c.addRequestProperty(header[0], header[1]);
        }
        if (uploadDataProvider != null) {
          upload(c);
        }
        status = 13;
        int code = c.getResponseCode();
        Map<String, List<String>> all = new HashMap<>();
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
          if (header.getKey() != null) {
            all.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
          }
        }
        UrlResponseInfo info = new UrlResponseInfo(code, all);
        engine.log(Map.of("type", "RESPONSE", "url", url, "status", code));
        String location = c.getHeaderField("Location");
        if (code / 100 != 3 || location == null) {
          receive(c, info);
          return;
        }
        String newUrl = new URL(new URL(url), location).toString();
        post(false, () -> callback.onRedirectReceived(this, info, newUrl));
        await();
        c.disconnect();
        url = newUrl;
        if (uploadDataProvider != null) {
          onUploadThread(() -> uploadDataProvider.rewind(sink));
        }
      }
    } catch (Exception e) {
      engine.log(Map.of("type", "REQUEST_FAILED", "url", url, "error", String.valueOf(e)));
      fail(toNetworkException(e));
    }
  }

  private void upload(HttpURLConnection c) throws Exception {
    long length = (Long) onUploadThread(() -> next.add(uploadDataProvider.getLength()));
    // HttpURLConnection sends no body with these; the provider is still read, as the engine would.
    boolean send = !method.equals("GET") && !method.equals("HEAD");
    if (send) {
      c.setDoOutput(true);
      if (length < 0) {
        c.setChunkedStreamingMode(0);
      } else {
        c.setFixedLengthStreamingMode(length);
      }
    }
    OutputStream out = send ? c.getOutputStream() : OutputStream.nullOutputStream();
    status = 12;
    ByteBuffer buffer = ByteBuffer.allocateDirect(UPLOAD_BUFFER_SIZE);
    for (long sent = 0; length < 0 || sent < length; ) {
      buffer.clear();
      boolean last = (Boolean) onUploadThread(() -> uploadDataProvider.read(sink, buffer));
      buffer.flip();
      byte[] chunk = new byte[buffer.remaining()];
      buffer.get(chunk);
      out.write(chunk);
      sent += chunk.length;
      if (last) {
        break;
      }
    }
    out.close();
  }

  private void receive(HttpURLConnection c, UrlResponseInfo info) throws Exception {
    InputStream in = info.getHttpStatusCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    if (in == null) {
      in = InputStream.nullInputStream();
    }
    status = 14;
    post(false, () -> callback.onResponseStarted(this, info));
    while (true) {
      ByteBuffer buffer = (ByteBuffer) await();
      byte[] bytes = new byte[buffer.remaining()];
      int count = in.read(bytes);
      if (count < 0) {
        in.close();
        post(true, () -> callback.onSucceeded(this, info));
        return;
      }
      buffer.put(bytes, 0, count);
      post(false, () -> callback.onReadCompleted(this, info, buffer));
    }
  }

  /** Runs a provider call on the upload executor and waits for what it hands back. */
  private Object onUploadThread(Step step) throws Exception {
    uploadExecutor.execute(() -> {
      try {
        step.run();
      } catch (Exception e) {
        next.add(e);
      }
    });
    Object result = await();
    if (result instanceof Exception) {
      throw (Exception) result;
    }
    return result;
  }

  private Object await() throws IOException, InterruptedException {
    Object item = next.take();
    if (item == CANCEL) {
      throw new IOException("request finished");
    }
    return item;
  }

  /** Hands a call to the caller's executor; false once the request has finished. */
  private boolean post(boolean last, Step step) {
    synchronized (this) {
      if (done) {
        return false;
      }
      done = last;
    }
    try {
      executor.execute(() -> {
        if (!last && isDone()) {
          return;
        }
        try {
          step.run();
        } catch (Exception e) {
          fail(new CronetException("Exception in callback", e));
        } finally {
          if (last) {
            engine.running.decrementAndGet();
          }
        }
      });
    } catch (RejectedExecutionException ignored) {
      // the caller has shut its executor down
    }
    return true;
  }

  private synchronized boolean isDone() {
    return done;
  }

  private void fail(CronetException error) {
    stop(post(true, () -> callback.onFailed(this, null, error)));
  }

  /** Wakes and disconnects the engine thread once the request has finished early. */
  private void stop(boolean finished) {
    if (!finished) {
      return;
    }
    next.add(CANCEL);
    HttpURLConnection c = connection;
    if (c != null) {
      c.disconnect();
    }
  }

  private static NetworkException toNetworkException(Exception e) {
    if (e instanceof UnknownHostException) {
      return new NetworkException(e.toString(), 1, -105);
    }
    if (e instanceof SocketTimeoutException) {
      return new NetworkException(e.toString(), 6, -118);
    }
    if (e instanceof ConnectException) {
      return new NetworkException(e.toString(), 7, -102);
    }
    return new NetworkException(e.toString(), 11, -2);
  }
}
