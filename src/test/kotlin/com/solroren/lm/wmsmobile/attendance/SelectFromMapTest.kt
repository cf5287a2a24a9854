/*
 * Opens the map picker as a logged-in user with the device at the office. It waits for the
 * geocoded address, presses the my-position button and expects the same address again. It then
 * confirms, checking that the screen finishes with RESULT_OK and returns the address and
 * coordinates as currAddress, currLat and currLng extras.
 */
package com.solroren.lm.wmsmobile.attendance

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.SelectFromMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 6: picking the current location on the map (and its my-position button), with its geocoded address, for the timesheet. */
class SelectFromMapTest : AttendanceTestBase() {

    @Test
    fun theCurrentPositionIsGeocodedAndReturned() {
        logIn(RINA, RINA_PASSWORD)
        Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
        val map = open(SelectFromMapActivity::class.java)
        // The address wrapper becomes visible only once geocoding has produced text.
        waitUntil { map.findViewById<View>(R.id.address_wrapper).visibility == View.VISIBLE }
        val address = "Jl. Jend. Sudirman Kav. 52, Senayan, Jakarta Selatan 12190, Indonesia"
        assertEquals(address, map.findViewById<TextView>(R.id.address_text).text.toString())

        // the my-position button geocodes the position again (no map without Google Play services)
        map.findViewById<View>(R.id.select_current_position).performClick()
        waitUntil { map.findViewById<View>(R.id.address_wrapper).visibility == View.VISIBLE }
        assertEquals(address, map.findViewById<TextView>(R.id.address_text).text.toString())

        map.findViewById<View>(R.id.select_address_btn).performClick()
        assertTrue(map.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        val result = shadowOf(map).resultIntent
        // The result must carry the same text that was shown on screen.
        assertEquals(address, result.getStringExtra("currAddress"))
        // A 1e-6 tolerance; a missing extra falls back to 0.0 and fails the check.
        assertEquals(Device.OFFICE_LAT, result.getDoubleExtra("currLat", 0.0), 1e-6)
        assertEquals(Device.OFFICE_LNG, result.getDoubleExtra("currLng", 0.0), 1e-6)
    }
}
