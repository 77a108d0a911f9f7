// Stand-in for the ansen HTTP library, which is not served: downloadFile fetches the URL with
// OkHttp (adding the given headers, which may be null), writes the body to savePath and reports
// progress to the ProgressUIListener on the main thread. A failed download is logged and the
// partial file deleted; the listener then gets no finish.
package com.ansen.http.net;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ansen.http.entity.HttpConfig;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HTTPCaller {
    private static final HTTPCaller INSTANCE = new HTTPCaller();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private HttpConfig config = new HttpConfig();

    public static HTTPCaller getInstance() { return INSTANCE; }

    public void setHttpConfig(HttpConfig config) { this.config = config != null ? config : new HttpConfig(); }

    public void downloadFile(String url, final String savePath, Map<String, String> headers, final ProgressUIListener listener) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) { log("bad download url", new IllegalArgumentException(url)); return; }
        Request.Builder rb = new Request.Builder().url(parsed);
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) rb.addHeader(e.getKey(), e.getValue());
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { log("download failed: " + url, e); }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(savePath);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    save(body, file, listener);
                } catch (IOException e) {
                    file.delete();
                    log("download failed: " + url, e);
                }
            }
        });
    }

    private void save(ResponseBody body, File file, final ProgressUIListener listener) throws IOException {
        final long total = body.contentLength();
        if (listener != null) main.post(() -> listener.onUIProgressStart(total));
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        long start = SystemClock.elapsedRealtime(), lastReport = 0, done = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= 100) {
                    lastReport = now;
                    report(listener, done, total, now - start);
                }
            }
        }
        report(listener, done, total, SystemClock.elapsedRealtime() - start);
        if (listener != null) main.post(listener::onUIProgressFinish);
        log("downloaded " + done + " bytes to " + file, null);
    }

    private void report(final ProgressUIListener listener, final long done, final long total, long elapsedMs) {
        if (listener == null) return;
        final float percent = total > 0 ? (float) done / total : 0f;
        final float speed = elapsedMs > 0 ? done * 1000f / elapsedMs : 0f;
        main.post(() -> listener.onUIProgressChanged(done, total, percent, speed));
    }

    private void log(String msg, Throwable t) {
        if (t != null) Log.e(config.getTagName(), msg, t);
        else if (config.isDebug()) Log.d(config.getTagName(), msg);
    }
}
