/*
 * Shows one month of the signed-in user's attendance and lets them drill into a single day. The
 * shown month is kept as a Calendar pinned to day 1. retrofitListAttendance turns it into a
 * first-to-last date range, calls monthlyList and fills monthlies in place for the adapter. The
 * month picker changes that Calendar and runs the same load. Tapping a day with a clock-in opens a
 * preview dialog whose card list reads from records, which retrofitListRecordPerday clears and
 * refills. dialogOK shows one message at a time.
 */
package com.solroren.lm.wmsmobile.ui.attendance

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Monthly
import com.solroren.lm.wmsmobile.data.model.Record
import com.solroren.lm.wmsmobile.ui.adapter.CardAttendanceAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.shawnlin.numberpicker.NumberPicker
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's own attendance for one month (attendance-list for their account), one row per day;
 * a day with a clock-in opens its record cards (attendance/history).
 */
class AttendanceRecordActivity : AppCompatActivity() {

    /**
     * Only the latest per-day history request; onSubscribe disposes the previous one before
     * replacing it.
     */
    private var disposable: Disposable? = null
    /**
     * Kept so that picking another month cancels the pending load, and a late reply for the old
     * month cannot add rows to the new one.
     */
    private var monthlyCall: Call<ResponseBody>? = null
    private var dialogOK: AlertDialog? = null
    private var dialogPreview: AlertDialog? = null
    private var adapter: AttendanceRecordAdapter? = null

    /**
     * Shared by reference with AttendanceRecordAdapter, so it is cleared and filled in place and
     * never reassigned.
     */
    private val monthlies = ArrayList<Monthly>()
    /**
     * Shared with the CardAttendanceAdapter of whichever preview dialog was opened last.
     */
    private val records = ArrayList<Record>()
    // the month shown, as its first day
    private val month: Calendar = Calendar.getInstance()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_record)

        // Pinning the day to 1 lets the month and year be changed without rolling over. For
        // example, from the 31st, setting the month to a 30-day month would push the date into the
        // next month. It also makes the Calendar's date the range start used by
        // retrofitListAttendance.
        month.set(Calendar.DAY_OF_MONTH, 1)

        findViewById<LinearLayout>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.changeMonth).setOnClickListener { showMonthPicker() }

        val rv = findViewById<RecyclerView>(R.id.rvAttendance)
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = AttendanceRecordAdapter(monthlies, this)
        rv.adapter = adapter
        rv.addOnItemTouchListener(
            RecyclerItemClickListener(this, rv, object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // Positions match monthlies because the adapter is built on this same list.
                    val data = monthlies[position]
                    // A day without a clock-in has no cards to show.
                    if (data.timeIn.isNullOrEmpty()) {
                        dialogOK(getString(R.string.no_attendance_record) + " " +
                                DateUtils.parse(data.attDate, "yyyy-MM-dd", "dd MMM yyyy"))
                    } else {
                        // A null date is sent as an empty string.
                        startDialogPreview(data.attDate ?: "")
                    }
                }

                override fun onItemLongClick(view: View?, position: Int) {}
            })
        )

        retrofitListAttendance()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    /**
     * Picker values 0 to 11 line up with the zero-based Calendar.MONTH, and the names come from
     * att_months in that order. Years run from 30 years back up to the current year, and both
     * pickers open on the month currently shown.
     */
    @SuppressLint("InflateParams")
    private fun showMonthPicker() {
        val view = layoutInflater.inflate(R.layout.dialog_month_year_bottom, null)
        val months = resources.getStringArray(R.array.att_months)
        val pickerMonth = view.findViewById<NumberPicker>(R.id.picker_month)
        pickerMonth.minValue = 0
        pickerMonth.maxValue = 11
        pickerMonth.displayedValues = months
        pickerMonth.value = month.get(Calendar.MONTH)
        val pickerYear = view.findViewById<NumberPicker>(R.id.picker_year)
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        pickerYear.minValue = thisYear - 30
        pickerYear.maxValue = thisYear
        pickerYear.value = month.get(Calendar.YEAR)

        val sheet = BottomSheetDialog(this)
        sheet.setContentView(view)
        view.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            // Only the year and month change; the day stays at 1, so the reload starts from the
            // new month's first day.
            month.set(Calendar.YEAR, pickerYear.value)
            month.set(Calendar.MONTH, pickerMonth.value)
            sheet.dismiss()
            retrofitListAttendance()
        }
        sheet.show()
    }

    /**
     * Builds the range from the pinned first day to the month's actual last day. For a 30-day
     * month that is yyyy-MM-01 to yyyy-MM-30, and for February in a leap year the end is the 29th.
     * Dates use Locale.US so the digits stay ASCII whatever the app language, while the header
     * uses the app language.
     */
    private fun retrofitListAttendance() {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val first = format.format(month.time)
        val last = (month.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        findViewById<TextView>(R.id.tvMonth).text =
            SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))).format(month.time)

        // Rows from the previous month are removed and the no-data text is hidden before loading,
        // so only the progress bar shows while the request runs.
        monthlies.clear()
        adapter?.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        monthlyCall?.cancel()
        // The endpoint takes a list of accounts; here it holds only the user's own account id.
        monthlyCall = ApiClient().getApiService().monthlyList(
            PrefsHelperB.token,
            first,
            format.format(last.time),
            arrayListOf<String?>(PrefsHelperB.accountId),
            PrefsHelperB.cusId
        )
        monthlyCall?.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A cancelled call belongs to a month that has since been replaced, so it leaves
                // the progress bar and toasts to the newer request.
                if (call.isCanceled) return
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                Toast.makeText(this@AttendanceRecordActivity, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // A null body, as on an HTTP error status, adds nothing and falls through to the
                // no-data text.
                val body = response.body()
                if (body != null) {
                    // getString throws if any key is missing. The catch then stops the loop, and
                    // rows parsed before the bad item stay in the list.
                    try {
                        val jObjData = JSONObject(body.string())
                        // Android's getString coerces a number, so a numeric 200 matches the
                        // string "200" too.
                        if (jObjData.getString("response_code") == "200") {
                            val jArrayData = jObjData.getJSONArray("data")
                            for (i in 0 until jArrayData.length()) {
                                val item = jArrayData.getJSONObject(i)
                                val monthly = Monthly()
                                monthly.attIdToken = item.getString("att_id_token")
                                monthly.attDepartment = item.getString("department_name")
                                monthly.attDate = item.getString("att_date")
                                monthly.attDay = item.getString("att_day")
                                monthly.timeIn = item.getString("time_in")
                                monthly.timeOut = item.getString("time_out")
                                monthly.locationFirst = item.getString("location_first")
                                monthly.locationLast = item.getString("location_last")
                                monthly.totalWorkingHour = item.getString("total_working_hour")
                                monthly.timezoneFirst = item.getString("timezone_first")
                                monthly.timezoneLast = item.getString("timezone_last")
                                monthly.remarkFirst = item.getString("remark_first")
                                monthly.remarkLast = item.getString("remark_last")
                                monthly.imageFirst = item.getString("images_first")
                                monthly.imageLast = item.getString("images_last")
                                // the day's status codes, e.g. "AR,EL", shown in the status grid
                                monthly.status = item.getString("status")
                                // Marked as the user's own record, not a team member's.
                                monthly.isTeam = false
                                monthly.attAccount = item.getString("att_account_id")
                                monthly.firstHalf = item.getString("first_half")
                                monthly.lateHour = item.getString("late_hour")
                                monthlies.add(monthly)
                            }
                        } else {
                            Toast.makeText(this@AttendanceRecordActivity,
                                jObjData.optString("message"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Runs after success, a non-200 reply, a parse failure or a null body, so the
                // no-data text shows whenever the list ended up empty.
                adapter?.notifyDataSetChanged()
                findViewById<TextView>(R.id.tvNoData).visibility =
                    if (monthlies.isEmpty()) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * The dialog is shown before loading, with its progress indicator running. The card adapter is
     * built on the shared records list, which the fetch then fills.
     */
    @SuppressLint("InflateParams")
    private fun startDialogPreview(attDate: String) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_preview3, null)
        builder.setView(view)
        dialogPreview = builder.create()
        // The inset keeps 20 pixels of transparent space around the dialog's content.
        dialogPreview?.window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 20))
        dialogPreview?.show()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val cardAdapter = CardAttendanceAdapter(records, this)
        cardAdapter.setOnItemClickListener(object : CardAttendanceAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: Record, position: Int) {
                FileUtils.downloadFile(this@AttendanceRecordActivity, view, item.recordAttachment)
            }

            override fun onClickShare(view: View, item: Record, position: Int) {
                // Fields are joined with single spaces; a null field appears as the text "null" in
                // the string template.
                val message = "${item.recordDate} ${item.recordTime} ${item.recordLocation} ${item.recordRemark}"
                AppInfo.openShareOption(this@AttendanceRecordActivity, message, item.recordImage.toString())
            }
        })
        recyclerView.adapter = cardAdapter

        retrofitListRecordPerday(attDate, cardAdapter, view.findViewById(R.id.atdProgress))
    }

    private fun retrofitListRecordPerday(
        attDate: String,
        cardAdapter: CardAttendanceAdapter,
        atdProgress: AVLoadingIndicatorView
    ) {
        // Cards from a previously opened day are cleared first, so the new dialog never shows
        // another day's records.
        records.clear()
        cardAdapter.notifyDataSetChanged()
        val params = hashMapOf<String, String?>(
            "token" to PrefsHelperB.token,
            "account_id" to PrefsHelperB.accountId,
            "date_time" to attDate
        )
        ApiClient().getApiService().listRecord(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // Dropping the earlier subscription keeps a slow reply for another day from
                // filling this dialog.
                override fun onSubscribe(d: Disposable) {
                    disposable?.dispose()
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    atdProgress.hide()
                    val jObjData = JSONObject(t.string())
                    if (jObjData.getString("response_code") == "200") {
                        val jObjectData = jObjData.getJSONObject("data")
                        val arrayCard = jObjectData.getJSONArray("detail")
                        // The response gives one datetime for the whole day, and each card takes
                        // it as its date.
                        val dateApi = jObjectData.getString("datetime")
                        for (i in 0 until arrayCard.length()) {
                            val item = arrayCard.getJSONObject(i)
                            val data = Record()
                            data.recordImage = item.getString("images")
                            data.recordDate = dateApi
                            data.recordTime = item.getString("hour")
                            data.recordLocation = item.getString("location")
                            data.recordRemark = item.getString("remark")
                            data.recordAttachment = item.getString("attachment")
                            data.category = item.getString("category")
                            data.isSelf = true
                            records.add(data)
                        }
                        cardAdapter.notifyDataSetChanged()
                        // An empty detail list closes the preview and shows the no-record message
                        // instead of a blank card strip.
                        if (records.isEmpty()) {
                            dialogPreview?.dismiss()
                            dialogOK(getString(R.string.no_attendance_record))
                        }
                    } else {
                        dialogPreview?.dismiss()
                        // message_detail is preferred, with message as the fallback when it is
                        // absent.
                        dialogOK(jObjData.optString("message_detail", jObjData.optString("message")))
                    }
                }

                override fun onError(e: Throwable) {
                    atdProgress.hide()
                    dialogPreview?.dismiss()
                    dialogOK(e.message.toString())
                    // Logs the endpoint and the request parameters serialized as JSON, so the
                    // failing request can be matched later.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/history / Payload : ${Gson().toJson(params)}")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Closes any message already open before showing a new one, so only one dialog is shown at a
     * time. The field is cleared again when the user confirms.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message: String) {
        dialogOK?.dismiss()
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        builder.setView(view, 25, 20, 25, 20)
        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.show()
        view.findViewById<TextView>(R.id.tvMessage).text = message
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
        }
    }
}
