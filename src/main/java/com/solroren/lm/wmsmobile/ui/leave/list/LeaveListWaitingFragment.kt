package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.solroren.lm.wmsmobile.data.model_payload.DurationLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.data.model_payload.LeaveAddPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDurationResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Builds and submits leave requests from dialogs. Every API call here subscribes on the IO
 * scheduler and delivers on the main thread, so the callbacks can update views directly.
 */
class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    private val presenter: LeaveListPresenter by lazy { LeaveListPresenter(this)  }
    private var leave: Leave? = null
    private lateinit var rootView: View
    private var adapterLeave: LeaveAdapter? = null
    private var listLeaves: ArrayList<Leave> = arrayListOf()
    private var rvAddLeave: RecyclerView? = null
    private var rvEditLeave: RecyclerView? = null
    private var skip: Int? = null
    private var loadDuration: ProgressBar? = null
    private var loadBalance: ProgressBar? = null
    private var sendEndDate: String? = null
    private var sendStartDate: String? = null
    private var sendLeaveTypeID: String? = null
    private var addMaxDay: String? = null
    private var addBackDate: String? = null
    private var valueRadio: String? = null
    private var listLeaveType: ArrayList<LeaveType> = arrayListOf()
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var addEditTextDescription: TextView? = null
    private var dialogTvDuration: TextView? = null
    private var addContainerBalance: LinearLayout? = null
    private var addTvBalance: TextView? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var dialogAddLeave: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogEditLeave: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private var editTvLeaveType: TextView? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var filterSubmission: FilterLeaves? = null
    private var isFiltered: Boolean = false
    private var multiListLeaves: ArrayList<Leave> = arrayListOf()
    private var tvBalanceText: TextView? = null
    private var isSorted: Boolean = false
    private var saveTypeNames: ArrayList<String> = arrayListOf()
    private var saveTypeIds: ArrayList<String> = arrayListOf()
    private var fromCacheTypeNames: ArrayList<String> = arrayListOf()
    private var typeIsNull: Boolean = true
    private var tvBalanceTextEdit: TextView? = null
    private var tvBalanceTextDaysEdit: TextView? = null
    private var tvBalanceTextDays: TextView? = null
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var isCounter: Int = 0
    private var doubleDuration: Double = 0.0
    private var currSnapshots: HashMap<String, *>? = null
    private var currStartDate: HashMap<String, Int> = hashMapOf()
    private var currEndDate: HashMap<String, Int> = hashMapOf()
    private var sortingStatus: String = "DESC"
    private var sendOrderValue: String = "id"
    private var rootViewAddDialog: RelativeLayout? = null
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attchAddAdapter = TaskAttchAdapter()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attchEditAdapter = TaskAttchAdapter()
    private var attachmentDelete: ArrayList<AttachmentLeave> = arrayListOf()
    private var attachmentTemp: List<AttachmentLeave> = listOf()
    private var attachmentAddToSubmit: ArrayList<String> = arrayListOf()
    private var hasLoadedOnce = true
    private lateinit var mActivity: Activity
    private var snackBarDialogAdd: Snackbar? = null
    private var isFirstClick = true
    private var uNameFilter = ""

    private var leaveApprName: ArrayList<String> = arrayListOf()
    private var leaveApprIds: ArrayList<String> = arrayListOf()
    private var saveApprNames: ArrayList<String> = arrayListOf()
    private var saveApprIds: ArrayList<String> = arrayListOf()
    private var textTypeTemp = ""
    private var textApproverTemp = ""
    private var leaveTypes: ArrayList<LeaveTypeData> = arrayListOf()
    private var leaveSummaryAdapter: LeaveSummaryAdapter = LeaveSummaryAdapter()
    private var leaveSummaryDialog: BottomSheetDialog? = null

    private var isChat: Boolean = false
    private var isApproval: Boolean = false
    private var invalidDay: List<InvalidDay>? = null
    private var maxDay: Double? = null
    private var realMaxDay: Int? = null
    private var tempMaxDay: Int? = null
    private var radioGroup: RadioGroup? = null
    private var dialogContainerDate: LinearLayout? = null
    private var iconErrorRadio: ImageView? = null
    internal var spinnerTypeValue: String? = null
    private var buttonSupport: RelativeLayout? = null
    internal var iconErrorType: ImageView? = null
    internal var iconErrorAttachment: ImageView? = null
    internal var isRequiredAttachment: Boolean = false

    companion object {
        const val REQ_LEAVE_CODE = 13
        const val LEAVE_DETAIL = 30
        const val LEAVE_LIST_FILE_CODE = 123
    }

    private fun apiAddLeave(view: View) {
        // Radio values "0" and "2" are checked against the balance as 0.5 day
        val duration = if (valueRadio == "0" || valueRadio == "2") {
            0.5
        } else {
            doubleDuration
        }
        val leaveType = view.findViewById<Spinner>(R.id.spinnerLeaveType).selectedItem.toString()

        // The balance check applies only when the spinner text is exactly "Annual Leave"; other
        // types go straight to submission. With a balance of 0.5, a full-day request of 2.0 is
        // refused, while a half-day request passes because 0.5 > 0.5 is false.
        if (duration > addTvBalance?.text.toString().toDouble() && leaveType == "Annual Leave") {
            // Every exit path resets isFirstClick and hides the loading dialog, so the submit
            // button works again after a refusal, an error or a response.
            isFirstClick = true
            showToast(getString(R.string.check_your_balance))
            hideLoadingDialog()
        } else {
            // The payload carries doubleDuration, not the 0.5 used in the check above. For
            // half-day radios the duration call has already set doubleDuration to 0.5, or to 0.0
            // when the server reports no days.
            val parsed = LeaveAddPayload(
                PrefsHelperB.token, PrefsHelperB.cusId, sendLeaveTypeID, sendStartDate, sendEndDate,
                addEditTextDescription?.text.toString().trim(), valueRadio, doubleDuration, "", attachmentAddToSubmit
            )
            ApiClient().apiService.addLeave(parsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse> {
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        isFirstClick = true
                        showToast("Add Leave error: ${e.message}")
                        // The failed payload is serialised into the error log together with the
                        // endpoint name.
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/store / Payload : ${Gson().toJson(parsed)}")
                    }
                    override fun onSubscribe(d: Disposable) {
                        b(d)
                    }

                    override fun onNext(t: SubmissionAddResponse) {
                        hideLoadingDialog()
                        isFirstClick = true
                        when (t.responseCode) {
                            200 -> {
                                dialogAddLeave?.dismiss()
                                t.email?.forEach { sendEmail(it) }
                                t.notif?.forEach { sendNotif(it) }
                                t.messageDetail?.let { showToast(it) }
                                // Reloads the list only after a 200, once the add dialog is
                                // dismissed and the emails and notifications in the response have
                                // been sent.
                                refreshList("cleared")
                            }
                            400 -> {
                                when (t.messageDetail) {
                                    "Error Submission" -> {
                                        // For "Error Submission", only the first entry of errList
                                        // is shown; any other 400 shows messageDetail itself.
                                        t.errList?.get(0)?.msg?.let { showToast(it) }
                                    }
                                    else -> {
                                        t.messageDetail?.let { showToast(it) }
                                    }
                                }
                            }
                            else -> {
                                showToast("Add Leave: ${t.message}")
                            }
                        }
                    }
                    override fun onComplete() {}
                })
        }
    }

    /**
     * Asks the server for the day count between sendStartDate and sendEndDate for the selected
     * type, then stores it in doubleDuration for submission.
     */
    @SuppressLint("SetTextI18n")
    private fun apiDurationLeave() {
        onLoadDuration()
        val parsed = DurationLeavePayload(sendStartDate, sendEndDate, maxDay, "", invalidDay, PrefsHelperB.token, sendLeaveTypeID)
        ApiClient().apiService.durationLeave(parsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LeaveDurationResponse> {
                    override fun onSubscribe(d: Disposable) {
                        b(d)
                    }

                    override fun onNext(t: LeaveDurationResponse) {
                        // On a non-200 response, both the duration label and doubleDuration keep
                        // their previous values.
                        if (t.responseCode == 200) {
                            if (valueRadio == "0" || valueRadio == "2") {
                                // For half-day radios, a server duration of 0.0 stays 0. Any other
                                // value is shown and stored as 0.5, whatever number the server
                                // returned.
                                if (t.duration == 0.0) {
                                    dialogTvDuration?.text = "0 ${getString(R.string.day)}(s)"
                                    doubleDuration = 0.0
                                } else {
                                    dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
                                    doubleDuration = 0.5
                                }
                                // A half-day request covers one date, so the end date fields are
                                // locked in both the add and the edit dialog.
                                addEtEndDate?.isEnabled = false
                                editEtEndDate?.isEnabled = false
                            } else {
                                // The other radio values take the server duration as it is. For
                                // example, 3.0 is shown as "3.0 day(s)".
                                dialogTvDuration?.text = "${t.duration} ${getString(R.string.day)}(s)"
                                doubleDuration = t.duration
                            }
                        }
                    }
                    // onError and onComplete never both fire, so the duration spinner is stopped
                    // exactly once through whichever of the two runs.
                    override fun onError(e: Throwable) {
                        doneLoadDuration()
                    }
                    override fun onComplete() {
                        doneLoadDuration()
                    }
                })
    }

    /**
     * Loads leave types into listLeaveType, caches them, then fills the type spinner from them.
     */
    private fun apiListTypeLeave(view: View) {
        val parsed = LeaveTypePayload(PrefsHelperB.token,true,PrefsHelperB.cusId,false,null)
        ApiClient().apiService.listLeaveType(parsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LeaveTypeResponse> {
                    override fun onSubscribe(d: Disposable) {
                        b(d)
                    }

                    override fun onNext(t: LeaveTypeResponse) {
                        // The list is cleared before the response code is checked, so a non-200
                        // response leaves it empty.
                        listLeaveType.clear()
                        if (t.responseCode == 200) {
                            t.data.forEach {
                                // max_day and date_request_limit are kept as strings in LeaveType.
                                val apiType = LeaveType(it.id, it.type, it.max_day.toString(), it.date_request_limit.toString(), it.required_attachment)
                                listLeaveType.add(apiType)
                            }
                            // The types are cached as JSON under "leave_type" in the "PREFS_TYPES"
                            // preferences, replacing any earlier cache.
                            val saveType = context!!.getSharedPreferences("PREFS_TYPES", AppCompatActivity.MODE_PRIVATE)
                            val editor = saveType.edit()
                            val types = Gson().toJson(listLeaveType)
                            editor.putString("leave_type", types)
                            editor.apply()
                        } else {
                            showToast("apiListTypeLeave: ${t.message}")
                        }

                    }

                    override fun onError(e: Throwable) {
                        showToast("apiListTypeLeave onError: ${e.message}")
                    }

                    // setLeaveType runs only when the stream completes. After onError it is not
                    // called, and the spinner is not filled from this response.
                    override fun onComplete() {
                        setLeaveType(view)
                    }

                })
    }

}
