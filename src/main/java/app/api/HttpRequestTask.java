/*
 * Performs one blocking HTTP call on the background side of an SsAsyncTask and reports the outcome
 * to a ResponseHandler. The constructor supplies the optional context and the OkHttpClient.
 * setParam supplies the URL, body and handler, and must be called before the task is executed.
 * Each run ends in exactly one handler call: the response text on success, or false with null on
 * any failure.
 */
package app.api;

import android.content.Context;

import app.files.DebugLog;
import app.files.SSPatcher;
import app.files.SsAsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestTask extends SsAsyncTask<Long, Long, Long> {
    public RequestBody body = null;
    public String url = "";
    public Context context = null;
    public ResponseHandler handler = null;
    public OkHttpClient client = null;

    public interface ResponseHandler {
        void handleResponse(boolean success, String response);
    }

    /**
     * HttpRequestTask
     *
     * @param context : It's nullable. If context != null, the availability of connection to internet will be checked to prevent unnecessary execution.
     * @param client : The client used to send the request.
     */
    public HttpRequestTask(Context context, OkHttpClient client)
    {
        this.context = context;
        this.client = client;
    }

    public void setParam (String url, RequestBody body, ResponseHandler handler)
    {
        this.body = body;
        this.url = url;
        this.handler = handler;
    }

    @Override
    public Long doInBackground(Long... params) {
        String responseBody;
        try {
            if (context != null && !SSPatcher.isNetworkAvailable(context)) {
                throw new IllegalStateException("Network is not available");
            }
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // A body switches the request to POST; without one the builder's default GET is used.
            if (body != null) requestBuilder.post(body);

            Request request = requestBuilder.build();
            // try-with-resources closes the response even when the status check below throws.
            try (Response response = this.client.newCall(request).execute()) {
                // Non-2xx statuses become an exception, so they take the same failure path as
                // network errors.
                if (!response.isSuccessful()) throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
                responseBody = response.body().string();
            }
        }
        catch (Exception e) {
            // Every failure, including a missing network, an invalid URL or an unsuccessful
            // status, reaches the handler as false with null; an exception thrown by the handler
            // here is swallowed.
            DebugLog.debug("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
            try {
                handler.handleResponse(false, null);
            } catch (Exception ignored) {
            }
            return null;
        }
        // Kept outside the try, so an exception thrown by the handler on success is not reported
        // to it again as a failure.
        handler.handleResponse(true, responseBody);
        return null;
    }
}
