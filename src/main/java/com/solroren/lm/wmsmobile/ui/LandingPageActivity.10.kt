package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Record
import com.solroren.lm.wmsmobile.ui.adapter.CardAttendanceAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import kotlinx.android.synthetic.main.dialog_preview3.view.atdProgress
import kotlinx.android.synthetic.main.dialog_preview3.view.recyclerView
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_remark
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_skip_btn
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_1
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_2
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_3
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_4
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_5
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_submit_btn
import kotlinx.android.synthetic.main.dialog_satisfaction_submit.view.satisfaction_yes_btn
import kotlinx.android.synthetic.main.dialog_version.view.relativeNo
import kotlinx.android.synthetic.main.dialog_version.view.relativeYes
import kotlinx.android.synthetic.main.dialog_version.view.tvMessage
import kotlinx.android.synthetic.main.dialog_version.view.tvNo
import kotlinx.android.synthetic.main.dialog_version.view.tvTitle
import kotlinx.android.synthetic.main.dialog_version.view.tvYes
import java.util.ArrayList
import java.util.Objects

class LandingPageActivity : BaseActivity(), View.OnClickListener{

    private val records = ArrayList<Record>()
    internal var setRating = 0
    private var part1Time: String? = null
    private var part2Time: String? = null
    private var part3Time: String? = null
    private var date: String? = null
    internal var mHour = 0
    internal var mMinute = 0
    internal var mSecond = 0
    internal var mHandler = Handler(Looper.getMainLooper())
    private var mUpdate: Runnable? = null
    private var isMoreThan = 0
    private var isPaused = false
    private var isDialogDeactive = false
    private var dialogSatisfaction: AlertDialog? = null
    private var dialogSatisfactionSubmit: AlertDialog? = null
    private var dialogWeak: AlertDialog? = null
    private var dialogGood: AlertDialog? = null
    private var dialogDeactive: AlertDialog? = null
    private var currPing: Boolean? = null
    private var firstPing: Boolean? = null
    private var secondPing: Boolean? = null
    private var onOfflineMode = false

    private fun setWeakInternetDialog() {
        val isNotNull = currPing != null && firstPing != null && secondPing != null
        val noAnyConnection1 = currPing!! && firstPing!! && secondPing!!
        val noAnyConnection2 = !currPing!! && !firstPing!!
        val needCounterRun = isMoreThan >= 2
        val doShowWeak = isMoreThan >= 3
        // The weak dialog needs all three pings true, at least three counts and online mode. The
        // good dialog needs the current and first pings false, at least two counts and offline
        // mode. Both reset the counter and set isPaused.
        if (isNotNull && noAnyConnection1 && doShowWeak && !onOfflineMode) {
            isPaused = true
            isMoreThan = 0 //reset
            closeAllDialog()
            dialogWeak()
        } else if (isNotNull && noAnyConnection2 && needCounterRun && onOfflineMode) {
            isPaused = true
            isMoreThan = 0 //reset
            dialogGood()
        }
    }

    @SuppressLint("InflateParams")
    private fun showCardDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_preview3, null)
        dialogBuilder.setView(view)
        val alertDialog = dialogBuilder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        // The transparent background is inset by 20 pixels on every side, so the card does not
        // touch the screen edges.
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Objects.requireNonNull(alertDialog.window)
                .setBackgroundDrawable(insetDrawable)
        }
        alertDialog.show()
        view.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val cardAttendanceAdapter = CardAttendanceAdapter(records, this)
        cardAttendanceAdapter.setOnItemClickListener(object : CardAttendanceAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: Record, position: Int) {
                item.toString()
                FileUtils.downloadFile(this@LandingPageActivity, view,
                    item.getRecordAttachment()
                )
            }

            override fun onClickShare(view: View, item: Record, position: Int) {
                // The shared text joins date, time, location and remark with single spaces.
                val msg = "${item.getRecordDate()} ${item.getRecordTime()} ${item.getRecordLocation()} ${item.getRecordRemark()}"
                val url = item.getRecordImage().toString()
                AppInfo.openShareOption(
                    this@LandingPageActivity,
                    msg, url
                )
            }
        })
        view.recyclerView.adapter = cardAttendanceAdapter

        val s = "dd MMMM yyyy"
        val d = "yyyy-MM-dd"
        // The stored date is reformatted between the two patterns and kept in date before the
        // per-day request runs.
        val sharedPreferences = getSharedPreferences("PREFS_STATUS1", Context.MODE_PRIVATE)
        val prfDate = sharedPreferences.getString("date", "")
        val retrofitDate = DateUtils.parse(prfDate, s, d)
        date = retrofitDate
        retrofitPerdayRecord(view.recyclerView, cardAttendanceAdapter, alertDialog, view.atdProgress)
    }

    @SuppressLint("SetTextI18n")
    private fun showMessageDialog(message: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_version, null)
        dialogBuilder.setView(view)
        val alertDialog = dialogBuilder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)

        // Showing is skipped while the activity is finishing, since a dialog cannot be attached to
        // a window that is going away.
        if (!isFinishing)
            alertDialog.show()

        view.tvTitle.text = "Here's a message"
        view.tvMessage.text = message
        view.tvYes.text = "OK"
        // The No label is blanked, but both buttons only dismiss, and the dialog cannot be
        // cancelled any other way.
        view.tvNo.text = ""
        view.relativeYes.setOnClickListener { alertDialog.dismiss() }
        view.relativeNo.setOnClickListener { alertDialog.dismiss() }
    }

    private fun showSatisfactionDialog() {
        // Reset on every open, so a rating from an earlier dialog never counts toward this submit.
        setRating = 0
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_satisfaction, null)

        view.satisfaction_skip_btn.setOnClickListener {
            // Skipping sends an empty remark, rating 0 and flag 0. Submit sends the trimmed
            // remark, the chosen rating and flag 1.
            createSatisfaction("", 0, 0)
            dialogSatisfaction?.dismiss()
        }

        view.satisfaction_submit_btn.setOnClickListener {
            // Submit is refused until a star is tapped, since setRating only rises above 0 through
            // setRatingUI.
            if (setRating > 0) {
                val remark = view.satisfaction_remark.text.toString()
                createSatisfaction(remark.trim(), setRating, 1)
                dialogSatisfaction?.dismiss()
            } else {
                Toast.makeText(this, "Please rate your experience first.", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        view.satisfaction_star_1.setOnClickListener { setRatingUI(view, 1) }
        view.satisfaction_star_2.setOnClickListener { setRatingUI(view, 2) }
        view.satisfaction_star_3.setOnClickListener { setRatingUI(view, 3) }
        view.satisfaction_star_4.setOnClickListener { setRatingUI(view, 4) }
        view.satisfaction_star_5.setOnClickListener { setRatingUI(view, 5) }

        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view)
        dialogSatisfaction = dialogBuilder.create()
        if (dialogSatisfaction != null) {
            // requestWindowFeature has to be called before the dialog is shown.
            dialogSatisfaction!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialogSatisfaction!!.window
            // The window pans for the keyboard instead of resizing, and the keyboard starts
            // hidden.
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
            setStatusBar(dialogSatisfaction!!)
            dialogSatisfaction!!.show()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showSatisfactionSubmitDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_satisfaction_submit, null)
        view.satisfaction_yes_btn.setOnClickListener { dialogSatisfactionSubmit?.dismiss() }
        dialogBuilder.setCancelable(false)
        // Spacing is left, top, right, bottom in pixels around the view. This overload is
        // restricted API, hence the suppression.
        dialogBuilder.setView(view, 25, 0, 25, 20)
        dialogSatisfactionSubmit = dialogBuilder.create()
        if (dialogSatisfactionSubmit != null) {
            val window = dialogSatisfactionSubmit!!.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogSatisfactionSubmit!!.show()
        }
    }

    //if user deactive in system
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showUserDeactiveDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_user_deactive, null)
        val mButtonYes = view.findViewById<View>(R.id.btn_logout) as Button
        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view, 25, 0, 25, 20)
        dialogDeactive = dialogBuilder.create()
        if (dialogDeactive != null) {
            val window = dialogDeactive!!.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // The flag is set only when the dialog is really shown. The dialog cannot be cancelled, so
        // logout is the only way out.
        if (!isFinishing) {
            dialogDeactive?.show()
            isDialogDeactive = true
        }

        mButtonYes.setOnClickListener {
            this@LandingPageActivity.logout()
        }
    }

    private fun startDigitalClock() {
        // if clock is running then reset here...
        if (mUpdate != null) {
            stopTime()
        }

        // Each field is parsed with toInt, so a null or non-numeric part throws here before any
        // tick is scheduled.
        mHour = part1Time!!.toInt()
        mMinute = part2Time!!.toInt()
        mSecond = part3Time!!.toInt()
        mUpdate = object : Runnable {
            override fun run() {
                // The first tick runs at once through post, so the clock shows the seeded time
                // plus one second, e.g. 08:15:30 shows as 08:15:31.
                mSecond += 1
                // Rollover cascades within one tick: 23:59:59 becomes 00:00:00, since each check
                // sees the value the previous one just reset.
                if (mSecond >= 60) {
                    mSecond = 0
                    mMinute += 1
                }
                if (mMinute >= 60) {
                    mMinute = 0
                    mHour += 1
                }
                if (mHour >= 24) {
                    mHour = 0
                }
                // Each field is zero-padded to two digits, e.g. 9 becomes "09" while 12 stays
                // "12".
                val time = "${if (mHour < 10) "0$mHour" else mHour.toString()}:" +
                        "${if (mMinute < 10) "0$mMinute" else mMinute.toString()}:" +
                        "${if (mSecond < 10) "0$mSecond" else mSecond.toString()}"
                findViewById<TextView>(R.id.tvDigitalClock)!!.text = time
                // Re-posting itself keeps the clock running once a second on the main looper until
                // the runnable is removed.
                mHandler.postDelayed(this, 1000)
            }
        }
        mHandler.post(mUpdate!!)
    }

}
