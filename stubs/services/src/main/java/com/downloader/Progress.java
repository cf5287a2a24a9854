// Stand-in for PRDownloader (com.mindorks.android:prdownloader) written for this app.
package com.downloader;

public class Progress {
    public final long currentBytes;
    /** -1 when the server did not send a length. */
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
