// Stand-in for PRDownloader (com.mindorks.android:prdownloader) written for this app.
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
