/*
 * Follows an attendance record made without a connection. The offline record screen puts a photo
 * into the media store, the summary saves the record to SQLite, and the offline queue screen later
 * sends it and removes the row and its photo. A second test fills the queue directly and points
 * the backend at an unreachable address, to check that failed uploads keep every record.
 */
package com.solroren.lm.wmsmobile.attendance

import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.RecordSummaryActivity
import com.solroren.lm.wmsmobile.ui.offline.OfflineList
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.ui.offline.RecordOfflineSchema
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Job 4: a record made offline (photo, summary, SQLite) and the offline queue that sends it. */
class OfflineRecordTest : AttendanceTestBase() {

    @Test
    fun anOfflineRecordIsQueuedThenSentAndDeletedWithItsPhoto() {
        logIn(RINA, RINA_PASSWORD)
        Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
        // insertImage needs a media provider, so one is registered before the photo is taken.
        Device.mediaStore()
        // the landing page's offline panel opens it with no extras
        val record = open(RecordOffline::class.java)
        Device.takePhoto(record, startedBy(record)!!)
        val intent = startedBy(record)!!
        assertEquals(RecordSummaryActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("offline", false))
        // The content URI is turned into a file path through the provider's _data column, so the
        // file can be checked again after sending.
        val photo = File(FilePathUtils.getPath(app, Uri.parse(intent.getStringExtra("imageURI")))!!)
        assertTrue(photo.exists())

        val summary = open(RecordSummaryActivity::class.java, intent)
        type(summary, R.id.etRemark, "No signal at the gate")
        summary.findViewById<View>(R.id.buttonSubmit).performClick()
        // Read without waiting: saving offline answers on the click, with no server call.
        assertEquals(summary.getString(R.string.att_saved_offline), dialogText())
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(summary.isFinishing)
        assertEquals(1, SqlDatabaseOpenHelper(app, null).getAllRecord()!!.count)
        assertTrue(server.store().list("attendance").none { it.get("remark").asString == "No signal at the gate" })

        // the queue, as the landing page's "offline records" dialog opens it, once online
        connectivity()
        val queue = open(OfflineList::class.java)
        waitUntil { queue.findViewById<View>(R.id.submit_offline_btn).visibility == View.VISIBLE }
        queue.findViewById<View>(R.id.submit_offline_btn).performClick()
        waitUntil { queue.findViewById<View>(R.id.ok_offline_btn).visibility == View.VISIBLE }

        val sent = server.store().list("attendance").single { it.get("remark").asString == "No signal at the gate" }
        assertEquals(101L, sent.get("account_id").asLong)
        assertTrue(sent.get("offline").asBoolean)
        assertEquals("Y", sent.get("in_area").asString)
        assertEquals("Asia/Jakarta", sent.get("timezone_id").asString)
        assertTrue(sent.get("image").asString.isNotEmpty())
        assertEquals(0, SqlDatabaseOpenHelper(app, null).getAllRecord()!!.count)
        // Once the record is sent, its photo file is gone too.
        assertFalse(photo.exists())
    }

    @Test
    fun aQueueWhoseUploadsAllFailOffersResubmitAndKeepsEveryRecord() {
        logIn(RINA, RINA_PASSWORD)
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "record.jpg")
        photo.parentFile!!.mkdirs()
        photo.writeBytes(ByteArray(64))
        // two records as the summary saves them offline: no timezone or place yet
        val db = SqlDatabaseOpenHelper(app, null)
        for (time in listOf("2024-05-02 07:58:00", "2024-05-02 17:03:00")) {
            db.addRecord(RecordOfflineSchema(Uri.fromFile(photo).toString(), Uri.fromFile(photo).toString(),
                Device.OFFICE_LAT.toString(), Device.OFFICE_LNG.toString(), "No signal", time, "", "", "", "CLOCK_IN", ""))
        }

        connectivity()
        val queue = open(OfflineList::class.java)
        val submit = queue.findViewById<Button>(R.id.submit_offline_btn)
        waitUntil { submit.visibility == View.VISIBLE }
        // the connection drops as the queue is sent
        System.setProperty("wms.backend", "http://127.0.0.1:1")
        submit.performClick()
        // Resubmit on the button marks the failed run. Both rows still being in SQLite shows that
        // no record was dropped.
        waitUntil { submit.visibility == View.VISIBLE && submit.text.toString() == queue.getString(R.string.resubmit) }
        assertEquals(2, db.getAllRecord()!!.count)
    }
}
