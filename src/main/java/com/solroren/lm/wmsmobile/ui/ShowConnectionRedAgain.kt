/*
 * Same body as showConnectionRed: red connection bar and, unless the activity is finishing,
 * setPing(true).
 */
package com.solroren.lm.wmsmobile.ui

import android.widget.LinearLayout

import com.solroren.lm.wmsmobile.R

fun LandingPageActivity.showConnectionRedAgain() {
    findViewById<LinearLayout>(R.id.ll_connection)
        .setBackgroundResource(R.drawable.cornerfull_red_5dp)
    if (!this.isFinishing) {
        this.setPing(true)
    }
}
