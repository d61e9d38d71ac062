/*
 * Builds HTTP GET requests whose query combines caller data, per-request params and process-wide
 * constant params, and runs them on Util's thread pool. The static get and rpcGet factories build
 * the URL and call send at once, while create and rpcCreate return an unsent request so params or
 * headers can be set first. send appends data to mUrl and submits an AjaxExecutor. The executor
 * opens the connection through ensureConnector and hands an AjaxResponse to the Callback, which
 * must cycle it. POST is rejected, either by a throw from send or through onRequestError.
 */
package org.zaltarix;

import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AjaxRequest {
    private static String TAG = "AjaxRequest";
    private Callback mCall;
    public static String POST = "POST";
    public static String GET = "GET";
    private String mMethod;
    private String mUrl;
    private HttpURLConnection mConnector;
    private boolean aborted;
    private boolean mLoading;
    private static String sConstParams;
    /**
     * Shared by every request; setKey and setSessionKey change them and rebuild sConstParams.
     */
    private static String sDeveloperId, sMarketId, sSessionKey; 
    /**
     * Per-request params, created lazily; values are stored as their toString text and merged into
     * the query by send.
     */
    private Map<String, Object> mData;
    
    /**
     * Only non-null keys are added, unencoded. Example: developer id "d1", no market, session "s9"
     * gives "_v=1&di=d1&_s=s9".
     */
    public static void resetConstParam() {
        StringBuilder buf = new StringBuilder("_v=1");
        if(sDeveloperId != null) buf.append("&di=" + sDeveloperId);
        if(sMarketId != null) buf.append("&_m=" + sMarketId);
        if(sSessionKey != null) buf.append("&_s=" + sSessionKey);
        sConstParams = buf.toString();
    }

    public static void setKey(String developer_id, String marketid) {
        sDeveloperId = developer_id;
        sMarketId = marketid;
        resetConstParam();
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    /**
     * 发送请求时不保证url与请求发送的url完全一致。
     * 
     * @return
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * A null value removes the name, so passing null undoes an earlier setParam.
     */
    public void setParam(String name, Object value) {
        if (mData == null) mData = new HashMap<String, Object>(8);
        if (value == null) {
            mData.remove(name);
        } else {
            mData.put(name, value.toString());
        }
    }
    
    public Object getParam(String name) {
        return mData == null ? null : mData.get(name);
    }

    public void setUrl(String url) {
        mUrl = Util.normalizeUrl(url);
    }

    public void setCallback(Callback call) {
        mCall = call;
    }

    /**
     * 该请求对象是否处于执行状态。
     * 
     * @return
     */
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Package-private; AjaxExecutor sets it true while opening, connecting and dispatching, and
     * false in its finally block.
     */
    void setLoading(boolean value) {
        mLoading = value;
    }

    public AjaxRequest(String url, String method, Callback call) {
        setUrl(url);
        setMethod(method);
        setCallback(call);
    }
    
    /**
     * Varargs are turned into a query by Util.fillUrlParams and added to the URL. The request is
     * sent at once, so setParam has no chance to add to it.
     */
    public static AjaxRequest get(String url, Callback call, Object ... paramKeyAndvals) {
        if (paramKeyAndvals != null) {
            try {
				String query = Util.fillUrlParams(paramKeyAndvals);
				url = Util.appendQueryParams(url, query);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        AjaxRequest request = new AjaxRequest(url, GET, call);
        request.send(null);
        return request;
    }
    
    public static void setSessionKey(String session_key) {
        sSessionKey = session_key;
        resetConstParam();
    }
    
    /**
     * Here "method" is the remote method name passed to Util.apiUrl; the HTTP method is always
     * GET.
     */
    public static AjaxRequest rpcGet(String resource, String method, Callback call, Object ... paramKeyAndvals) {
        String query = null;
        if (paramKeyAndvals != null) {
            try {
                query = Util.fillUrlParams(paramKeyAndvals);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        String url = Util.appendQueryParams(Util.apiUrl(resource, method), query);
        AjaxRequest request = new AjaxRequest(url, GET, call);
        request.send(null);
        return request;
    }
    
    public static AjaxRequest rpcGet(String resource, String method, Callback call, HashMap<?, ?> params) {
        String query = Util.toQueryString(params);
        String url = Util.appendQueryParams(Util.apiUrl(resource, method), query);
        AjaxRequest request = new AjaxRequest(url, GET, call);
        request.send(null);
        return request;
    }
    
    /**
     * Unlike rpcGet this does not send; the caller sets params or headers and then calls send.
     */
    public static AjaxRequest rpcCreate(String resource, String method, Callback call) {
        return new AjaxRequest(Util.apiUrl(resource, method), GET, call);
    }

    public static AjaxRequest create(String url, String method, Callback call) {
        return new AjaxRequest(url, method, call);
    }

    /**
     * 将参数附加到URL上，并在线程池中执行请求。
     * 
     * @param data
     */
    public void send(Object data) {
        // isMap is taken before data may be replaced by a String, so when only mData is present,
        // the String branch below handles it.
        boolean isMap = data instanceof Map;
        if (mData != null) {
            // Instance params are written into the caller's own map and overwrite any same-named
            // keys there.
            if (isMap) {
                ((Map<Object, Object>) data).putAll(mData);
            } else if (data == null) {
                data = Util.toQueryString(mData);
            } else {
                // Other non-map data is joined to mData's query string with "&", so it must
                // already be in query form.
                data = data + "&" + Util.toQueryString(mData);
            }
        }
        
        // mUrl is rewritten in place, so a second send appends the same data again.
        if (data != null) {
            if (isMap) {
                // The GET and POST constants are matched by reference here; ensureConnector
                // compares ignoring case and then stores the constant itself.
                if (mMethod == GET) {
                    mUrl = Util.appendQueryParams(mUrl, (Map) data);
                } else if (mMethod == POST) {
                    throw new UnsupportedOperationException();
                } else {
                    throw new RuntimeException("Unknown method:" + mMethod);
                }
            } else if (data.getClass() == String.class) {
                if (mMethod == GET) {
                    mUrl = Util.appendQueryParams(mUrl, (String) data);
                } else if (mMethod == POST) {
                    throw new UnsupportedOperationException();
                } else {
                    throw new RuntimeException("Unknown method:" + mMethod);
                }
            } else {
                throw new RuntimeException("Unknown data type " + data.getClass().getName());
            }
        }
        try {
            // An empty URL only prints a stack trace; the request is still submitted and fails
            // later in the executor.
            if(mUrl.equals(""))
                new Throwable().printStackTrace();
            // If submitting to the pool throws, the error goes to onRequestError instead of out of
            // send.
            Util.getThreadPool().execute(new AjaxExecutor(this, mConnector, mCall));
        } catch (Exception e) {
            if (mCall != null) {
                mCall.onRequestError(e);
            }
        }
    }

    /**
     * This creates the connection right away, fixing the URL with sConstParams appended. Data
     * given to send afterwards changes mUrl but not this connection.
     */
    public AjaxRequest setHeader(String name, String value) throws MalformedURLException, IOException {
        ensureConnector();
        mConnector.setRequestProperty(name, value);
        return this;
    }

    public HttpURLConnection getConnector() throws MalformedURLException, IOException {
        ensureConnector();
        return mConnector;
    }

    /**
     * A connector must already exist, made by setHeader, getConnector or the running executor. The
     * flag makes the executor return after connect without dispatching a response.
     */
    public void abort() {
        mConnector.disconnect();
        aborted = true;
    }

    public boolean isAbort() {
        return aborted;
    }

    /**
     * Runs at most once per request: sConstParams is appended only when mConnector is first
     * created. The connection uses 30 s connect and read timeouts and "Connection: close".
     */
    private void ensureConnector() throws MalformedURLException, IOException {
        if (mConnector == null) {
            if (sConstParams != null) mUrl = Util.appendQueryParams(mUrl, sConstParams);

            if (GET.equalsIgnoreCase(mMethod)) {
                // Storing the constant makes later reference checks against GET succeed.
                mMethod = GET;
                mConnector = (HttpURLConnection) new URL(mUrl).openConnection();
                mConnector.setConnectTimeout(30000);
                mConnector.setReadTimeout(30000);
                mConnector.setRequestMethod(mMethod);
                mConnector.setRequestProperty("Connection", "close");
            } else if (POST.equalsIgnoreCase(mMethod)) {
                mMethod = POST;
                // 暂不支持POST
                throw new UnsupportedOperationException();
            } else {
                throw new RuntimeException("Unknown connector:" + mMethod);
            }
        }
    }

    private static class AjaxExecutor implements Runnable {
        private AjaxRequest mReq;
        private Callback mCall;

        public AjaxExecutor(AjaxRequest req, HttpURLConnection connector, Callback cb) {
            mCall = cb;
            mReq = req;
        }

        /**
         * Order: mark loading, create connector, onRequestOpen, connect, check abort, build the
         * response, then dispatch it or drain it.
         */
        public void run() {
            AjaxResponse ares = null;
            try {
                mReq.setLoading(true);
                mReq.ensureConnector();
                // Called before connect, so the callback can still change the connection, for
                // example its headers.
                if(mCall != null) mCall.onRequestOpen(mReq);
                mReq.mConnector.connect();
                // After an abort the method returns with no callback and no response object; the
                // finally block still clears loading.
                if(mReq.aborted) return;
                ares = AjaxResponse.obtain(mReq);
                // With a callback the response belongs to it, and returning skips the drain below.
                // An exception thrown by onResponse is caught below, so the callback also gets
                // onRequestError and the response is cycled there.
                if(mCall != null) {
                    // 回调负责释放响应对象
                    mCall.onResponse(ares);
                    return;
                }
            } catch (Exception e) {
                // The error path notifies, then disconnects and cycles any response even if
                // onRequestError throws.
                try {
                    if (mCall != null) {
                        mCall.onRequestError(e);
                    }
                } finally {
                    if (mReq.mConnector != null) {
                        mReq.mConnector.disconnect();
                    }
                    if (ares != null) ares.cycle();
                }
                return;
            } finally {
                mReq.setLoading(false);
            }
            // Only reached when there is no callback. The body is read fully and read errors are
            // ignored before the response is cycled.
            try {
                // 没有回调时，完整读取响应内容
                ares.getText();
            } catch (Exception e) {
            } finally {
                ares.cycle();
            }
        }
    }

    /**
     * onResponse receives a response the callback is responsible for cycling; onRequestError
     * covers both submit and execution failures.
     */
    public static interface Callback {
        public void onRequestOpen(AjaxRequest req);
        public void onResponse(AjaxResponse resNeededCycled);
        public void onRequestError(Exception ex);
    }
    
    /**
     * Each instance posts itself to Util.UI_HANDLER and keeps one pending result in mEx or mRes,
     * so it serves one request at a time.
     */
    public static abstract class UICallback implements Callback, Runnable {
        private Exception mEx;
        private AjaxResponse mRes;

        /**
         * 由子类重写本方法实现UI处理。本方法幷不在主UI线程中运行。避免重度UI操作。
         * 
         * @param req
         */
        public void onRequestOpen(AjaxRequest req) {
        }

        /**
         * The body is read here on the worker thread before the post, so onUIResponse has the text
         * without network I/O.
         */
        public void onResponse(AjaxResponse res) {
            mRes = res;
            // 开始读取数据
            res.getText();
            Message.obtain(Util.UI_HANDLER, this).sendToTarget();
        }

        public void onRequestError(Exception ex) {
            mEx = ex;
            Message.obtain(Util.UI_HANDLER, this).sendToTarget();
        }
        

        /**
         * An error takes priority and clears mEx. On success the response is cycled only after
         * onUIResponse, or onUIRequestError for its exception, has returned.
         */
        public void run() {
            if (!Util.isUIThread()) throw new IllegalStateException("\u5e94\u8be5\u5728UI\u7ebf\u7a0b\u4e2d\u8c03\u7528\u672c\u65b9\u6cd5\u3002");
            if (mEx != null) {
                onUIRequestError(mEx);
                mEx = null;
            } else {
                try {
                    onUIResponse(mRes);
                } catch (Exception ex) {
                    onUIRequestError(ex);  // 内部顺序不可更改。因为UI处理时，很可能需要使用到AjaxResponse，因此，在onUIResponse返回前，AjaxResponse不能被释放。
                }
                if (mRes != null) {
                    mRes.cycle();
                    mRes = null;
                }
            }
        }

        /**
         * 实现本方法以处理UI界面的更新。
         * 
         * @param res
         */
        public abstract void onUIResponse(AjaxResponse res);

        public abstract void onUIRequestError(Exception ex);

    }
}
