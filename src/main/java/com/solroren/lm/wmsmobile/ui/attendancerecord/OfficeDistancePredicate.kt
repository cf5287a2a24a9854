/*
 * Wraps RecordTimeActivity.filterOffice as an RxJava Predicate over Office. The same minDistance
 * and nearestDistance refs go to every test call, so any state filterOffice keeps in them carries
 * across offices.
 */
package com.solroren.lm.wmsmobile.ui.attendancerecord

import com.solroren.lm.wmsmobile.data.model.Office

import io.reactivex.functions.Predicate

import kotlin.jvm.internal.Ref

class OfficeDistancePredicate(val minDistance: Ref.DoubleRef, val latitude: Double, val longitude: Double, val activity: RecordTimeActivity, val nearestDistance: Ref.DoubleRef): Predicate<Office> {
    override fun test(it: Office): Boolean {
        return RecordTimeActivity.filterOffice(minDistance, latitude, longitude, activity, nearestDistance, it)

    }
}
