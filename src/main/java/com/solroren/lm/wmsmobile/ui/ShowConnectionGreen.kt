/*
 * Extension that turns LandingPageActivity's connection bar green and, unless the activity is
 * finishing, calls setPing(false).
 */
package com.solroren.lm.wmsmobile.ui

import android.widget.LinearLayout

import com.solroren.lm.wmsmobile.R

fun LandingPageActivity.showConnectionGreen() {
    findViewById<LinearLayout>(R.id.ll_connection)
        .setBackgroundResource(R.drawable.cornerfull_green_5dp)
    if (!this.isFinishing) {
        this.setPing(false)
    }
}
