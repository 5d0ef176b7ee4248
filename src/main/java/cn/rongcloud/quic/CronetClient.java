/*
 * Process-wide client that sends HTTP requests through a QUIC- and HTTP/2-capable engine and
 * reports each step. The client must be set up with init and then createEngine; these build the
 * engine, a single-thread executor for callbacks, a single-thread executor for body reads, and a
 * map of in-flight works keyed by a random UUID. Each request turns its body (optionally gzipped)
 * into a buffer-backed upload provider and starts the request. Response, failure and timeout all
 * race to remove the work from that map, and only the winner reaches the caller's callback.
 * release fails every pending work and shuts everything down.
 */
package cn.rongcloud.quic;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.rongcloud.net.CronetEngine;
import cn.rongcloud.net.ExperimentalCronetEngine;
import cn.rongcloud.net.UploadDataProvider;
import cn.rongcloud.net.UrlRequest;
import cn.rongcloud.quic.utils.QUICPluginUtils;
import cn.rongcloud.quic.utils.work.CronetWork;
import cn.rongcloud.quic.utils.work.ICronetWorkTimeoutListener;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.media.http.RequestDataType;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.GZIPUtils;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CronetClient {

  private final String THREAD_NAME_CRONET_TASK = "CronetTaskThread";
  private final String THREAD_NAME_CRONET_UPLOAD_DATA = "CronetUploadDataThread";
  /**
   * Sent only when the request enables gzip, which matches the body being compressed in
   * requestInternal.
   */
  private final String HEADER_FIELD_CONTENT_ENCODING = "Content-Encoding";
  private final String CONTENT_ENCODING_GZIP = "gzip";
  private Context mContext;
  private CronetEngine mCronetEngine;
  private ThreadPoolExecutor mThreadPoolExecutor;
  private ThreadPoolExecutor mUploadDataThreadPoolExecutor;
  private LinkedBlockingQueue<Runnable> mTaskLinkedBlockingQueue;
  private LinkedBlockingQueue<Runnable> mUploadDataLinkedBlockingQueue;
  /**
   * An entry means the request's result has not yet been delivered; removing it claims the right
   * to deliver that result.
   */
  private ConcurrentHashMap<String, CronetWork> mConcurrentHashMap; // <uuid, CronetWork>

  private static final String PROTOCOL_TYPE_HTTP3 = "HTTP3";
  private static final String PROTOCOL_TYPE_HTTP2 = "HTTP2";

  /**
   * Holder idiom: the instance is built when getInstance first touches Holder, and class
   * initialization makes that thread-safe.
   */
  private static class Holder {
    private static CronetClient instance = new CronetClient();
  }

  public static CronetClient getInstance() {
    return Holder.instance;
  }

  private CronetClient() {
  }

  /**
   * Must run before createEngine, which refuses to build anything while the context is null.
   */
  public void init(Context context) {
    mContext = context;
    FinLog.d("httpRequest", "init");
  }

  /**
   * A second call while an engine exists only reports an error and keeps the first engine, so
   * release must run before rebuilding.
   */
  public void createEngine() {
    if (mContext == null) {
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "desc", new Object[]{"context is empty"});
      return;
    }
    if (mCronetEngine != null) {
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "desc", new Object[]{"CronetEngine is not null"});
      return;
    }
    // 1、创建线程池
    ThreadFactory threadFactoryTask = new ThreadFactory() {
      public Thread newThread(Runnable r) {
        return new Thread(r, THREAD_NAME_CRONET_TASK);
      }
    };
    ThreadFactory uploadDataThreadFactory = new ThreadFactory() {
      public Thread newThread(Runnable r) {
        return new Thread(r, THREAD_NAME_CRONET_UPLOAD_DATA);
      }
    };
    mTaskLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
    // One thread with an unbounded queue, so request callbacks run one at a time in submission
    // order.
    mThreadPoolExecutor = new ThreadPoolExecutor(1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        mTaskLinkedBlockingQueue,
        threadFactoryTask);
    // 2、创建onUploadDataProvider线程池
    mUploadDataLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
    // Body reads get their own thread, so they do not queue behind response callbacks.
    mUploadDataThreadPoolExecutor = new ThreadPoolExecutor(1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        mUploadDataLinkedBlockingQueue,
        uploadDataThreadFactory);
    // 3、创建CronetEngine
    mCronetEngine = createCronetEngine(mContext);
    // 4、创建请求任务缓存
    mConcurrentHashMap = new ConcurrentHashMap<String, CronetWork>();
    ReportUtil.libStatus(ReportUtil.TAG.HTTP_REQUEST, "desc", new Object[]{"createEngine"});
  }

  /**
   * Queue sizes and the pending-work count are captured before clearing so they can be reported at
   * the end. Every field is nulled so createEngine can build everything again. Until it does,
   * requestInternal fails with UnknownError because the engine is null.
   */
  public void release() {
    int receiveDataQueueSize = 0;
    if (mTaskLinkedBlockingQueue != null) {
      receiveDataQueueSize = mTaskLinkedBlockingQueue.size();
      mTaskLinkedBlockingQueue.clear();
      mTaskLinkedBlockingQueue = null;
    }
    int uploadDataQueueSize = 0;
    if (mUploadDataLinkedBlockingQueue != null) {
      uploadDataQueueSize = mUploadDataLinkedBlockingQueue.size();
      mUploadDataLinkedBlockingQueue.clear();
      mUploadDataLinkedBlockingQueue = null;
    }
    int workSize = 0;
    if (mConcurrentHashMap != null) {
      workSize = mConcurrentHashMap.size();
      if (workSize > 0) {
        for (Map.Entry<String, CronetWork> workEntry : mConcurrentHashMap.entrySet()) {
          CronetWork tmpWork = workEntry.getValue();
          if (tmpWork == null) {
            break;
          }
          // Each pending work's caller gets UnknownError before its request is cancelled.
          if (tmpWork.getCallBack() != null) {
            tmpWork.getCallBack().onFailure(RTCErrorCode.UnknownError.getValue());
          }
          tmpWork.release();
          if (tmpWork.getUrlRequest() != null) {
            tmpWork.getUrlRequest().cancel();
          }
        }
      }
      mConcurrentHashMap.clear();
      mConcurrentHashMap = null;
    }
    // Runs while the engine still exists; once the engine is null, stopNetLog returns false.
    stopNetLog();
    if (mCronetEngine != null) {
      try {
        // An exception here is only printed; the field is cleared either way.
        mCronetEngine.shutdown();
      } catch (Exception e) {
        e.printStackTrace();
      }
      mCronetEngine = null;
    }
    if (mThreadPoolExecutor != null) {
      mThreadPoolExecutor.shutdownNow();
      mThreadPoolExecutor = null;
    }
    if (mUploadDataThreadPoolExecutor != null) {
      mUploadDataThreadPoolExecutor.shutdownNow();
      mUploadDataThreadPoolExecutor = null;
    }
    // 上报table：receiveDataQueueSize|uploadDataQueueSize|workSize|desc
    ReportUtil.libStatus(ReportUtil.TAG.HTTP_REQUEST,
        "receiveDataQueueSize|uploadDataQueueSize|workSize|desc",
        new Object[]{receiveDataQueueSize, uploadDataQueueSize, workSize, "CronetClient release"});
  }

  private CronetEngine createCronetEngine(Context context) {
    CronetEngine.Builder builder = new CronetEngine.Builder(context);
    // HTTP/2, Brotli and QUIC are all enabled on the engine that createEngine uses.
    builder.enableHttp2(true)
        .enableBrotli(true)
        .enableQuic(true);
    return builder.build();
  }

  private CronetEngine createExperimentalCronetEngine(Context context) {
    File file = null;
    try {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      file = File.createTempFile("ssl_key_log_file", "", dir);
      FinLog.e("httpRequest", "file : " + file.getPath());
    } catch (Exception e) {
      e.printStackTrace();
    }
    ExperimentalCronetEngine.Builder builder = new ExperimentalCronetEngine.Builder(context);
    // HTTP/2 is off and QUIC on, with a JSON option naming a temporary file in the public
    // Downloads directory.
    builder.enableHttp2(false);
    builder.enableQuic(true);
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("ssl_key_log_file", file.getPath());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    builder.setExperimentalOptions(jsonObject.toString());
    return builder.build();
  }

  private UrlRequest createUrlRequest(
      CronetEngine cronetEngine,
      Request request,
      UrlRequest.Callback callback,
      UploadDataProvider uploadDataProvider,
      Executor executor) {
    String url = request.url();
    if(!url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("http")) {
      url = "https://" + url;
    }
    UrlRequest.Builder builder = cronetEngine.newUrlRequestBuilder(
        url,
        callback,
        executor);
    builder.setPriority(4);//指定请求的优先级(最高),满足该请求所需的带宽和资源会被首先提供
    builder.setHttpMethod(request.method());
    // A provider is always set, because requestInternal never builds an empty body, and its reads
    // run on the upload executor.
    builder.setUploadDataProvider(uploadDataProvider, mUploadDataThreadPoolExecutor);
    // The fixed JSON headers are added first, then the request's own headers; entries with a null
    // key or value are skipped.
    builder.addHeader("Accept", "application/json;charset=UTF-8");
    builder.addHeader("Content-Type", "application/json;charset=UTF-8");
    if (request.isGzipEnable()) {
      builder.addHeader(HEADER_FIELD_CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
    }
    if (request.getHeaders() != null && request.getHeaders().getHeaders() != null) {
      for (Map.Entry<String, String> stringEntry : request.getHeaders().getHeaders().entrySet()) {
        if (stringEntry.getKey() != null && stringEntry.getValue() != null) {
          builder.addHeader(stringEntry.getKey(), stringEntry.getValue());
        }
      }
    }
    return builder.build();
  }

  /**
   * One field for the whole client: it is set just before each request starts and read by result
   * callbacks to report elapsed time.
   */
  private long mStartTime = 0L;

  /**
   * The request is checked, reported, and turned into a body buffer, a CronetWork, a timeout
   * listener and a result callback. The work is registered and the request started.
   */
  private void requestInternal(
      boolean requestLogReport,
      Request request,
      HttpClient.ResultCallback callback) {
    // 0、参数非空校验
    if (request == null) {
      if (callback != null) {
        callback.onFailure(RTCErrorCode.RongRTCCodeParameterError.getValue());
      }
      return;
    }
    // The request's header string serves as its identifier in every log and report below.
    String requestIdentifier = request.getRequestHeaders();
    String url = request.url();
    boolean isGzipEnable = request.isGzipEnable();
    // 上报table：url|header|protocolType|isGzipEnable
    if (requestLogReport) {
      ReportUtil.libTask(ReportUtil.TAG.HTTP_REQUEST,
          "url|header|protocolType|isGzipEnable",
          new Object[]{url, requestIdentifier, PROTOCOL_TYPE_HTTP3, isGzipEnable});
    }
    if (TextUtils.isEmpty(url)) {
      if (callback != null) {
        callback.onFailure(RTCErrorCode.RongRTCCodeParameterError.getValue());
      }
      // 上报table：header|desc
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "header|desc",
          new Object[]{requestIdentifier, "url is empty"});
      return;
    }
    // The engine is null before createEngine and after release.
    if (mCronetEngine == null) {
      if (callback != null) {
        callback.onFailure(RTCErrorCode.UnknownError.getValue());
      }
      // 上报table：url|header|desc
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "url|header|desc",
          new Object[]{url, requestIdentifier, "CronetEngine is empty"});
      return;
    }
    // 1、请求数据非空校验
    byte[] requestBytes = new byte[1];
    if (request.getDataType() == RequestDataType.DATA_TYPE_STRING) {
      if (!TextUtils.isEmpty(request.body())) {
        requestBytes = request.body().getBytes();
      }
    } else {
      if (request.getByteBody() != null) {
        requestBytes = request.getByteBody();
      }
    }
    byte[] compressionContent = new byte[1];
    if (isGzipEnable) {
      byte[] bytes = GZIPUtils.compress(requestBytes);
      // If compression returns null, the body becomes the single zero byte, not the uncompressed
      // bytes.
      if (bytes != null) {
        compressionContent = bytes;
      }
    } else {
      compressionContent = requestBytes;
    }
    // 2、创建UrlRequest Upload Body Buffer
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(compressionContent.length);
    byteBuffer.put(compressionContent);//body
    byteBuffer.flip();
    // 3、创建上传数据提供者与数据接收回调
    String uuid = UUID.randomUUID().toString();
    CronetWork cronetWork = new CronetWork(uuid, requestIdentifier, callback);
    // The client-wide connect timeout applies unless the request sets a non-zero timeout.
    long delay = HttpClient.getDefault().CONNECT_TIME_OUT;
    if (request.getTimeout() != 0) {
      delay = request.getTimeout();
    }
    // An effectively final copy, so the anonymous listener can report it.
    long finalDelay = delay;
    ByteBufferUploadProvider uploadDataProvider =
        new ByteBufferUploadProvider(byteBuffer, cronetWork, delay, new ICronetWorkTimeoutListener() {
          @Override
          public void onTimeout(String uuid) {
            FinLog.e("httpRequest", "work timeouts->id :" + uuid);
            // Removing the work here makes a later releaseWork for the same uuid return false, so a
            // late result is not given too.
            CronetWork tmpWork = mConcurrentHashMap.remove(uuid);
            int errorCode = RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue();
            try {
              // A null here means a response or failure already removed the work, so only a report
              // is made and the caller is not notified again.
              if (tmpWork == null) {
                // 上报table：header|workId|desc
                ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "header|workId|desc",
                    new Object[]{requestIdentifier, uuid, "work not found"});
              } else {
                QUICPluginUtils.getUrlRequestState(tmpWork.getUrlRequest(), tmpWork.getRequestIdentifier());
                // 上报table：code|delay|header|protocolType
                ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "code|delay|header|protocolType",
                    new Object[]{errorCode, finalDelay, requestIdentifier, PROTOCOL_TYPE_HTTP3});
                if (tmpWork.getCallBack() != null) {
                  tmpWork.getCallBack().onFailure(errorCode);
                }
                tmpWork.release();
                tmpWork = null;
              }
            } catch (Exception e) {
              e.printStackTrace();
              // 上报table：code|delay|header|protocolType|exception
              ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "code|delay|header|protocolType|exception",
                  new Object[]{errorCode, finalDelay, requestIdentifier, PROTOCOL_TYPE_HTTP3, e.getMessage()});
              if (tmpWork != null) {
                if (tmpWork.getCallBack() != null) {
                  tmpWork.getCallBack().onFailure(errorCode);
                }
                tmpWork.release();
                tmpWork = null;
              }
            }
          }
        });
    // Both paths start with releaseWork, so only the first of response, failure or timeout to
    // remove the work is delivered.
    CronetReceiveCallBack requestCallBack = new CronetReceiveCallBack(request.getRequestHeaders(), new ICronetResultCallback() {
      @Override
      public void onResponse(byte[] dataByteArray, boolean containsAltSvcKey) {
        if (!releaseWork(uuid)) {
          return;
        }
        // 响应结果
        String result = GZIPUtils.uncompress(dataByteArray);
        if (result == null || TextUtils.isEmpty(result)) {
          result = new String(dataByteArray);
        }
        // 上报table：header|protocolType|rtt
        if (requestLogReport) {
          // The protocol is reported as HTTP3 only when the response carried the alt-svc key;
          // otherwise it is HTTP2.
          ReportUtil.libRes(ReportUtil.TAG.HTTP_REQUEST, "header|protocolType|rtt",
              new Object[]{requestIdentifier, containsAltSvcKey ? PROTOCOL_TYPE_HTTP3 : PROTOCOL_TYPE_HTTP2, (System.currentTimeMillis() - mStartTime)});
        }
        if (callback != null) {
          callback.onResponse(result);
        }
      }

      @Override
      public void onFailure(int errorCode) {
        if (!releaseWork(uuid)) {
          return;
        }
        ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "code|header|protocolType|rtt",
            new Object[]{errorCode, requestIdentifier, PROTOCOL_TYPE_HTTP3, (System.currentTimeMillis() - mStartTime)});
        if (callback != null) {
          callback.onFailure(errorCode);
        }
      }
    });
    // Callbacks run on the single task thread, and body reads run on the upload thread.
    UrlRequest urlRequest = createUrlRequest(mCronetEngine, request, requestCallBack, uploadDataProvider, mThreadPoolExecutor);
    // The request is stored on the work before registration, so the timeout path and release can
    // query or cancel it.
    cronetWork.setUrlRequest(urlRequest);
    mStartTime = System.currentTimeMillis();
    FinLog.w("httpRequest", "putWork->header : " + requestIdentifier + " , delay : " + finalDelay);
    // The work is registered before start, so a callback arriving right after start finds it in
    // the map.
    mConcurrentHashMap.put(uuid, cronetWork);
    // 4、urlRequest开始
    urlRequest.start();
  }

  /**
   * Safe to call after the timeout or release has already removed the work; returns false then, as
   * that work's result has already been given.
   */
  private boolean releaseWork(String uuid) {
    // ConcurrentHashMap.remove is atomic, so when callers race for the same UUID, only one gets
    // the work and a true result.
    CronetWork work = mConcurrentHashMap.remove(uuid);
    if (work == null) {
      return false;
    }
    work.release();
    return true;
  }

  // 对外暴露API：request & requestNotLogReport
  public void request(Request request, HttpClient.ResultCallback callback) {
    // All three entry points differ only in whether the task and response are reported.
    requestInternal(true, request, callback);
  }

  public void requestNotLogReport(Request request, HttpClient.ResultCallback callback) {
    requestInternal(false, request, callback);
  }
  public void request(boolean requestLogReport, Request request, HttpClient.ResultCallback callback) {
    requestInternal(requestLogReport, request, callback);
  }
  /**
   * 停止网络日志记录并刷新日志文件里的内容
   * */
  public boolean stopNetLog() {
    // 上报table：desc
    ReportUtil.libTask(ReportUtil.TAG.QUIC_NET_LOG, "desc", new Object[]{"stopNetLog"});
    if(mCronetEngine == null) {
      // 上报table：desc
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "desc", new Object[]{"stopNetLogException mCronetEngine is empty"});
      return false;
    }
    boolean result = false;
    try {
      // true only when the engine did not throw; the result report is made in both cases.
      mCronetEngine.stopNetLog();
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
      // 上报table：desc
      ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "desc", new Object[]{"stopNetLogException mCronetEngine is empty"});
    }
    // 上报table：desc
    ReportUtil.libRes(ReportUtil.TAG.QUIC_NET_LOG, "desc", new Object[]{"stopNetLog"});
    return result;
  }

  /**
   * 启动网络事件的录制到文件。
   *
   * @param fileName 将日志写入的文件的完整路径和文件名
   * @param logAll   日志是记录所有细节, 还是先做初步的记录
   */
  public boolean startNetLogToFile(String fileName, boolean logAll) {
    // 上报table：desc|fileName|logAll
    ReportUtil.libTask(ReportUtil.TAG.QUIC_NET_LOG,
        "desc|fileName|logAll",
        new Object[]{"startNetLogToFile", fileName, logAll});
    // An empty name fails before the engine is touched.
    if (TextUtils.isEmpty(fileName)) {
      // 上报table：desc
      ReportUtil.libError(ReportUtil.TAG.QUIC_NET_LOG, "desc", new Object[]{"startNetLogToFile fileName is empty"});
      return false;
    }
    if(mCronetEngine == null) {
      // 上报table：desc
      ReportUtil.libError(ReportUtil.TAG.QUIC_NET_LOG, "desc", new Object[]{"startNetLogToFile mCronetEngine is empty"});
      return false;
    }
    boolean result = false;
    try {
      // Both the path and the detail flag go unchanged to the engine, and any exception is turned
      // into a false result.
      mCronetEngine.startNetLogToFile(fileName, logAll);
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
      // 上报table：desc
      ReportUtil.libError(ReportUtil.TAG.QUIC_NET_LOG, "desc", new Object[]{"startNetLogToFileException:" + e.getMessage()});
    }
    // 上报table：desc
    ReportUtil.libRes(ReportUtil.TAG.QUIC_NET_LOG, "desc", new Object[]{"startNetLogToFile"});
    return result;
  }
}
