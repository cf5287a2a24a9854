/*
 * Handles a tap on a claim attachment by either previewing it as an image or downloading it into a
 * WMS folder under the app's external documents directory. That folder is created first if it is
 * absent. The entry is read from the constructor's list by position, not from the item argument.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.os.Environment
import android.view.View
import com.solroren.lm.wmsmobile.data.model_response.claim.Detail
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailAdapter
import java.io.File

class ClaimDetailItemClickListener(
    private val list: List<Detail>,
    private val fragment: ClaimDetailFragment
) : ClaimDetailAdapter.OnItemClickListener {
    override fun onClickFile(view: View, item: Detail, position: Int) {
        val file = list[position]
        // A null or empty file name does nothing.
        if (file.detailDocFileReal!=null) {
            if (file.detailDocFileReal != "") {

                val url = file.fileUrl
                val fileName = file.detailDocFileReal
                val path =
                    File(fragment.mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

                val savedFilePath: String = if (!path.exists()) {
                    path.mkdirs()

                    "${fragment.mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                } else {
                    "${fragment.mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                }
                // Compared case-sensitively: "scan.pdf" gives "pdf" and downloads, and "IMG.JPG"
                // gives "JPG" and also downloads. With no dot, the whole name is used.
                val fileType = fileName.substringAfterLast(".")

                // Images are shown in a dialog, other files are downloaded
                when (fileType) {
                    "jpg", "png", "jpeg" -> {
                        fragment.openImageDialog(url)
                    }
                    else -> {
                        fragment.requestDownload(url, savedFilePath, fileName, fileType, view)
                    }
                }

            }
        }

    }
}
