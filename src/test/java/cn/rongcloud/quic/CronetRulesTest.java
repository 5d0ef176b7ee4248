/*
 * Checks three rules of the QUIC module without a network: how CronetReceiveCallBack turns an
 * engine failure into an RTC error code, how TimerUtils handles a repeated start and a zero delay,
 * and that QuicVersion reports the build's version name.
 */
package cn.rongcloud.quic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.rongcloud.net.CronetException;
import cn.rongcloud.net.NetworkException;
import cn.rongcloud.net.QuicException;
import cn.rongcloud.quic.utils.QuicVersion;
import cn.rongcloud.quic.utils.work.TimerUtils;
import cn.rongcloud.rtc.base.RTCErrorCode;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class CronetRulesTest {
  private static final int HTTP = RTCErrorCode.RongRTCCodeHttpError.getValue();
  private static final int TIMEOUT = RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue();
  private static final int UNAVAILABLE = RTCErrorCode.RongRTCCodeNetworkUnavailable.getValue();

  /**
   * Calls onFailed directly with a null request and null response info, and returns the code the
   * callback reports; the one-element array lets the anonymous callback write it, and 0 comes back
   * if onFailure never runs.
   */
  private static int failureCode(CronetException error) {
    int[] code = new int[1];
    new CronetReceiveCallBack("id", new ICronetResultCallback() {
      @Override
      public void onResponse(byte[] data, boolean supportQuic) {
      }

      @Override
      public void onFailure(int failure) {
        code[0] = failure;
      }
    }).onFailed(null, null, error);
    return code[0];
  }

  @Test
  public void networkErrorCodesAreMapped() {
    // A plain CronetException and public code 5 give the HTTP error, 6 the timeout, 2 and 3
    // network unavailable; for a QuicException the detailed code decides, so code 3 with detail
    // TIMEOUT gives TIMEOUT.
    assertEquals(HTTP, failureCode(new CronetException("callback", null)));
    assertEquals(HTTP, failureCode(new NetworkException("closed", 5, 0)));
    assertEquals(TIMEOUT, failureCode(new NetworkException("timed out", 6, 0)));
    assertEquals(UNAVAILABLE, failureCode(new NetworkException("disconnected", 2, 0)));
    assertEquals(UNAVAILABLE, failureCode(new NetworkException("changed", 3, 0)));
    assertEquals(TIMEOUT, failureCode(new QuicException("changed", 3, 0, TIMEOUT)));
    assertEquals(HTTP, failureCode(new QuicException("quic", 10, 0, HTTP)));
    assertEquals(UNAVAILABLE, failureCode(new NetworkException("other", 11, UNAVAILABLE)));
  }

  @Test
  public void timerSchedulesOnlyItsFirstStartAndZeroMeansTheDefault() throws Exception {
    BlockingQueue<String> fired = new LinkedBlockingQueue<>();
    TimerUtils timer = new TimerUtils();
    timer.startTimer(50, "first", fired::add);
    // This start must be ignored while the first is pending: had it been scheduled, its 10 ms
    // delay would put "second" in the queue before "first".
    timer.startTimer(10, "second", fired::add);
    assertEquals("first", fired.poll(2, TimeUnit.SECONDS));
    assertNull(fired.poll(200, TimeUnit.MILLISECONDS));
    timer.release();

    // After release, a zero delay is expected to mean a default longer than 300 ms, so nothing
    // fires within the poll.
    timer.startTimer(0, "default", fired::add);
    assertNull(fired.poll(300, TimeUnit.MILLISECONDS));
    timer.release();
  }

  @Test
  public void versionIsTheBuildVersion() {
    assertEquals("5.3.5.1", QuicVersion.getVersion());
    assertEquals(BuildConfig.VERSION_NAME, QuicVersion.getVersion());
  }
}
