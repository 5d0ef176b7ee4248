/*
 * Plays the host by hand: sends a plain JSON request and a gzipped one through CronetProxy to the
 * url system property, prints each outcome to standard error and releases the engine. It asserts
 * nothing, and each send waits for its callback before the next starts.
 */
package cn.rongcloud.quic.proxy;

import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.plugin.quic.AbstractQuic;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host: loads the plug-in, sends one JSON request and one gzipped one to -Durl, prints
 * each result, then releases. Run: mvn -B -q test -Dtest=HostExample -Durl=http://127.0.0.1:8090/rtc
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test
  public void run() throws Exception {
    // Without -Durl it targets local port 8090; if nothing listens there, both sends end in
    // onFailure.
    String url = System.getProperty("url", "http://127.0.0.1:8090/rtc");
    AbstractQuic quic = new CronetProxy();
    quic.init(RuntimeEnvironment.getApplication());
    quic.create();
    send(quic, new Request(url, "POST", "{\"roomId\":\"demo\",\"action\":\"join\"}"), "text");
    send(quic, new Request(url, "POST", "{\"roomId\":\"demo\",\"action\":\"leave\"}").setGzipEnable(true), "gzip");
    quic.release();
  }

  private static void send(AbstractQuic quic, Request request, String name) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    quic.request(request, new HttpClient.ResultCallback() {
      @Override
      public void onResponse(String result) {
        System.err.println("[host] " + name + " onResponse: " + result);
        done.countDown();
      }

      @Override
      public void onFailure(int errorCode) {
        System.err.println("[host] " + name + " onFailure: " + errorCode);
        done.countDown();
      }
    });
    // The wait is bounded, so a callback that never comes costs at most 30 seconds, and release
    // still runs afterwards.
    done.await(30, TimeUnit.SECONDS);
  }
}
