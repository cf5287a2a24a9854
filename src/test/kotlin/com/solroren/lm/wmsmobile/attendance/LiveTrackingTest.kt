/*
 * Checks that the landing page starts ForegroundService with the device's position and zone, and
 * that the scheduled tracking job then posts one point to the server store's live_tracking list.
 */
package com.solroren.lm.wmsmobile.attendance

import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.solroren.lm.wmsmobile.service.ForegroundService
import com.solroren.lm.wmsmobile.utilities.NoteJobSync
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 7: the landing page starts live tracking; ForegroundService hands the last position to the job, which posts it. */
class LiveTrackingTest : AttendanceTestBase() {

    @Test
    fun theLandingPageStartsLiveTrackingWhichPostsThePosition() {
        Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
        landing()
        val tracking = { shadowOf(app).allStartedServices.firstOrNull { it.component?.className == ForegroundService::class.java.name } }
        waitUntil { tracking() != null }
        // Started services are only recorded here. So the service is built from the recorded
        // intent and its start command is run by hand.
        Robolectric.buildService(ForegroundService::class.java, tracking()).create().startCommand(0, 1)

        // what the platform's job service does with the request NoteJobSync scheduled
        val request = JobManager.instance().getAllJobRequestsForTag(NoteJobSync.TAG).single()
        val common = JobProxy.Common(app, JobCat("LiveTrackingTest"), request.jobId)
        // The pending request for that job id is run directly on the test thread, with no job
        // scheduler involved.
        common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
        waitUntil { server.store().list("live_tracking").isNotEmpty() }

        val point = server.store().list("live_tracking").single()
        assertEquals(101L, point.get("account_id").asLong)
        assertEquals(Device.OFFICE_LAT, point.get("lat").asDouble, 1e-6)
        assertEquals(TimeZone.getDefault().id, point.get("timezone_id").asString)
        assertEquals("Y", point.get("in_area").asString)
    }

    @Test
    fun aDeviceWestOfGreenwichTracksWithItsNegativeOffset() {
        val company = TimeZone.getDefault()
        // America/Bogota is five hours behind UTC with no daylight saving, so the gmt extra must
        // read -5. The finally block puts the default zone back for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"))
        try {
            Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
            landing()
            val tracking = { shadowOf(app).allStartedServices.firstOrNull { it.component?.className == ForegroundService::class.java.name } }
            waitUntil { tracking() != null }
            assertEquals("-5", tracking()!!.getStringExtra("gmt"))
        } finally {
            TimeZone.setDefault(company)
        }
    }
}
