package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.SatisfactionCreatePayload
import com.solroren.lm.wmsmobile.data.model_response.SatisfactionCreateResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

// This file holds part of the LandingPageActivity class: the connectivity check,
// the dialog builders and their button handlers, the loading and version dialog
// helpers, the feature navigation switch and the anonymous Firebase login.
//
// Members used here and declared elsewhere in the class:
//   private fun baseFunction(isResume: Boolean)
//   private fun checkSatisfaction()
//   private fun closeAllDialog()
//   private fun closeApp()
//   private fun getTotalApproval()
//   private fun getTotalSubmission()
//   private fun getTotalUnread()
//   private fun gotoAnnouncement()
//   private fun gotoApproval()
//   private fun gotoBlog()
//   private fun gotoBusinessTrip()
//   private fun gotoCalendar()
//   private fun gotoClaim()
//   private fun gotoCompanyDocument()
//   private fun gotoGoals()
//   private fun gotoLeave()
//   private fun gotoOfflineList()
//   private fun gotoOvertime()
//   private fun gotoOvertimeRequisition()
//   private fun gotoRecordTime()
//   private fun gotoTask()
//   private fun gotoTeamActivity()
//   private fun gotoTimesheet()
//   private fun gotoVisitRequest()
//   private fun gotoWorkShift()
//   private fun openAppstore()
//   private fun openOfflineScreen()
//   private fun retrofitCalendar()
//   private fun retrofitLeaveBalance()
//   private fun retrofitReadProfileGolang(b: ImageView)
//   private fun retrofitTaskDueSoon()
//   private fun showSatisfactionSubmitDialog()
//   private fun updateListApproval()
//   private fun updateListSubmission()
//   fun showLoadingDialog()
//   fun addDisposable(d: Disposable)
class LandingPageActivity : BaseActivity(), View.OnClickListener {



    private var dialogGood: AlertDialog? = null
    private var dialogWeak: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var adVersion: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null

    private lateinit var auth: FirebaseAuth


    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var isPaused = false
    private var isMoreThan = 0
    private var onOfflineMode = false

    private fun connectionCheck(isResume: Boolean) {
        // The check runs five seconds later on the main looper. The loading button is swapped for
        // the refresh button before the result is known, so the refresh control returns whether
        // the device is online or not.
        Handler().postDelayed({
            findViewById<LinearLayout>(R.id.buttonLoading).visibility = View.GONE
            findViewById<LinearLayout>(R.id.buttonRefresh).visibility = View.VISIBLE
            if (AppInfo.isOnline(this)) {
                // Once offline mode is set, coming back online does nothing here. Only the yes
                // button in dialogGood clears the flag and reloads.
                if (!onOfflineMode) {
                    findViewById<RelativeLayout>(R.id.relativeEnabled).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.GONE
                    baseFunction(isResume)
                    onOfflineMode = false
                    isPaused = false
                    isMoreThan = 0
                }

            } else {
                // The flag is set before the offline screen opens, so later checks skip the online
                // branch.
                onOfflineMode = true
                closeAllDialog()
                openOfflineScreen()
            }
        }, 5000)

    }

    private fun createSatisfaction(remark: String, rating: Int, isSubmit: Int) {
        // The loading dialog and the confirmation appear only for an actual submit (1). Other
        // values are sent silently.
        if (isSubmit == 1) {
            showLoadingDialog()
        }
        val postBody = SatisfactionCreatePayload(
            "ANDROID",
            remark,
            rating,
            isSubmit
        )

        ApiClientGolang().getApiServiceGolang().satisfactionCreate(postBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SatisfactionCreateResponse> {
                override fun onSubscribe(d: Disposable) {
                    // The subscription is registered so it can be disposed with the activity.
                    addDisposable(d)
                }

                override fun onNext(t: SatisfactionCreateResponse) {
                    dismissLoadingDialog()
                    // Only response code 200 on a submit shows the confirmation. Other codes just
                    // close the loading dialog.
                    if (t.response_code == 200) {
                        if (isSubmit == 1) {
                            showSatisfactionSubmitDialog()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    // Failures are not shown to the user. They go to the stored error log with the
                    // endpoint and the JSON payload.
                    val message = "Error: $e / Endpoint: general/user-satisfaction-rating/create / " +
                            "Payload : ${Gson().toJson(postBody)}"
                    PrefsHelperB.setErrorLogs(message)
                }

                override fun onComplete() {

                }
            })
    }



    /**
     * setView with padding is restricted API in AppCompat, hence the lint suppression. The padding
     * is 25 and 20 pixels, left and right versus top and bottom.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogGood() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_internet_good, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        // A non-null reference means one is already shown, so a second call does not stack
        // another.
        if (dialogGood == null) {
            dialogGood = dialogBuilder.create()
            // The transparent window lets the layout's own background show. Because the dialog is
            // not cancelable, the user must answer with a button.
            dialogGood?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogGood?.setCancelable(false)
            dialogGood?.show()
        }
        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            // Clearing the reference after dismiss lets a later call build a fresh dialog.
            dialogGood?.dismiss()
            dialogGood = null
            findViewById<RelativeLayout>(R.id.relativeEnabled).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.GONE
            baseFunction(true)
            onOfflineMode = false
            isPaused = false
            isMoreThan = 0
        }
    }

    @SuppressLint("RestrictedApi")
    private fun dialogHaveOffline(message: String) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_have_offline, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        // The dialogOK field is shared with dialogOK() and dialogNewerVersion(). It is overwritten
        // here without a check, and dialogNewerVersion treats a non-null value as busy.
        dialogOK = dialogBuilder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        // Showing a window for a finishing activity can fail on a missing window token, so show is
        // skipped then.
        if (!isFinishing) {
            dialogOK?.show()
        }

        v.findViewById<TextView>(R.id.tvMessage).text = message

        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            gotoOfflineList()
        }

        v.findViewById<Button>(R.id.btn_no).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
        }
    }

    @SuppressLint("RestrictedApi")
    private fun dialogNewerVersion(isForceUpdate: String) {
        // The version prompt is built only while dialogOK is null. If a message or offline dialog
        // holds that field, the prompt is skipped for this call, not queued.
        if (dialogOK == null) {
            val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
            val v = layoutInflater.inflate(R.layout.dialog_new_version, null)
            dialogBuilder.setView(v, 25, 20, 25, 20)
            dialogOK = dialogBuilder.create()
            dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogOK?.setCancelable(false)
            dialogOK?.show()

            // With "Y" there is no later button. The user can only update or close, and closing
            // exits the app. Any other value allows dismissing.
            if (isForceUpdate == "Y") {
                v.findViewById<Button>(R.id.btn_yes).text = getString(R.string.update_now)
                v.findViewById<Button>(R.id.btn_no).visibility = View.GONE
                v.findViewById<RelativeLayout>(R.id.btn_close_wrapper).visibility = View.VISIBLE
            } else {
                v.findViewById<Button>(R.id.btn_yes).text = getString(R.string.update)
                v.findViewById<Button>(R.id.btn_no).visibility = View.VISIBLE
                v.findViewById<RelativeLayout>(R.id.btn_close_wrapper).visibility = View.GONE
            }

            v.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.get_new_version)


            v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
                openAppstore()
            }

            v.findViewById<Button>(R.id.btn_no).setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
            }

            v.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
                closeApp()
            }

        }
    }

    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_ok, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        dialogOK = dialogBuilder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        if (!isFinishing) {
            dialogOK?.show()
        }

        v.findViewById<TextView>(R.id.tvMessage).text = message

        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null

        }

    }

    @SuppressLint("RestrictedApi")
    private fun dialogWeak() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_internet_weak, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        if (dialogWeak == null) {
            dialogWeak = dialogBuilder.create()
            dialogWeak?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWeak?.setCancelable(false)
            if (!isFinishing) {
                dialogWeak?.show()
            }
        }

        // Staying online resets the pause state and the counter without changing mode.
        v.findViewById<Button>(R.id.btn_stay).setOnClickListener {
            dialogWeak?.dismiss()
            dialogWeak = null
            isPaused = false
            isMoreThan = 0
        }
        // Switching to offline sets the same flag that connectionCheck sets when there is no
        // connection.
        v.findViewById<Button>(R.id.btn_offline).setOnClickListener {
            dialogWeak?.dismiss()
            dialogWeak = null
            openOfflineScreen()
            onOfflineMode = true
            isPaused = false
            isMoreThan = 0
        }
    }


    /**
     * The dialog is dismissed only if it is showing. The reference is kept.
     */
    private fun dismissLoadingDialog() {
        if (dialogAvi != null) {
            if (dialogAvi?.isShowing == true) {
                dialogAvi?.dismiss()
            }
        }
    }

    private fun dismissVersion() {
        if (adVersion != null) {
            if (adVersion?.isShowing == true) {
                adVersion!!.dismiss()
            }
        }
    }



    private fun essentialFunction() {
        retrofitReadProfileGolang(findViewById(R.id.iv_profile))
        retrofitLeaveBalance()
        retrofitCalendar()
        retrofitTaskDueSoon()
        getTotalSubmission()
        getTotalApproval()
        updateListSubmission()
        updateListApproval()
        getTotalUnread()
        checkSatisfaction()
    }

    private fun featureClick(number: Int) {
        // bottomSheetDialog is lateinit, so the check avoids an exception when the sheet was never
        // created. The sheet is closed before navigating.
        if (::bottomSheetDialog.isInitialized) {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
        }
        // Numbers 10 and 11, and any number without a branch, do nothing.
        when (number) {
            0 -> {
                gotoTimesheet()
            }
            1 -> {
                gotoLeave()
            }
            2 -> {
                gotoOvertime()
            }
            3 -> {
                gotoClaim()
            }
            4-> {
                gotoAnnouncement()
            }
            5 -> {
                gotoVisitRequest()
            }
            6 -> {
                gotoCompanyDocument()
            }
            7 -> {
                gotoWorkShift()
            }
            8 -> {
                gotoCalendar()
            }
            9 -> {
                gotoTeamActivity()
            }
            12 -> {
                gotoApproval()
            }
            13 -> {
                gotoRecordTime()
            }
            14 -> {
                gotoTask()
            }
            15 -> {
                gotoBlog()
            }
            16 -> {
                gotoOvertimeRequisition()
            }
            17 -> {
                gotoBusinessTrip()
            }
            18 -> {
                gotoGoals()
            }
        }
    }

    private fun firebaseLoginAnonymously() {
        // This uses the Firebase app named "secondary". getInstance throws if that app was not
        // initialized.
        auth =
            FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"))
        // The sign-in result is ignored. The listener is scoped to this activity, so it is dropped
        // when the activity stops.
        auth.signInAnonymously()
            .addOnCompleteListener(this) { }
    }
}
