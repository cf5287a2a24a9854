/*
 * A GoogleMap camera callback whose finish and cancel handlers both do nothing.
 */
package com.solroren.lm.wmsmobile.ui.attendancerecord

import com.google.android.gms.maps.GoogleMap

/**
 * For Google Map
 */
internal class RecordTimeActivitySetMarkerCallback : GoogleMap.CancelableCallback {
    override fun onCancel() {}

    override fun onFinish() {}
}
