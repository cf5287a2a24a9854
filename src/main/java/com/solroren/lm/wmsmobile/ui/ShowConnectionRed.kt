/*
 * Extension that turns LandingPageActivity's connection bar red and, unless the activity is
 * finishing, calls setPing(true).
 */
package com.solroren.lm.wmsmobile.ui

import android.widget.LinearLayout

import com.solroren.lm.wmsmobile.R

fun LandingPageActivity.showConnectionRed() {
    findViewById<LinearLayout>(R.id.ll_connection)
        .setBackgroundResource(R.drawable.cornerfull_red_5dp)
    if (!this.isFinishing) {
        this.setPing(true)
    }
}
