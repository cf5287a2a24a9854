package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.approval.TotalData
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

// This file shows part 9 of 11 of the LandingPageActivity class. It holds the menu
// access setup, the notification preference writers, the ping and rating helpers,
// the splash quote handling, the status bar setup and the clock and date display.
// Members used here but declared in other parts:
//   private fun checkOfflineRecord()
//   private fun getAllowModule(obj: JSONObject): Boolean
//   private fun gotoPersonalDetail(isPP: Boolean)
//   private fun setWeakInternetDialog()
//   private fun startDigitalClock()
//   private fun updateListApproval()
//   private fun updateListSubmission()
//   internal var setRating: Int
class LandingPageActivity : BaseActivity(), View.OnClickListener {

    private var currPing : Boolean? = null
    private var firstPing : Boolean? = null
    private var secondPing : Boolean? = null
    private lateinit var myServerDateTime : String
    private var part1Time : String? = null
    private var part2Time : String? = null
    private var part3Time : String? = null
    private var date : String? = null
    private var sUrlImage : String? = null
    private var allowFR : String? = null
    private var isMoreThan : Int = 0

    private fun setNotifApproval(data: TotalData) {
        val prefA = getSharedPreferences("PREFS_APPROVAL", Context.MODE_PRIVATE)
        val approvalEditor: SharedPreferences.Editor = prefA.edit()

        var size = 0
        if(data.totalExceptional > 0){
            approvalEditor.putInt("total_timesheet", data.totalExceptional)
            size += data.totalExceptional
        } else {
            approvalEditor.putInt("total_timesheet", 0)
        }

        if(data.totalLeave > 0){
            approvalEditor.putInt("total_leave", data.totalLeave)
            size += data.totalLeave
        } else {
            approvalEditor.putInt("total_leave", 0)
        }

        if(data.totalOvertime > 0){
            approvalEditor.putInt("total_overtime", data.totalOvertime)
            size += data.totalOvertime
        } else {
            approvalEditor.putInt("total_overtime", 0)
        }

        if(data.totalClaim > 0){
            approvalEditor.putInt("total_claim", data.totalClaim)
            size += data.totalClaim
        } else {
            approvalEditor.putInt("total_claim", 0)
        }

        if(data.totalBusinessTrip > 0){
            approvalEditor.putInt("total_business_trip", data.totalBusinessTrip)
            size += data.totalBusinessTrip
        } else {
            approvalEditor.putInt("total_business_trip", 0)
        }
        // Only the five categories above are summed. Warrant overtime counts are stored but left
        // out of this total. Non-positive values are stored as 0 and add nothing, so leave 2,
        // claim 3 and overtime -1 give a total of 5.
        approvalEditor.putInt("total_approval", size)

        if(data.warrantOvertimeRequest > 0){
            approvalEditor.putInt("total_warrant_overtime_request", data.warrantOvertimeRequest)
        } else {
            approvalEditor.putInt("total_warrant_overtime_request", 0)
        }

        if(data.warrantOvertimeApproval > 0){
            approvalEditor.putInt("total_warrant_overtime_approval", data.warrantOvertimeApproval)
        } else {
            approvalEditor.putInt("total_warrant_overtime_approval", 0)
        }
        // apply() writes to disk in the background, but the in-memory values change at once, so
        // the list update below already reads the new counts.
        approvalEditor.apply()

        updateListApproval()
    }

    private fun setNotifSubmission(data: TotalData) {
        val prefS = getSharedPreferences("PREFS_SUBMISSION", Context.MODE_PRIVATE)
        val submissionEditor: SharedPreferences.Editor = prefS.edit()

        if(data.totalExceptional > 0){
            submissionEditor.putInt("total_timesheet", data.totalExceptional)
        } else {
            submissionEditor.putInt("total_timesheet", 0)
        }

        if(data.totalLeave > 0){
            submissionEditor.putInt("total_leave", data.totalLeave)
        } else {
            submissionEditor.putInt("total_leave", 0)
        }

        if(data.totalOvertime > 0){
            submissionEditor.putInt("total_overtime", data.totalOvertime)
        } else {
            submissionEditor.putInt("total_overtime", 0)
        }

        if(data.totalClaim > 0){
            submissionEditor.putInt("total_claim", data.totalClaim)
        } else {
            submissionEditor.putInt("total_claim", 0)
        }

        if(data.totalBusinessTrip > 0){
            submissionEditor.putInt("total_business_trip", data.totalBusinessTrip)
        } else {
            submissionEditor.putInt("total_business_trip", 0)
        }

        if(data.totalVisitRequest > 0){
            submissionEditor.putInt("total_visit_request", data.totalVisitRequest)
        } else {
            submissionEditor.putInt("total_visit_request", 0)
        }
        // Unlike approvals, no combined total is written here, and visit requests have their own
        // key.
        submissionEditor.apply()

        updateListSubmission()
    }

    // Keeps the last three ping results, newest in currPing
    fun setPing(isPing : Boolean) {
        // Counts every call, including the first one that seeds all slots.
        isMoreThan += 1

        // The first result fills all three slots, so the window is full from the start. For
        // example, true and then false leaves currPing false, firstPing true and secondPing true.
        if(currPing == null && firstPing == null && secondPing == null) {
            currPing = isPing
            firstPing = isPing
            secondPing = isPing
        } else {
            secondPing = firstPing
            firstPing = currPing
            currPing = isPing
        }

        setWeakInternetDialog()
    }

    private fun setProfilePictureIfFaceRecognition() {
        // Only the exact value "Y" together with an empty image URL opens the personal detail
        // page. A null URL fails the check and falls through to the offline record check.
        if(allowFR == "Y" && sUrlImage == "") {
            gotoPersonalDetail(true)
        } else {
            checkOfflineRecord()
        }
    }

    private fun setMenuAccess(module : JSONObject, employee : JSONObject, attendance : JSONObject) {

        // getJSONArray throws JSONException when a "menu" key is missing, so all three objects
        // must carry one.
        val dataModule = module.getJSONArray("menu")
        val dataEmp = employee.getJSONArray("menu")
        val dataAtt = attendance.getJSONArray("menu")

        for( i in 0 until dataModule.length() ) {

            val data = dataModule.getJSONObject(i)
            val title = data.getString("title")

            // Titles not listed are ignored, and a flag whose title is absent from the response
            // keeps its previous value. If a title appears twice, the later entry wins.
            when (title) {
                "Business Trip" -> {
                    PrefsHelperB.menuBusinessTrip = getAllowModule(data)
                }
                "Claim" -> {
                    PrefsHelperB.menuClaim = getAllowModule(data)
                }
                "Leave" -> {
                    PrefsHelperB.menuLeave = getAllowModule(data)
                }
                "Exceptional Attendance" -> {
                    PrefsHelperB.menuExceptional = getAllowModule(data)
                }
                "Overtime" -> {
                    PrefsHelperB.menuOvertime = getAllowModule(data)
                }
                "Overtime Requisition" -> {
                    PrefsHelperB.menuOvtRequisition = getAllowModule(data)

                    // The submenu flags are reset and re-read only when the parent menu is
                    // allowed. When it is not, they keep whatever values they had before.
                    if(PrefsHelperB.menuOvtRequisition) {
                        // This shadows the outer array, index and item names. The outer loop is
                        // unaffected because each name is scoped to its block.
                        val dataModule = data.getJSONArray("submenu")

                        PrefsHelperB.menuOvtRequisitionApproval = false
                        PrefsHelperB.menuOvtRequisitionRequest = false

                        for (i in 0 until dataModule.length()) {
                            val data = dataModule.getJSONObject(i)
                            val title1 = data.getString("title")

                            when (title1) {
                                "Request" -> {
                                    PrefsHelperB.menuOvtRequisitionRequest =
                                        getAllowModule(data)
                                }
                                "Approval" -> {
                                    PrefsHelperB.menuOvtRequisitionApproval =
                                        getAllowModule(data)
                                }
                            }
                        }
                    }
                }
                "Visit Request" -> {
                    PrefsHelperB.menuVisit = getAllowModule(data)
                }

                "Approval" -> {
                    PrefsHelperB.menuApproval = getAllowModule(data)

                    if (PrefsHelperB.menuApproval) {
                        val dataModule = data.getJSONArray("submenu")

                        PrefsHelperB.exceptionalApproval = false
                        PrefsHelperB.leaveApproval = false
                        PrefsHelperB.overtimeApproval = false
                        PrefsHelperB.claimApproval = false
                        PrefsHelperB.businessTripApproval = false

                        for (i in 0 until dataModule.length()) {
                            val data = dataModule.getJSONObject(i)
                            val title1 = data.getString("title")

                            when (title1) {
                                "Exceptional Attendance" -> {
                                    PrefsHelperB.exceptionalApproval = getAllowModule(data)
                                }
                                "Leave" -> {
                                    PrefsHelperB.leaveApproval = getAllowModule(data)
                                }
                                "Overtime" -> {
                                    PrefsHelperB.overtimeApproval = getAllowModule(data)
                                }
                                "Claim" -> {
                                    PrefsHelperB.claimApproval = getAllowModule(data)
                                }
                                "Business Trip" -> {
                                    PrefsHelperB.businessTripApproval = getAllowModule(data)
                                }
                            }
                        }
                    }
                }

            }
        }

        for( i in 0 until dataEmp.length() ) {

            val data = dataEmp.getJSONObject(i)
            val title = data.getString("title")

            when (title) {

                "Task" -> {
                    PrefsHelperB.menuTask = getAllowModule(data)
                }

                "Calendar" -> {
                    PrefsHelperB.menuCalendar = getAllowModule(data)
                }

                "Chat" -> {
                    PrefsHelperB.menuChat = getAllowModule(data)
                }

                "Work Shift" -> {
                    PrefsHelperB.menuWorkShift = getAllowModule(data)
                }

                "Announcement" -> {
                    PrefsHelperB.menuAnnouncement = getAllowModule(data)
                }

                "Goals" -> {
                    PrefsHelperB.menuGoal = getAllowModule(data)
                }

                "Team" -> {
                    PrefsHelperB.menuTeam = getAllowModule(data)
                }

                "Document" -> {
                    PrefsHelperB.menuComDoc = getAllowModule(data)
                }

            }
        }

        for( i in 0 until dataAtt.length() ) {
            val data = dataAtt.getJSONObject(i)
            val title = data.getString("title")

            if (title == "Attendance") {
                PrefsHelperB.menuAttendance = getAllowModule(data)
            }
        }
    }

    private fun setRatingUI(containerFeedback : View, setRating : Int) {

        val listStars = arrayOf(
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_1_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_2_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_3_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_4_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_5_ic)
        )

        listStars.forEachIndexed { i, ic ->
            if (i <= setRating - 1) {
                ic.setBackgroundResource(R.drawable.ic_star_filled)
            } else {
                ic.setBackgroundResource(R.drawable.ic_star_outline)
            }
        }

        // Stores the value even when it is outside 0 to 5.
        this.setRating = setRating
    }

    private fun setStatusBar() {
        // On API 19 and 20 the translucent flag is the only way to show content behind the status
        // bar.
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // These flags let the layout extend under the status bar without resizing when the
            // bar's visibility changes.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the translucent flag must be cleared, or the transparent colour set
            // below is not applied.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setQuote(data : JSONObject) {
        val sTitle = data.getString("category")
        val sQuote = data.getString("content")
        val sRef = data.getString("reference")

        // Empty fields are stored as the text "null", so readers treat that text as missing. A
        // missing key makes getString throw instead.
        PrefsHelperB.titleSplash = if (sTitle == "") "null" else sTitle
        PrefsHelperB.quoteSplash = if (sQuote == "") "null" else sQuote
        PrefsHelperB.refSplash = if (sRef == "") "null" else sRef
    }

    private fun setTimeAndClock() {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val calendar = Calendar.getInstance()
        // Despite the name, this holds the device clock at the moment of the call, not a time
        // received from a server.
        myServerDateTime = simpleDateFormat.format(calendar.time)

        val firstPartTime = myServerDateTime
        // For the "yyyy-MM-dd HH:mm:ss" pattern, index 11 is where the time starts, so "HH:mm:ss"
        // such as "08:05:30" splits into "08", "05" and "30" for the clock parts.
        val second = firstPartTime.substring(11)
        val part = second.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        part1Time = part[0]
        part2Time = part[1]
        part3Time = part[2]

        // The text is parsed again with the app language locale so that the day and month names
        // below follow that language. This local shadows the date property, which is left
        // unchanged.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this))).parse(myServerDateTime)
        val outFormat = SimpleDateFormat("E, dd MMMM", Locale(AppInfo.getLanguage(this))).format(date)
        findViewById<TextView>(R.id.tvRealDate).text = outFormat

        startDigitalClock()
    }

}
