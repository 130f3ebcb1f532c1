/*
 * Holds one process-wide OkHttpClient. The timeout overload derives a new client through
 * newBuilder, which shares the original's connection pool and dispatcher while applying its own
 * connect and read timeouts in milliseconds.
 */
package app.files;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    public static OkHttpClient sharedClient;
    static {
        sharedClient = new OkHttpClient();
    }

    public static OkHttpClient getSharedHttpClient() {
        return sharedClient;
    }

    public static OkHttpClient getSharedHttpClient(long connectTimeoutMs, long readTimeoutMs) {
        return sharedClient.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
