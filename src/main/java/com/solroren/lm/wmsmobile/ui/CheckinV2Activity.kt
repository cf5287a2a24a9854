/*
 * Activity that only runs the base onCreate; it sets no layout, views or data.
 */
package com.solroren.lm.wmsmobile.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class CheckinV2Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
