package com.solroren.lm.wmsmobile.ui.requestdetail

import android.view.View

/**
 * Downloads the leave's document file into dirPath when its row is tapped.
 */
class FileAttachmentClickListener(
    private val fragment: LeaveDetailFragment,
    private val url: String,
    private val dirPath: String,
    private val fileName: String,
    private val ext: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onDownloadClick(url, dirPath, fileName, ext, view)
    }
}
