package com.solroren.lm.wmsmobile.ui.attendancerecord

import com.google.android.gms.maps.GoogleMap

/**
 * Camera animation callback for the marker set without Google Mobile Services
 */
internal class RecordTimeActivitySetMarkerNotGmsCallback : GoogleMap.CancelableCallback {
    /**
     * Cancel and finish do nothing, so no follow-up step runs after the camera moves.
     */
    override fun onCancel() {}

    override fun onFinish() {}
}
