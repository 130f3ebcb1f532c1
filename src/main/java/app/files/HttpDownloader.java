/*
 * Downloads a URL with the shared OkHttp client in doInBackground, keeps the whole body in memory,
 * and hands the status code to the listener from onPostExecute. A connection or URL failure is
 * retried at once until the attempts run past the retry count. Any reply that arrives, even one
 * with an error status, ends the loop.
 */
package app.files;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one URL into memory on the executor given to execute, retrying failed connections up to
 * the retry count, and reports to its listener on the main thread.
 */
public class HttpDownloader extends SsAsyncTask<Void, Void, Integer> {
    public static final String LOG_TAG = "httpdownloader";

    /**
     * success is true for a 2xx reply. throughCache is always false: replies are never cached.
     */
    public interface DownloadCompleteListener {
        void onComplete(int resultCode, Boolean success, Boolean throughCache);
    }

    private final String url;
    private int retryCount = 0;
    private DownloadCompleteListener listener = null;
    /**
     * volatile because these are written on the executor thread and read on the main thread by the
     * getters and onPostExecute.
     */
    private volatile boolean success = false;
    private volatile byte[] httpByte = null;

    public HttpDownloader(String url) {
        this.url = url;
    }

    public void setOnDownloadCompleteListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public byte[] getHttpByte() {
        return httpByte;
    }

    public String getHttpText() {
        return httpByte == null ? null : new String(httpByte, StandardCharsets.UTF_8);
    }

    @Override
    public Integer doInBackground(Void... params) {
        // attempt counts from 0, so retryCount 2 allows three calls: failures at attempts 0 and 1
        // retry, and a failure at attempt 2 returns 0.
        for (int attempt = 0; ; attempt++) {
            // try-with-resources closes the response, and with it the body, on every path out of
            // the block.
            try (Response response = HttpClientHolder.getSharedHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                httpByte = response.body().bytes();
                success = response.isSuccessful();
                // An error status such as 404 returns here with no retry; its body is still kept,
                // and success is false.
                return response.code();
            } catch (IOException | IllegalArgumentException e) {
                DebugLog.e(LOG_TAG, url, e);
                if (attempt >= retryCount) {
                    // 0 is the no-reply code the listener receives; httpByte keeps whatever it
                    // held before.
                    return 0;
                }
            }
        }
    }

    @Override
    public void onPostExecute(Integer resultCode) {
        if (listener != null) {
            // resultCode is null when doInBackground threw something other than the caught types,
            // and it is then reported as 0.
            listener.onComplete(resultCode == null ? 0 : resultCode, success, false);
        }
    }
}
