/*
 * Reports a Cronet request's current status for diagnostics. getUrlRequestState asks the request
 * for its status. When the listener answers, it logs the state name with the request identifier
 * through ReportUtil. The private overload turns the numeric state into that name.
 */
package cn.rongcloud.quic.utils;

import cn.rongcloud.net.UrlRequest;
import cn.rongcloud.rtc.utils.ReportUtil;

public final class QUICPluginUtils {

    /**
     * 实时获取UrlRequest状态
     *
     * @param urlRequest UrlRequest对象
     * @param requestIdentifier  请求的唯一标识
     */
    public static void getUrlRequestState(UrlRequest urlRequest, final String requestIdentifier) {
        if (urlRequest == null) {
            return;
        }
        try {
            // The state is logged from inside the listener, so the report happens only when
            // getStatus delivers a value.
            urlRequest.getStatus(new UrlRequest.StatusListener() {
                @Override
                public void onStatus(int state) {
                    // The tag fields header and state carry the identifier and the state name, in
                    // that order.
                    ReportUtil.libError(ReportUtil.TAG.HTTP_REQUEST, "header|state",
                            new Object[]{requestIdentifier, getUrlRequestState(state)});
                }
            });
        } catch (Exception e) {
            // Any exception from getStatus is printed and swallowed, so status reporting cannot
            // throw into the caller's failure handling.
            e.printStackTrace();
        }
    }

    private static String getUrlRequestState(int state) {
        String stateName = "";
        // Codes -1 through 14 have names; any other value is logged as its decimal text, e.g. 15
        // becomes "15".
        switch (state) {
            case -1:
                stateName = "invalid";
                break;
            case 0:
                stateName = "idle";
                break;
            case 1:
                stateName = "waiting_for_stalled_socket_pool";
                break;
            case 2:
                stateName = "waiting_for_available_socket";
                break;
            case 3:
                stateName = "waiting_for_delegate";
                break;
            case 4:
                stateName = "waiting_for_cache";
                break;
            case 5:
                stateName = "downloading_pac_file";
                break;
            case 6:
                stateName = "resolving_proxy_for_url";
                break;
            case 7:
                stateName = "resolving_host_in_pac_file";
                break;
            case 8:
                stateName = "establishing_proxy_tunnel";
                break;
            case 9:
                stateName = "resolving_host";
                break;
            case 10:
                stateName = "connecting";
                break;
            case 11:
                stateName = "ssl_handshake";
                break;
            case 12:
                stateName = "sending_request";
                break;
            case 13:
                stateName = "waiting_for_response";
                break;
            case 14:
                stateName = "reading_response";
                break;
            default:
                stateName = state + "";
        }
        return stateName;
    }
}
