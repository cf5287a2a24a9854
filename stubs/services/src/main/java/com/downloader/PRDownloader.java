// Stand-in for PRDownloader (com.mindorks.android:prdownloader) written for this app: downloads over HTTP with OkHttp.
package com.downloader;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Downloads run on background threads and report on the main Looper. When the system property
 * "wms.backend" is set (e.g. http://127.0.0.1:8080), each URL's scheme, host and port are replaced
 * by it and its path and query kept.
 */
public final class PRDownloader {
    private static OkHttpClient client = clientFor(PRDownloaderConfig.newBuilder().build());

    private PRDownloader() {
    }

    public static synchronized void initialize(Context context, PRDownloaderConfig config) {
        client = clientFor(config);
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    static synchronized OkHttpClient client() {
        return client;
    }

    /** The URL to fetch, pointed at "wms.backend" when that is set; throws IllegalArgumentException for a non-HTTP URL. */
    static HttpUrl resolve(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        String backend = System.getProperty("wms.backend");
        if (backend == null || backend.isEmpty()) return parsed;
        HttpUrl base = HttpUrl.get(backend);
        return parsed.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    private static OkHttpClient clientFor(PRDownloaderConfig config) {
        return new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }
}
