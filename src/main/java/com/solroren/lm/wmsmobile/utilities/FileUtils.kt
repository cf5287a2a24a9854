/*
 * Reports a file's size in megabytes, and downloads a url into the app's documents with the
 * outcome shown in a snackbar.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.view.View
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.android.material.snackbar.Snackbar
import java.io.File

object FileUtils {

    /**
     * 1,048,576 bytes; adding MB - 1 before dividing rounds up, so 0 bytes gives 0 and 1 byte
     * gives 1.
     */
    private const val MB = 1024L * 1024L

    /** Size in whole megabytes, rounded up: 5.2 MB gives 6, exactly 5 MB gives 5. */
    fun getFileSizeInMB(file: File): Long = (file.length() + MB - 1) / MB

    /**
     * Downloads [url] into the app's Documents/WMS folder under the url's last path segment and
     * tells the result in a snackbar on [view].
     */
    fun downloadFile(context: Context, view: View, url: String?) {
        if (url.isNullOrBlank()) {
            Snackbar.make(view, "No file to download", Snackbar.LENGTH_LONG).show()
            return
        }
        val dir = File(AppInfo.getAppDataPathDocument(context), "WMS")
        if (!dir.exists()) dir.mkdirs()
        // Any query string is dropped before the last path segment is taken:
        // "files/report.pdf?v=2" gives "report.pdf".
        val fileName = url.substringBefore("?").substringAfterLast("/")

        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        // PRDownloader is set up again on every call, with the application context and 30-second
        // read and connect timeouts.
        PRDownloader.initialize(context.applicationContext, config)
        PRDownloader.download(url, dir.absolutePath, fileName)
            .build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    Snackbar.make(view, "Downloaded to ${File(dir, fileName).absolutePath}", Snackbar.LENGTH_LONG).show()
                }

                override fun onError(error: Error?) {
                    Snackbar.make(view, "Download failed: $fileName", Snackbar.LENGTH_LONG).show()
                }
            })
    }
}
