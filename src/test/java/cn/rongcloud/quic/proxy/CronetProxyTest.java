/*
 * Runs CronetProxy through the host's AbstractQuic calls against an in-process HTTP server on
 * 127.0.0.1. The server's paths script the replies: an echo, a 307 redirect, a 500, a reply held
 * open on a latch, a slow reply, and an echo without the alt-svc header. Each test sends requests
 * with one shared callback that queues the reply text or the failure code. It then reads the
 * server's record of what arrived and searches everything printed to System.out for the plug-in's
 * reports. setUp creates the engine, and tearDown releases it before stopping the server,
 * including after tests that already released it.
 */
package cn.rongcloud.quic.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.net.CronetEngine;
import cn.rongcloud.quic.CronetClient;
import cn.rongcloud.quic.CronetReceiveCallBack;
import cn.rongcloud.quic.CronetUploadDataProvider;
import cn.rongcloud.quic.ICronetResultCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.plugin.quic.AbstractQuic;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the plug-in as the host does, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CronetProxyTest {
  /**
   * The code the tests expect when there is no engine, when a connection is refused, and when
   * release cuts a request short.
   */
  private static final int UNKNOWN = RTCErrorCode.UnknownError.getValue();

  record Seen(String method, String path, Headers headers, byte[] body) {}

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final BlockingQueue<Seen> seen = new LinkedBlockingQueue<>();
  /**
   * Holds a String for each reply and an Integer for each failure, so one poll and assertEquals
   * can check either kind.
   */
  private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
  private final HttpClient.ResultCallback callback = new HttpClient.ResultCallback() {
    @Override
    public void onResponse(String result) {
      results.add(result);
    }

    @Override
    public void onFailure(int errorCode) {
      results.add(errorCode);
    }
  };
  private final ByteArrayOutputStream reports = new ByteArrayOutputStream();
  private final PrintStream stdout = System.out;
  /**
   * Keeps the /held reply open until a test counts it down; the handler waits on it for at most
   * five seconds.
   */
  private final CountDownLatch endHeldReply = new CountDownLatch(1);
  private final AbstractQuic quic = new CronetProxy();
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    // Autoflush makes each report line visible to reported() as soon as it is printed.
    System.setOut(new PrintStream(reports, true));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      seen.add(new Seen(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body));
      if (path.equals("/redirect")) {
        exchange.getResponseHeaders().add("Location", "/echo");
        exchange.sendResponseHeaders(307, -1);
      } else if (path.equals("/held")) {
        // A length of 0 makes the server send a chunked reply of open length, so the client gets
        // the 200 headers while the body stays open.
        exchange.sendResponseHeaders(200, 0);
        await(endHeldReply);
      } else if (path.equals("/error")) {
        exchange.sendResponseHeaders(500, -1);
      } else {
        if (path.equals("/slow")) {
          sleep(800);
        }
        // Every echo except /plain carries an alt-svc header offering h3; the protocol test
        // expects HTTP3 in the report only when this header is present.
        if (!path.equals("/plain")) {
          exchange.getResponseHeaders().add("alt-svc", "h3=\":443\"");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    // A thread pool, rather than the server's default dispatcher thread, so that a handler held on
    // /held or asleep on /slow does not block other requests, such as the one holdCallbackThread
    // sends.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    quic.init(RuntimeEnvironment.getApplication());
    quic.create();
  }

  @After
  public void tearDown() {
    quic.release();
    server.stop(0);
    System.setOut(stdout);
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  private static void await(CountDownLatch latch) {
    try {
      latch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  /** Holds the thread that runs the engine's callbacks until the returned latch is counted down. */
  private CountDownLatch holdCallbackThread() throws InterruptedException {
    // The /echo reply's onResponse counts holding down and then blocks on letGo, keeping the
    // callback thread busy. The method returns once that block has begun, or after five seconds.
    CountDownLatch holding = new CountDownLatch(1);
    CountDownLatch letGo = new CountDownLatch(1);
    quic.request(post("/echo", "{}"), new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        holding.countDown();
        // The hold ends on its own after five seconds if letGo is never counted down.
        await(letGo);
      }

      @Override
      public void onFailure(int errorCode) {
      }
    });
    holding.await(5, TimeUnit.SECONDS);
    return letGo;
  }

  private Request post(String path, String body) {
    return new Request(base + path, "POST", body);
  }

  private Object result() throws InterruptedException {
    return results.poll(5, TimeUnit.SECONDS);
  }

  private boolean reported(String text) {
    return reports.toString().contains(text);
  }

  @Test
  public void createIsRefusedWithoutContextAndWhileAnEngineExists() throws Exception {
    // After release followed by init(null), create only reports the missing context, so a request
    // fails with UNKNOWN.
    quic.release();
    quic.init(null);
    quic.create();
    assertTrue(reported("context is empty"));
    quic.request(post("/echo", "{}"), callback);
    assertEquals(UNKNOWN, result());

    quic.init(RuntimeEnvironment.getApplication());
    quic.create();
    // The second create finds the engine made by the first and reports it; requests still succeed
    // afterwards.
    quic.create();
    assertTrue(reported("CronetEngine is not null"));
    quic.request(post("/echo", "{}"), callback);
    assertEquals("{}", result());
  }

  @Test
  public void textRequestSendsHeadersAndReportsProtocol() throws Exception {
    // Accept and Content-Type are expected as JSON UTF-8 even though only X-Room is set. The
    // report lists the added headers, then the protocol, then rtt.
    quic.request(post("/echo", "{\"room\":1}").addHeader("X-Room", "r1"), callback);
    assertEquals("{\"room\":1}", result());
    Seen request = seen.poll();
    assertEquals("POST", request.method());
    assertEquals("application/json;charset=UTF-8", request.headers().getFirst("Accept"));
    assertEquals("application/json;charset=UTF-8", request.headers().getFirst("Content-Type"));
    assertEquals("r1", request.headers().getFirst("X-Room"));
    assertTrue(reported("header|protocolType|rtt [{X-Room=r1}, HTTP3,"));

    // /plain differs from /echo only in lacking alt-svc, so the reported protocol drops to HTTP2
    // and the header map is empty.
    quic.request(post("/plain", "{}"), callback);
    assertEquals("{}", result());
    assertTrue(reported("header|protocolType|rtt [{}, HTTP2,"));
  }

  @Test
  public void urlWithoutSchemeIsSentOverHttps() throws Exception {
    // A bare server socket receives the connection: with no scheme the URL is expected to go out
    // over https, so the first byte is a TLS record of type 0x16 rather than an HTTP request line.
    try (ServerSocket socket = new ServerSocket(0)) {
      quic.request(new Request("127.0.0.1:" + socket.getLocalPort() + "/echo", "POST", "{}"), callback);
      socket.setSoTimeout(5000);
      try (Socket client = socket.accept()) {
        assertEquals(0x16, client.getInputStream().read()); // a TLS handshake record
      }
    }
  }

  @Test
  public void gzipRequestAndReply() throws Exception {
    // The server must receive a gzip body marked Content-Encoding gzip. It echoes those compressed
    // bytes without that header, yet the callback must get the original text, so the plug-in has
    // to unzip the reply.
    quic.request(post("/echo", "{\"zip\":true}").setGzipEnable(true), callback);
    assertEquals("{\"zip\":true}", result());
    Seen request = seen.poll();
    assertEquals("gzip", request.headers().getFirst("Content-Encoding"));
    InputStream body = new GZIPInputStream(new ByteArrayInputStream(request.body()));
    assertEquals("{\"zip\":true}", new String(body.readAllBytes()));
  }

  @Test
  public void byteBodyLargerThanOneUploadBufferArrivesWhole() throws Exception {
    byte[] data = new byte[20000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) ('a' + i % 26);
    }
    quic.request(new Request(base + "/echo", "POST", data), callback);
    assertTrue("reply is the body", new String(data).equals(result()));
    assertTrue("server got the body", Arrays.equals(data, seen.poll().body()));
  }

  @Test
  public void requestWithoutLogReportSkipsTaskAndResultReports() throws Exception {
    // Passing false, or calling requestNotLogReport, must print neither the task report nor the
    // result report; the 500 is still reported as an error, with the status first.
    quic.request(false, post("/echo", "{}"), callback);
    assertEquals("{}", result());
    CronetClient.getInstance().requestNotLogReport(post("/error", "{}"), callback);
    assertEquals(500, result());
    assertFalse(reported("report task HTTP_REQUEST"));
    assertFalse(reported("report res HTTP_REQUEST"));
    assertTrue(reported("report error HTTP_REQUEST code|header|protocolType|rtt [500"));
  }

  @Test
  public void failuresReachTheCallback() throws Exception {
    // A null request and an empty URL both fail with the parameter error, while a 500 reply
    // arrives as the failure code 500 itself.
    quic.request((Request) null, callback);
    assertEquals(RTCErrorCode.RongRTCCodeParameterError.getValue(), result());
    quic.request(new Request("", "POST", "{}"), callback);
    assertEquals(RTCErrorCode.RongRTCCodeParameterError.getValue(), result());
    quic.request(post("/error", "{}"), callback);
    assertEquals(500, result());
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    quic.request(new Request("http://127.0.0.1:" + closedPort + "/", "POST", "{}"), callback);
    assertEquals(UNKNOWN, result());
  }

  @Test
  public void redirectIsFollowedWithTheBodySentAgain() throws Exception {
    quic.request(post("/redirect", "{\"r\":1}"), callback);
    assertEquals("{\"r\":1}", result());
    assertEquals("/redirect", seen.poll().path());
    Seen target = seen.poll();
    assertEquals("/echo", target.path());
    assertEquals("{\"r\":1}", new String(target.body()));
  }

  @Test
  public void timeoutFailsOnceAndCancels() throws Exception {
    // /slow replies after 800 ms, past the 200 ms timeout. Exactly one timeout failure must arrive
    // and nothing else within the next 1500 ms, by which time the slow reply would have come.
    quic.request(post("/slow", "{}").setTimeout(200), callback);
    assertEquals(RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue(), result());
    assertNull(results.poll(1500, TimeUnit.MILLISECONDS));
    assertTrue(reported("header|state"));
  }

  @Test
  public void replyQueuedWhenTheTimeoutFiresIsNotDeliveredToo() throws Exception {
    // At 300 ms the /held headers are in and the body is being read. The callback thread is then
    // blocked, and ending the reply queues its success behind that block. The timeout at 1500 ms
    // must still deliver its failure, and once the thread is let go the queued success must be
    // dropped.
    quic.request(post("/held", "{}").setTimeout(1500), callback);
    sleep(300); // the reply's headers are read and its body is awaited
    CountDownLatch letGo = holdCallbackThread();
    endHeldReply.countDown(); // the held reply ends and its success waits behind the callback
    assertEquals(RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue(), result());
    letGo.countDown();
    assertNull(results.poll(1000, TimeUnit.MILLISECONDS));
  }

  @Test
  public void releaseFailsRequestsInFlightAndCreateWorksAgain() throws Exception {
    quic.request(post("/slow", "{}"), callback);
    seen.poll(5, TimeUnit.SECONDS);
    holdCallbackThread(); // the cancelled request's last callback waits: the engine won't shut down
    quic.release();
    // release must fail the in-flight request with UNKNOWN even though the engine refuses to shut
    // down. It must also print the workSize report with 1 in third place, and the later /slow
    // reply must not become a second result.
    assertEquals(UNKNOWN, result());
    assertTrue(reported("workSize|desc [0, 0, 1, CronetClient release]"));
    assertNull(results.poll(1500, TimeUnit.MILLISECONDS));

    quic.create();
    quic.request(post("/echo", "{}"), callback);
    assertEquals("{}", result());
  }

  @Test
  public void netLogRecordsRequestEventsToTheFile() throws Exception {
    File file = new File(folder.getRoot(), "netlog.json");
    assertFalse(quic.startNetLogToFile("", false));
    assertTrue(quic.startNetLogToFile(file.getPath(), true));
    quic.request(post("/echo", "{}"), callback);
    assertEquals("{}", result());
    assertTrue(quic.stopNetLog());
    JSONArray events = new JSONObject(Files.readString(file.toPath())).getJSONArray("events");
    assertEquals(base + "/echo", events.getJSONObject(0).getString("url"));
    assertEquals(200, events.getJSONObject(1).getInt("status"));

    quic.release();
    // With no engine after release, both starting and stopping the log return false.
    assertFalse(quic.startNetLogToFile(file.getPath(), true));
    assertFalse(quic.stopNetLog());
  }

  @Test
  public void uploadDataProviderSendsItsArrayChunked() throws Exception {
    BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    ICronetResultCallback result = new ICronetResultCallback() {
      @Override
      public void onResponse(byte[] data, boolean supportQuic) {
        replies.add(new String(data));
      }

      @Override
      public void onFailure(int code) {
        replies.add(code);
      }
    };
    CronetEngine engine = new CronetEngine.Builder(RuntimeEnvironment.getApplication()).build();
    String body = "{\"one\":1}".repeat(2000); // larger than one upload buffer
    engine.newUrlRequestBuilder(base + "/echo", new CronetReceiveCallBack("upload", result),
            Executors.newSingleThreadExecutor())
        .setHttpMethod("POST")
        .setUploadDataProvider(new CronetUploadDataProvider(body.getBytes()),
            Executors.newSingleThreadExecutor())
        .build()
        .start();
    assertTrue("reply is the body", body.equals(replies.poll(5, TimeUnit.SECONDS)));
    assertEquals("chunked", seen.poll().headers().getFirst("Transfer-Encoding"));
  }
}
