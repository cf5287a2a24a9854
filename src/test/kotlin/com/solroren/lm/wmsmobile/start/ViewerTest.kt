/*
 * Opens the document viewer and the image slider directly, with the extras other screens pass, and
 * checks what they show and start. The viewer loads the file's URL through the Google Docs
 * embedded viewer. Its download button saves the file under the app's external documents folder
 * and posts a completion notification. It then starts a view intent with a FileProvider content
 * URI that carries a read grant. The slider test checks that the index extra picks the pager's
 * starting page.
 */
package com.solroren.lm.wmsmobile.start

import com.solroren.lm.wmsmobile.BackendTestBase
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.smarteist.autoimageslider.SliderView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.WebViewActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The document viewer (with its download) and the image slider other screens open. */
class ViewerTest : BackendTestBase() {

    @Test
    fun theDocumentViewerShowsTheFileAndDownloadsIt() {
        val url = "https://app.service-host.example/wms-api-ktm/public/documents/blog/welcome.txt"
        val viewer = open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("URL_FILE", url).putExtra("TEXT_TITLE", "welcome.txt"))
        assertEquals("welcome.txt", viewer.findViewById<TextView>(R.id.titleName).text.toString())
        // The whole file URL is percent-encoded, colon and slashes included, as the url query
        // value of the viewer address.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fapp.service-host.example%2Fwms-api-ktm%2Fpublic%2Fdocuments%2Fblog%2Fwelcome.txt",
            shadowOf(viewer.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        viewer.findViewById<View>(R.id.downloadBtn).performClick()
        // The started intent is taken first, then the file it points at is checked on disk.
        val opened = startedBy(viewer)!!

        // The file is saved in a WMS folder under the app's external Documents directory, named
        // after the title.
        val file = File(File(viewer.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), "welcome.txt")
        assertEquals("Welcome to the WMS blog. This file is served by the local backend.\n", file.readText())
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The URI comes from FileProvider under the app's com.solroren.lm.wmsmobile_file
        // authority, so it must map to the same file path.
        assertEquals(FileProvider.getUriForFile(app, "com.solroren.lm.wmsmobile_file", file), opened.data)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification is posted, and its text says the download completed.
        assertEquals("Download complete", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun theDownloadedFileIsHandedToTheViewerWithAReadGrant() {
        val viewer = open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("URL_FILE", "https://app.service-host.example/wms-api-ktm/public/documents/blog/welcome.txt")
            .putExtra("TEXT_TITLE", "welcome.txt"))
        viewer.findViewById<View>(R.id.downloadBtn).performClick()
        val opened = startedBy(viewer)!!

        assertEquals("content", opened.data!!.scheme)
        // Masking with the read flag ignores any other flags on the intent; only the read grant
        // must be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Reading through the content resolver shows the URI resolves to the saved file.
        assertEquals("Welcome to the WMS blog. This file is served by the local backend.\n",
            app.contentResolver.openInputStream(opened.data!!)!!.reader().readText())
    }

    @Test
    fun theSliderOpensAtTheChosenImage() {
        val images = """["https://x.example/1.png","https://x.example/2.png","https://x.example/3.png"]"""
        val slider = open(ImageSliderActivity::class.java, Intent(app, ImageSliderActivity::class.java)
            .putExtra("images", images).putExtra("index", 2))
        // The SliderView's children are searched for its single ViewPager, since the current
        // position is read from the pager.
        val pager = (0 until slider.findViewById<SliderView>(R.id.imageSlider).childCount)
            .map { slider.findViewById<SliderView>(R.id.imageSlider).getChildAt(it) }.filterIsInstance<ViewPager>().single()
        assertEquals(3, pager.adapter!!.count)
        // An index of 2 selects the third of three images, counting from 0.
        assertEquals(2, pager.currentItem)
        slider.findViewById<View>(R.id.iv_back).performClick()
        assertEquals(true, slider.isFinishing)
    }
}
