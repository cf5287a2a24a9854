package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LeaveListWaitingFragment() : BaseFragment(), LeaveContract.MyView {
    private var addContainerBalance: LinearLayout? = null
    private var addEtEndDate: EditText? = null
    private var addEtStartDate: EditText? = null
    private var addTvBalance: TextView? = null
    private var buttonSupport: RelativeLayout? = null
    private var editEtEndDate: EditText? = null
    private var editEtStartDate: EditText? = null
    private var editTvLeaveType: TextView? = null
    private var loadBalance: ProgressBar? = null
    private var rvAddLeave: RecyclerView? = null
    private var snackBarDialogAdd: Snackbar? = null
    private val presenter: LeaveListPresenter by lazy { LeaveListPresenter() }
    private var radioGroup: RadioGroup? = null
    private var leave: Leave? = null
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var loadDuration: ProgressBar? = null
    private var currStartDate: HashMap<String,Int> = hashMapOf()
    private var currEndDate: HashMap<String,Int> = hashMapOf()
    var isRequiredAttachment = false
    private lateinit var mActivity: Activity
    private var attachmentTemp : List<AttachmentLeave> = listOf()
    /**
     * Applies a picked start date to both the add and edit fields. The month is zero-based, as
     * Calendar.set expects. The end date moves to the start date when none is set or when the new
     * start falls after it.
     */
    private fun checkingDate(year: Int, month: Int, dayOfMonth: Int){
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        val date = Date(calendar.time.time)
        // The display form is "dd MMMM yyyy". The API form in sendStartDate is "yyyy-MM-dd".
        val sf = SimpleDateFormat("dd MMMM yyyy").format(date)
        sendStartDate = SimpleDateFormat("yyyy-MM-dd").format(date)
        addEtStartDate?.setText(sf.toString())
        addEtStartDate?.error = null
        editEtStartDate?.setText(sf.toString())
        editEtStartDate?.error = null

        // An empty map means no end date has been chosen yet.
        if(currEndDate != hashMapOf<String, Int>()){
            val diff = diffDaysStart(year, month, dayOfMonth)
            // A negative difference means the new start is later than the current end date.
            if(diff < 0){
                currEndDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
                addEtEndDate?.setText(sf.toString())
                addEtEndDate?.error = null
                editEtEndDate?.setText(sf.toString())
                editEtEndDate?.error = null
                sendEndDate = sendStartDate
            }else{
                lessThanEndDate( year, month, dayOfMonth)
            }
        }else{
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            addEtEndDate?.setText(sf.toString())
            addEtEndDate?.error = null
            editEtEndDate?.setText(sf.toString())
            editEtEndDate?.error = null
            sendEndDate = sendStartDate
        }


    }

    private var dialogOK : AlertDialog? = null
    /**
     * The dialog can't be cancelled, so the only way to close it is the button, which also clears
     * the reference.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(msg : String) {
        val dialogBuilder = AlertDialog.Builder(mActivity, R.style.ActionThemeDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_ok, null)

        dialogBuilder.setView(dialogView, 25, 20, 25, 20)
        dialogOK = dialogBuilder.create()

        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()

        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = msg
        val btnYES = dialogView.findViewById<Button>(R.id.btn_yes)
        btnYES.setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
        }
    }


    /**
     * Returns whole days from currStartDate to the given date. The !! calls throw if currStartDate
     * lacks "year", "month" or "day". Both dates go through the same Date(year, month, day)
     * constructor, so its year offset cancels out in the difference. Example: start 10, end 12 of
     * the same month gives 172,800,000 ms / 86,400,000 = 2.
     */
    private fun diffDaysEnd(year: Int, month: Int, dayOfMonth: Int): Long {
        val cal = Date(currStartDate["year"]!!,currStartDate["month"]!!,currStartDate["day"]!!)
        val curCal = Date(year,month,dayOfMonth)

        // Integer division truncates toward zero, so a partial day counts as no day.
        return (curCal.time - cal.time) / (1000 * 60 * 60 * 24)

    }
    /**
     * Returns whole days from the given date to currEndDate. A negative result means the given
     * date is after the end date. The !! calls throw if currEndDate is still empty.
     */
    private fun diffDaysStart(year: Int, month: Int, dayOfMonth: Int): Long {
        val cal = Date(year,month,dayOfMonth)
        val curCal = Date(currEndDate["year"]!!,currEndDate["month"]!!,currEndDate["day"]!!)


        return (curCal.time - cal.time) / (1000 * 60 * 60 * 24)

    }
    /**
     * Fills the edit dialog from the selected leave. It does nothing when leave is null.
     */
    private fun displayDataEditLeave(view : View, refDetail : Data){
        leave?.let { leaveExist ->
            isRequiredAttachment = leaveExist.isRequiredAtt
            editTvLeaveType?.text = leaveExist.leaveType
            val radioH1 = radioGroup?.findViewById<RadioButton>(R.id.radio_full)
            val radioSh1 = radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)
            val radioSh2 = radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)
            doubleDuration = leaveExist.duration.toDouble()
            val leaveDayType = leaveExist.leaveDayType
            //set half day first or second
            when(leaveDayType) {
                0 -> {
                    radioSh1?.isChecked = true
                    radioH1?.isChecked = false
                    radioSh2?.isChecked = false
                }
                1 -> {
                    radioSh1?.isChecked = false
                    radioH1?.isChecked = true
                    radioSh2?.isChecked = false
                }
                2 -> {
                    radioSh1?.isChecked = false
                    radioH1?.isChecked = false
                    radioSh2?.isChecked = true
                }
                else -> {
                    //do nothing
                }
            }


            val stringStart = leaveExist.leaveStartDate
            val stringEnd = leaveExist.leaveEndDate
            // The stored dates must match "EEE, dd MMM yyyy" in US English, or parse throws
            // ParseException.
            val sdfD = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(stringStart)
            val sdfD2 = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(stringEnd)
            val sf = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(sdfD)
            val sf2 = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(sdfD2)
            sendStartDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(sdfD)
            sendEndDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(sdfD2)
            // The !! calls can't fail here, because both values were assigned just above.
            initValueCalendar(sendStartDate!!, sendEndDate!!)

            view.findViewById<EditText>(R.id.dialog_edit_et_start_date).setText(sf.toString())
            view.findViewById<EditText>(R.id.dialog_edit_et_end_date).setText(sf2.toString())
            view.findViewById<TextView>(R.id.dialog_edit_tvDuration).text = leaveExist.duration.toString() + " " + this.getString(R.string.day)+"(s)"
            view.findViewById<EditText>(R.id.dialog_edit_etDescription).setText(refDetail.leaveDescription)

            if(refDetail.leaveDocFile != ""){
                val name = refDetail.leaveDocFile
                view.findViewById<TextView>(R.id.dialog_edit_tv_filename).text = name
                buttonSupport?.visibility = View.GONE
            }
            if(refDetail.fileUrl != ""){
                val name : String = refDetail.fileUrl
                val filePaths = name.substringAfterLast(".")
                when(filePaths){
                    "jpg","png", "jpeg" -> {

                    }
                }
            }

            // The original attachments stay in attachmentTemp. attachmentEdit gets a display copy
            // of each one, with the last flag set to true.
            if(refDetail.attachments.isNotEmpty()){
                attachmentTemp = refDetail.attachments
                refDetail.attachments.forEach { data ->
                    attachmentEdit.add(AttachmentAnnouncement(
                        "",
                        data.file_name,
                        0,
                        data.url,
                        true
                    ))
                }
                checkAttachmentEdit()
            }
            onLoadBalance()
            apiPersonalSettingLeave("edit", leaveExist.duration.toString())
        }
    }

    private var doubleDuration = 0.0
    private fun doneLoadBalance() {
        addTvBalance?.visibility = View.VISIBLE
        loadBalance?.visibility = View.GONE
    }


    private fun doneLoadDuration() {
        dialogTvDuration?.visibility = View.VISIBLE
        loadDuration?.visibility = View.GONE
    }

    private var leaveSummaryDialog: BottomSheetDialog? = null

    /**
     * A TypeToken is needed because the generic type ArrayList<LeaveType> is erased at runtime.
     */
    private fun <T> Gson.fromJson(json: String): ArrayList<LeaveType> =
        this.fromJson<ArrayList<LeaveType>>(json, object : TypeToken<ArrayList<LeaveType>>() {}.type)

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        val viewLeaveSummary = layoutInflater.inflate(
            R.layout.dialog_leave_summary, null
        )
        viewLeaveSummary?.run {
            // The list is cleared before each load, so entries from an earlier summary are not
            // shown while the new request runs.
            getLeaveTypes().clear()
            findViewById<RecyclerView>(R.id.rv_leave_summary).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            findViewById<RecyclerView>(R.id.rv_leave_summary).adapter = getLeaveSummaryAdapter()
            getLeaveSummaryAdapter().setList(getLeaveTypes())
            // Data arrives asynchronously and fills the adapter after the sheet is already
            // showing.
            getLeaveSummaryData(this, accId)
        }

        leaveSummaryDialog = BottomSheetDialog(viewLeaveSummary.context)
        leaveSummaryDialog?.setContentView(viewLeaveSummary)
        leaveSummaryDialog?.show()
    }

    private fun getLeaveSummaryData(viewLeaveSummary: View?, accId: Int){
        // A request is sent only when there is a view and both the token and the customer id are
        // non-null. Otherwise the sheet stays empty.
        viewLeaveSummary?.let { summaryView ->
            PrefsHelperB.getToken()?.let {
                PrefsHelperB.getCusId()?.let {
                    val payload = LeaveTypePayload(
                        PrefsHelperB.getToken(),
                        isID = true,
                        accountId = PrefsHelperB.getCusId(),
                        getUsedBalance = true,
                        filterByUser = accId
                    )
                    // The call runs on the io scheduler, and results are delivered on the main
                    // thread because the subscriber updates views.
                    ApiClient().getApiService()
                        .listLeaveType(payload = payload)!!.subscribeOn(
                            Schedulers.io()
                        )
                        .observeOn(
                            AndroidSchedulers.mainThread()
                        )
                        .subscribe(LeaveSummarySubscriber(summaryView, this))
                }
            }
        }
    }

    private var dialogTvDuration: TextView? = null

    private fun hideContainerBalance() {
        addContainerBalance?.visibility = View.GONE
    }


    private fun hideMultipleButtons() {
        // The !! calls throw if the fragment's view is gone or lacks these ids.
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.GONE
    }

    private fun hideSnackIndefinite() {
        // The snackbar is dismissed only if it exists and is currently shown.
        if (snackBarDialogAdd != null && snackBarDialogAdd!!.isShown) {
            snackBarDialogAdd!!.dismiss()
        }
    }

    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attchAddAdapter: TaskAttchAdapter = TaskAttchAdapter()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attachmentDelete: ArrayList<AttachmentLeave> = arrayListOf()
    /**
     * All three lists are cleared so attachments from a previous dialog don't carry over. The
     * adapter is bound to attachmentAdd, the same list that the remove handler edits.
     */
    private fun initAttachmentRv(){
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvAddLeave?.layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        rvAddLeave?.adapter = attchAddAdapter
        attchAddAdapter.setList(attachmentAdd)
        attchAddAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(
                view: View,
                item: AttachmentAnnouncement,
                position: Int
            ) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(
                view: View,
                item: AttachmentAnnouncement,
                position: Int
            ) {
                // Removes the item from the list shared with the adapter, then checkAttachment
                // runs again.
                attachmentAdd.remove(item)
                checkAttachment()
            }
        })

        checkAttachment()

    }

}
