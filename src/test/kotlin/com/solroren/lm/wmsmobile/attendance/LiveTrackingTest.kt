package com.solroren.lm.wmsmobile.attendance

import android.content.Intent
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.solroren.lm.wmsmobile.service.ForegroundService
import com.solroren.lm.wmsmobile.utilities.NoteJobSync
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Job 7: the live-tracking job, handed the last position by ForegroundService, posts it. */
class LiveTrackingTest : AttendanceTestBase() {

    @Test
    fun theLiveTrackingJobPostsThePosition() {
        logIn(RINA, RINA_PASSWORD)
        Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
        val start = Intent(app, ForegroundService::class.java)
            .putExtra("gmt", "+7").putExtra("timezone_id", "Asia/Jakarta")
        Robolectric.buildService(ForegroundService::class.java, start).create().startCommand(0, 1)

        // what the platform's job service does with the request NoteJobSync scheduled
        val request = JobManager.instance().getAllJobRequestsForTag(NoteJobSync.TAG).single()
        val common = JobProxy.Common(app, JobCat("LiveTrackingTest"), request.jobId)
        common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
        waitUntil { server.store().list("live_tracking").isNotEmpty() }

        val point = server.store().list("live_tracking").single()
        assertEquals(101L, point.get("account_id").asLong)
        assertEquals(Device.OFFICE_LAT, point.get("lat").asDouble, 1e-6)
        assertEquals("Asia/Jakarta", point.get("timezone_id").asString)
        assertEquals("Y", point.get("in_area").asString)
    }
}
