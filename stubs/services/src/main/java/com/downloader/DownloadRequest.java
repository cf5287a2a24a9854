// Stand-in for PRDownloader (com.mindorks.android:prdownloader) written for this app: one download into dirPath/fileName.
package com.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The body is written to fileName.temp in dirPath (made if missing) and renamed to fileName once
 * complete, so the file only exists when whole. Nothing here pauses or cancels a download, so the
 * pause and cancel listeners are never called.
 */
public class DownloadRequest {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "prdownloader");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /**
     * The listener is dropped, unlike PRDownloader, which stores it and calls it after
     * PRDownloader.pause is given this download's id.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    /**
     * The listener is dropped here too, while PRDownloader calls it after PRDownloader.cancel.
     */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Starts the download and returns its id. */
    public int start(OnDownloadListener listener) {
        // A counter gives every start a new id, unlike PRDownloader, which derives the id from
        // url, dirPath and fileName, so that repeating the same request gives the same id.
        int id = IDS.incrementAndGet();
        EXECUTOR.execute(() -> run(listener));
        return id;
    }

    private void run(OnDownloadListener listener) {
        if (onStartOrResumeListener != null) main.post(onStartOrResumeListener::onStartOrResume);
        File dir = new File(dirPath);
        File temp = new File(dir, fileName + ".temp");
        try {
            Request request = new Request.Builder().url(PRDownloader.resolve(url)).build();
            try (Response response = PRDownloader.client().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Error error = Error.server(response.code(), response.message());
                    main.post(() -> listener.onError(error));
                    return;
                }
                dir.mkdirs();
                save(response.body(), temp);
            }
            File target = new File(dir, fileName);
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("Could not write " + target);
            }
            main.post(listener::onDownloadComplete);
        } catch (IOException | IllegalArgumentException e) {
            temp.delete();
            Error error = Error.connection(e);
            main.post(() -> listener.onError(error));
        }
    }

    private void save(ResponseBody body, File temp) throws IOException {
        long total = body.contentLength();
        long done = 0;
        long reported = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.uptimeMillis();
                if (onProgressListener != null && (now - reported >= 100 || done == total)) {
                    reported = now;
                    Progress progress = new Progress(done, total);
                    main.post(() -> onProgressListener.onProgress(progress));
                }
            }
        }
    }
}
