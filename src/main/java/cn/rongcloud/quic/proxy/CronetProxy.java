/*
 * Adapts the CronetClient singleton to the AbstractQuic plugin type. Initialization, engine
 * creation, requests, release, and starting and stopping the net log are all passed straight to
 * it.
 */
package cn.rongcloud.quic.proxy;

import android.content.Context;

import cn.rongcloud.quic.CronetClient;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.plugin.quic.AbstractQuic;

public final class CronetProxy extends AbstractQuic {
    public void init(Context context) {
        CronetClient.getInstance().init(context);
    }

    public void create() {
        CronetClient.getInstance().createEngine();
    }

    public void request(Request req, HttpClient.ResultCallback callback) {
        CronetClient.getInstance().request(req, callback);
    }

    @Override
    public void request(boolean requestLogReport, Request req, HttpClient.ResultCallback callback) {
        // The superclass handles the call first, then the same request is sent through
        // CronetClient, so both run on every call.
        super.request(requestLogReport, req, callback);
        CronetClient.getInstance().request(requestLogReport, req, callback);
    }

    public void request(byte[] data, HttpClient.ResultCallback callback) {
    }

    public void release() {
        CronetClient.getInstance().release();
    }

    public boolean startNetLogToFile(String fileName, boolean logAll) {
        // Returns whatever CronetClient reports for starting the log into fileName.
        return CronetClient.getInstance().startNetLogToFile(fileName, logAll);
    }

    public boolean stopNetLog() {
        return CronetClient.getInstance().stopNetLog();
    }
}
