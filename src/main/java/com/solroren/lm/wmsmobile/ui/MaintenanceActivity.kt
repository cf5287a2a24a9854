/*
 * Maintenance screen that applies the app language to its context, lays out under a transparent
 * status bar and offers one button that opens RecordOffline. Back does not return to an earlier
 * screen; it ends the whole app process.
 */
package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo

import kotlin.system.exitProcess

class MaintenanceActivity : AppCompatActivity() {

    /**
     * The context returned by AppInfo.getBaseContextLanguage is attached in place of newBase,
     * before this activity looks up any resources.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = AppInfo.getBaseContextLanguage(newBase)
        super.attachBaseContext(lang);
    }
    /**
     * Sends the task to the background, then kills this process, so back leaves the app instead of
     * returning to earlier activities.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(1)
    }

    private fun gotoRecordOffline(){
        val intent = Intent(this, RecordOffline::class.java)
        startActivity(intent)
    }

    /**
     * Same steps as in ImageSliderActivity, without the API 19 and 20 translucent flag.
     */
    private fun setStatusBar(){
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().statusBarColor = Color.TRANSPARENT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()

        setContentView(R.layout.activity_maintenance)

        findViewById<LinearLayout>(R.id.buttonRecordMaintenance).setOnClickListener {
            gotoRecordOffline()
        }
    }
}
