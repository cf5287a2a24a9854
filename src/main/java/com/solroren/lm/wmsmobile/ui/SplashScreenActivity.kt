/*
 * Shows a splash screen with a quote and a progress bar that fills over one second, then opens the
 * next screen. The CountDownTimer built in setTimer moves the bar in onTick, and when it finishes
 * it calls checkLogged. checkLogged picks LoginActivity or LandingPageActivity from the stored
 * logged flag and the launch extras. Touching the root view cancels the timer, and lifting the
 * finger starts a new one for the time that was left. So timeLeft and timeProgress are shared by
 * the timer callbacks and the touch handler.
 */
package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.util.Locale

class SplashScreenActivity : AppCompatActivity(), View.OnTouchListener {
    lateinit var theIntent: Intent
    private var timeLeft: Long = 0
    private var timeInit: Long = 1000
    private var timeProgress = 0
    private val prefs: PrefsHelper by lazy {
        PrefsHelper(this)
    }
    lateinit var countDownTimer: CountDownTimer


    private fun checkLogged() {
        if (prefs.logged) {
            // When logged in and the extras hold a "data" string, the user is sent to
            // LoginActivity with every extra forwarded. A logged-in launch without that string
            // goes to the landing page, and a logged-out one always goes to login.
            if (intent.extras != null) {
                if (intent.extras?.getString("data") != null) {
                    theIntent = Intent(this, LoginActivity::class.java)
                    theIntent.putExtras(intent.extras!!)
                } else {
                    theIntent = Intent(this, LandingPageActivity::class.java)
                }

            } else theIntent = Intent(this, LandingPageActivity::class.java)
        } else theIntent = Intent(this, LoginActivity::class.java)

        startActivity(theIntent)
        // Turns off the transition animation, and finish removes the splash from the back stack.
        overridePendingTransition(0, 0)
        finish()
    }



    private fun pauseTimer() {
        countDownTimer.cancel()
    }

    private fun resumeTimer() {
        // A new timer starts from timeLeft, the last remaining time reported by onTick. It only
        // starts if the bar has not reached 100, which onFinish sets.
        if (timeProgress < 100) setTimer(timeLeft)
    }

    @SuppressLint("SetTextI18n")
    private fun setQuote() {
        findViewById<RelativeLayout>(R.id.quoteWrapper).visibility = View.VISIBLE
        // A text view is hidden when its stored value is the literal string "null". An empty value
        // still shows, using the string resource fallback set below.
        findViewById<TextView>(R.id.textView1).visibility =
            if (PrefsHelperB.titleSplash == "null") View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.textView2).visibility =
            if (PrefsHelperB.quoteSplash == "null") View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.textView3).visibility =
            if (PrefsHelperB.refSplash == "null") View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.textView1).text =
            if (PrefsHelperB.titleSplash != "") PrefsHelperB.titleSplash else getString(R.string.quote)
        findViewById<TextView>(R.id.textView2).text =
            "\"${if (PrefsHelperB.quoteSplash != "") PrefsHelperB.quoteSplash else getString(R.string.def_quote)}\""
        findViewById<TextView>(R.id.textView3).text =
            "- ${if (PrefsHelperB.refSplash != "") PrefsHelperB.refSplash else getString(R.string.def_reference)} -"
    }

    private fun setStatusBar() {
        // Enable edge-to-edge
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        ) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setTimer(time: Long) {
        // An interval of 1 ms asks for ticks as often as the timer can deliver them.
        countDownTimer = object : CountDownTimer(time, 1) {
            override fun onFinish() {
                timeProgress = 100
                findViewById<ProgressBar>(R.id.ProgressBarTime).progress = timeProgress
                countDownTimer.cancel()
                checkLogged()
            }

            override fun onTick(millisUntilFinished: Long) {
                timeLeft = millisUntilFinished
                // Progress is always measured against the full timeInit, even after a resume with
                // a shorter timer. For example, millisUntilFinished 250 gives (1000−250)/1000×100
                // = 75.0, then "75.0", then 75, so fractions are cut off.
                timeProgress = (((timeInit - millisUntilFinished).toDouble() / timeInit) * 100)
                    .toString()
                    .substringBefore(".")
                    .toInt()
                findViewById<ProgressBar>(R.id.ProgressBarTime).progress = timeProgress
            }
        }.start()
    }

    /**
     * The base context is wrapped with a Locale from AppInfo.getLanguage before it reaches super.
     * Resources loaded later then follow that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ContextWrapper.wrap(
                newBase, Locale(
                    AppInfo.getLanguage(
                        newBase
                    )
                )
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the window flags are set before the layout is inflated.
        setStatusBar()
        setContentView(R.layout.activity_splash_screen)
        setQuote()
        setTimer(timeInit)
        findViewById<ConstraintLayout>(R.id.splashRoot).setOnTouchListener(this)
        // Both counters are reset to 0 each time the splash is created.
        prefs.firstLoad = 0
        prefs.firstGenerate = 0
    }

    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }

    override fun onTouch(v: View?, me: MotionEvent?): Boolean {
        return when (me?.action) {
            // Returning true for ACTION_DOWN lets this view receive the matching UP or CANCEL.
            // Without that, a paused timer would never resume.
            MotionEvent.ACTION_DOWN -> {
                pauseTimer()
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                resumeTimer()
                true
            }

            else -> false
        }
    }
}
