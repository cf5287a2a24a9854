package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    lateinit var mActivity: Activity
    private lateinit var rootView: View
    private var leave: Leave? = null
    private var loadDuration: ProgressBar? = null
    private var loadBalance: ProgressBar? = null
    private var dialogTvDuration: TextView? = null
    private var addTvBalance: TextView? = null
    private var snackBarDialogAdd: Snackbar? = null

    private var addEtEndDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var addMaxDay: String? = null
    private var addBackDate: String? = null

    private var sendEndDate: String? = null
    /**
     * Keys are "year", "month" (0-based) and "day", and other methods read them with !!.
     */
    private var currStartDate = hashMapOf<String, Int>()
    private var currEndDate = hashMapOf<String, Int>()
    private var realMaxDay: Int? = null
    private var tempMaxDay: Int? = null
    private var addContainerBalance: LinearLayout? = null
    private var leaveSummaryDialog: BottomSheetDialog? = null
    private var attachmentAdd = ArrayList<AttachmentSummary>()

    private var attchEdiAdapter = AttachmentListAdapter()
    private var attachmentEdit = ArrayList<AttachmentSummary>()
    private var attachmentDelete = ArrayList<AttachmentLeave>()
    private var attachmentTemp = listOf<AttachmentLeave>()
    private var spinnerTypeValue: String? = null
    private var rvEditLeave: RecyclerView? = null

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        val view =
            layoutInflater.inflate(R.layout.dialog_leave_summary, null)
        if (view != null) {
            // Empties the list before the request so entries from an earlier open are not shown
            // while loading.
            leaveTypes.clear()
            val leaveSummaryRV = view.findViewById<RecyclerView>(R.id.rv_leave_summary)
            leaveSummaryRV.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            view.findViewById<RecyclerView>(R.id.rv_leave_summary).adapter = leaveSummaryAdapter
            leaveSummaryAdapter.setList(leaveTypes)

            getLeaveSummaryData(
                viewLeaveSummary = view,
                accId = accId
            )
        }
        // The dialog is shown even when the request is skipped for a missing token or customer id.
        leaveSummaryDialog = BottomSheetDialog(view.context).apply {
            setContentView(view)
        }
        leaveSummaryDialog?.show()
    }

    private fun getLeaveSummaryData(
        viewLeaveSummary: View?,
        accId: Int
    ) {
        // With no token or cusId the request is silently skipped.
        viewLeaveSummary?.let { view ->
            PrefsHelperB.token?.let { token ->
                PrefsHelperB.cusId?.let { cusId ->
                    ApiClient().apiService.listLeaveType(
                        LeaveTypePayload(token, true, cusId, true, accId)
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            LeaveDetailFragmentGetLeaveSummaryDataObserver(
                                view, this@LeaveDetailFragment
                            )
                        )
                }
            }
        }
    }

    private fun hideContainerBalance() {
        addContainerBalance?.visibility = View.GONE
    }

    private fun hideSnackIndefinite() {
        snackBarDialogAdd?.let {
            // Only dismisses a snackbar that is currently shown.
            if (it.isShown) it.dismiss()
        }
    }

    private fun initAttachmentRvEdit() {
        // Clears the edit list and pending deletions before binding, so entries from an earlier
        // edit do not carry over. attachmentAdd is not cleared here.
        attachmentEdit.clear()
        attachmentDelete.clear()
        rvEditLeave?.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rvEditLeave?.adapter = attchEdiAdapter
        attchEdiAdapter.setList(attachmentEdit)
        attchEdiAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                attachmentEdit.remove(item)

                // Attachments are matched to server records by filename only.
                val listAttachmentLeave = attachmentTemp.find {
                    it.file_name == item.filename
                }

                // Already uploaded attachments are marked for deletion; new ones are just dropped
                if (listAttachmentLeave != null) attachmentDelete.add(listAttachmentLeave)
                else attachmentAdd.remove(item)

                checkAttachmentEdit()
            }
        })

        checkAttachmentEdit()
    }

    /**
     * Needs currStartDate from initValueCalendar and realMaxDay from reformatMaxDay, or the !!
     * throws.
     */
    private fun initCalendarEnd(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            val year = currStartDate["year"]!!
            val month = currStartDate["month"]!!
            val day = currStartDate["day"]!!

            val instance: Calendar = Calendar.getInstance()
            val endInstance: Calendar = Calendar.getInstance()
            instance.set(year, month, day + 0)
            // The end date may not lie beyond the start date plus the weekend-extended span.
            endInstance.set(year, month, day + realMaxDay!!)
            view.findViewById<CalendarView>(R.id.calendarLeave)
                .setMinDate(instance.time.time)
            view.findViewById<CalendarView>(R.id.calendarLeave)
                .setMaxDate(endInstance.time.time)
        }
    }

    private fun initCalendarStart(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            val instance: Calendar = Calendar.getInstance()
            val year: Int = Calendar.getInstance().get(Calendar.YEAR)
            val month: Int = Calendar.getInstance().get(Calendar.MONTH)
            val day: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            // Back-dating allowance: the earliest selectable date is today minus addBackDate days.
            // addBackDate must be an integer string.
            instance.set(year, month, day - addBackDate!!.toInt())
            view.findViewById<CalendarView>(R.id.calendarLeave)
                .setMinDate(instance.time.time)
        }
    }

    private fun initValueCalendar(start: String, end: String) {
        // The 'Z' is a quoted literal, so parsing uses the device's default time zone, not UTC.
        val fromDateClone = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val dateStart = DateUtils.parse(start, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            .let { fromDateClone.parse(it) }
        val dateEnd = DateUtils.parse(end, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            .let { fromDateClone.parse(it) }

        currStartDate = Calendar.getInstance().apply {
            time = dateStart
        }.let {
            // Month is 0-based, as Calendar returns it.
            hashMapOf(
                "year" to it[Calendar.YEAR],
                "month" to it[Calendar.MONTH],
                "day" to it[Calendar.DAY_OF_MONTH]
            )
        }

        currEndDate = Calendar.getInstance().apply {
            time = dateEnd
        }.let {
            hashMapOf(
                "year" to it[Calendar.YEAR],
                "month" to it[Calendar.MONTH],
                "day" to it[Calendar.DAY_OF_MONTH]
            )
        }
    }

    private fun lessThanEndDate(year: Int, month: Int, dayOfMonth: Int) {
        if (spinnerTypeValue == "Annual Leave") {
            if (diffDaysStart(year, month, dayOfMonth + realMaxDay!!) > 0) {
                val selectedDateEnd = Calendar.getInstance()
                selectedDateEnd.set(year, month, dayOfMonth + realMaxDay!!)
                val milliStartDate = selectedDateEnd.time.time
                val simpleDateLongFormat = SimpleDateFormat("dd MMMM yyyy")
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

                val tempEndDate = simpleDateLongFormat.format(Date(milliStartDate))
                val tempSendEndDate = simpleDateFormat.format(Date(milliStartDate))
                // Stores the unnormalized day, which can exceed the month length, while the text
                // fields show the rolled-over date.
                currEndDate = hashMapOf(
                    "year" to year, "month" to month, "day" to dayOfMonth + realMaxDay!!
                )
                addEtEndDate?.setText(tempEndDate)
                addEtEndDate?.error = null

                editEtEndDate?.setText(tempEndDate)
                editEtEndDate?.error = null
                // sendEndDate keeps the yyyy-MM-dd form, while the fields show "dd MMMM yyyy".
                sendEndDate = tempSendEndDate
            }
        } else {
            if (diffDaysStart(year, month, dayOfMonth + addMaxDay!!.toDouble().toInt()) > 0) {
                val selectedDateEnd = Calendar.getInstance()
                selectedDateEnd.set(year, month, dayOfMonth + addMaxDay!!.toDouble().toInt())
                val milliStartDate = selectedDateEnd.time.time
                val simpleDateLongFormat = SimpleDateFormat("dd MMMM yyyy")
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

                val tempEndDate = simpleDateLongFormat.format(Date(milliStartDate))
                val tempSendEndDate = simpleDateFormat.format(Date(milliStartDate))
                currEndDate = hashMapOf(
                    "year" to year, "month" to month, "day" to dayOfMonth + addMaxDay!!.toDouble().toInt()
                )
                addEtEndDate?.setText(tempEndDate)
                addEtEndDate?.error = null

                editEtEndDate?.setText(tempEndDate)
                editEtEndDate?.error = null
                sendEndDate = tempSendEndDate
            }
        }
    }

    private fun onLoadBalance() {
        addTvBalance?.visibility = View.GONE
        loadBalance?.visibility = View.VISIBLE
    }

    private fun onLoadDuration() {
        dialogTvDuration?.visibility = View.GONE
        loadDuration?.visibility = View.VISIBLE
    }

    private fun onDownloadClick(url: String, dirPath: String, fileName: String, ext: String, view: View) {
        val root = rootView.findViewById<RelativeLayout>(R.id.rootLeaveDetail)
        requestDownload(url, dirPath, fileName, ext, root)
    }

    private fun openFilePicker() {
        val intent: Intent
        intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")

        // API 19+ accepts several types through EXTRA_MIME_TYPES with a wildcard type. Older
        // versions get the types joined with "|", minus the trailing pipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (s in mimeTypes) {
                mimeTypesStr += "$s|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        // The picker's result comes back with request code 123.
        startActivityForResult(intent, 123)
    }

    private fun openImageDialog(url: String) {
        val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        // Zero animations make the image screen appear without a transition.
        activity?.overridePendingTransition(0,0)
    }

    // Extends the maximum leave span by the weekend days it covers, repeating for the added days
    private fun reformatMaxDay() {
        var counter = 0
        var iterableNumber = 0
        // Walks forward from the start date and widens the span by every Saturday and Sunday it
        // covers, then rescans only the newly added days until a pass adds none. Starting at
        // addMaxDay - 1 makes the result an offset from the start day, with the start day counted.
        // Example: addMaxDay 5 from a Friday gives Fri Sat Sun Mon Tue, so two weekend days and an
        // offset of 6. The next pass checks Wed and Thu, finds none, and the end date becomes
        // Thursday.
        var maxDayNumber = addMaxDay!!.toInt() - 1
        // The loop only runs when tempMaxDay is null or nonzero on entry. It always leaves
        // tempMaxDay at 0, so a later call without resetting it yields addMaxDay - 1.
        while (tempMaxDay != 0) {
            counter = 0

            val iterableEnd = if (tempMaxDay == null) {
                addMaxDay!!.toInt()
            } else {
                tempMaxDay!! + iterableNumber
            }

            for (i in iterableNumber until iterableEnd) {
                val instance: Calendar = Calendar.getInstance()
                instance[Calendar.YEAR] = currStartDate["year"]!!
                instance[Calendar.MONTH] = currStartDate["month"]!!
                // Calendar is lenient by default, so a day past the month's end rolls into the
                // next month.
                instance[Calendar.DAY_OF_MONTH] = currStartDate["day"]!! + i

                val widgetDayOfWeek = instance[Calendar.DAY_OF_WEEK]
                // DAY_OF_WEEK 1 is Sunday and 7 is Saturday.
                if (widgetDayOfWeek == 1 || widgetDayOfWeek == 7) counter++
                iterableNumber++
            }

            tempMaxDay = counter
            maxDayNumber += counter
        }

        realMaxDay = maxDayNumber
    }
}
