/*
 * Runs one authenticated JSON POST off the main thread and hands the outcome back on it. The
 * constructor serializes the fields and wraps post in a FutureTask. The caller runs that task on a
 * thread from threadFactory. post does the HTTP exchange and queues the result on the main
 * Handler, where a subclass's deliver turns it into callback calls. The cancel override and that
 * queued step share the cancelled flag.
 */
package a;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * One POST of JSON fields to the payment server. The caller starts it with
 * {@code threadFactory.newThread(task).start()}. The reply body, or the failure, is handed on
 * on the main thread, and not at all once {@code task.cancel} has been called.
 */
public abstract class TransactionRequest {

    /**
     * Threads from Executors.defaultThreadFactory are non-daemon, so a running request keeps the
     * JVM alive until it ends.
     */
    public final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    public final FutureTask<Void> task;

    protected final PaymentCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel and read on the main thread, hence volatile.
     */
    private volatile boolean cancelled;

    protected TransactionRequest(PaymentCallback callback, String url, String bearerToken, Map<String, String> fields) {
        this.callback = callback;
        String body = new Gson().toJson(fields);
        // post returns nothing, so the task's result is the fixed null; a FutureTask runs its body
        // at most once.
        task = new FutureTask<Void>(() -> post(url, bearerToken, body), null) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Set even when the task has already finished and super.cancel returns false, so a
                // reply already queued on the main thread is still dropped.
                cancelled = true;
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }

    /** Runs on the main thread with the reply body, or with the failure and no body. */
    protected abstract void deliver(String reply, Exception failure);

    private void post(String url, String bearerToken, String body) {
        String reply = null;
        Exception failure = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any code but 200 becomes an IOException caught below; this includes other 2xx codes
            // such as 201.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            reply = bytes.toString("UTF-8");
        } catch (Exception e) {
            failure = e;
        }
        // The lambda needs effectively final locals, and reply and failure are reassigned above.
        String result = reply;
        Exception error = failure;
        mainHandler.post(() -> {
            // The check runs when the main thread reaches this step, not when the step is queued.
            if (!cancelled) {
                deliver(result, error);
            }
        });
    }
}
