/*
 * Stand-in for xUtils' HttpUtils (com.lidroid.xutils): a small HTTP client over
 * java.net.HttpURLConnection, so the JVM's proxy settings (http.proxyHost/http.proxyPort) apply.
 * send() runs the request on a background thread and reports on the main looper; sendSync()
 * runs it on the calling thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    private static final int TIMEOUT_MS = 15000;

    /** Daemon threads, so pending requests never keep the process alive. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });

    public HttpUtils() {
    }

    /**
     * Calls onStart here, then requests on a background thread and posts onSuccess (2xx) or
     * onFailure (any other status, code = status; or no reply, code = 0) to the main looper.
     */
    public void send(final HttpRequest.HttpMethod method, final String url,
            final RequestParams params, final RequestCallBack<String> callBack) {
        callBack.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                final Reply reply = request(method, url, params);
                if (reply.isSuccess()) {
                    final ResponseInfo<String> info = new ResponseInfo<String>(reply.status, reply.body);
                    main.post(() -> callBack.onSuccess(info));
                } else {
                    final HttpException error = reply.toException();
                    main.post(() -> callBack.onFailure(error, error.getMessage()));
                }
            } catch (IOException e) {
                final HttpException error = new HttpException(e.getMessage(), e);
                main.post(() -> callBack.onFailure(error, e.getMessage()));
            }
        });
    }

    /** Requests on the calling thread; a non-2xx status or no reply throws HttpException. */
    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url,
            RequestParams params) throws HttpException {
        Reply reply;
        try {
            reply = request(method, url, params);
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
        if (!reply.isSuccess()) {
            throw reply.toException();
        }
        return new ResponseStream(reply.body);
    }

    /**
     * GET sends the headers only (HttpURLConnection would turn a GET with a body into a POST);
     * POST also sends the body as UTF-8.
     */
    private static Reply request(HttpRequest.HttpMethod method, String url,
            RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method.name());
            if (params != null) {
                for (String[] header : params.getHeaders()) {
                    conn.addRequestProperty(header[0], header[1]);
                }
            }
            if (method == HttpRequest.HttpMethod.POST) {
                String body = params == null ? null : params.getBodyContent();
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : readUtf8(in);
            return new Reply(status, body, conn.getResponseMessage());
        } finally {
            conn.disconnect();
        }
    }

    private static String readUtf8(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static final class Reply {
        final int status;
        final String body;
        final String statusMessage;

        Reply(int status, String body, String statusMessage) {
            this.status = status;
            this.body = body;
            this.statusMessage = statusMessage;
        }

        boolean isSuccess() {
            return status >= 200 && status < 300;
        }

        /** The message is the reply body, or the status message when the body is empty. */
        HttpException toException() {
            String msg = body.isEmpty() ? statusMessage : body;
            return new HttpException(status, msg);
        }
    }
}
