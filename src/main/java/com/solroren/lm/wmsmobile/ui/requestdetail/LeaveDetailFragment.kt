package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.DurationLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDurationResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeavePersonalSettingResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailPresenter
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Leave detail screen. Among others it covers the duration lookup,
 * the personal leave balance lookup and the leave update call.
 */
class LeaveDetailFragment : BaseFragment(),
    LeaveDetailContract.View {

    private var leave: Leave?= null

    private var loadDuration : ProgressBar?= null
    private var loadBalance : ProgressBar?= null

    private var addBackDate : String? = null
    private var addMaxDay : String? = null
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var addEditTextDescription: TextView? = null
    private var addTvBalance: TextView? = null
    private var addTvBalanceText: TextView? = null
    private var dialogTvFileName: TextView? = null
    private var dialogContainerDate: LinearLayout?= null
    private var addContainerBalance : LinearLayout?= null
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var leaveTokenSend : String? = null
    private var approvedLevelSend : Int? = null
    private var approvedBySend : Int? = null
    private var approvalStatus : Int? = null
    private var radioGroup: RadioGroup?= null
    private var dialogTvDuration: TextView?= null
    private var valueRadio: String? = null
    private var doubleDuration: Double = 0.0
    private var maxDay: Double? = null
    private var tempMaxDay : Int? = null
    private var dialogAvi: AlertDialog?= null
    private var dialogApprove: AlertDialog?= null
    private var dialogReject: AlertDialog?= null
    private var dialogEditLeave: AlertDialog?= null
    private var invalidDay: List<InvalidDay>? = null
    private var spinnerTypeValue: String? = null
    private var sendLeaveTypeID: String? = null
    private var dialogRevise: AlertDialog?= null
    private var leaveId: String? = null
    private var isCounter : Int = 0
    private var realMaxDay : Int ? = null
    private var iconErrorRadio : ImageView? = null
    private var iconErrorType : ImageView? = null
    private var leaveTypeIdSend: Int? = null
    private var accIdRequest: Int? = null
    private var leaveTypeSend: String? = null
    private var durationSend: String? = null
    private var leaveDayTypeSend: Int? = null
    private lateinit var bottomSheetDialog : BottomSheetDialog
    private lateinit var rootView : View
    private lateinit var mActivity: Activity

    private var adapterApproval : ApprovalHistoryAdapter?=null
    private var adapterRevision : ApprovalHistoryAdapter?=null
    private var rvEditLeave : RecyclerView?= null
    private var editEtStartDate : EditText?= null
    private var editEtEndDate : EditText?= null
    private var editTvLeaveType : TextView?= null

    private var createdAt :String? = null
    private var buttonSupport: RelativeLayout?= null
    private var rootViewAddDialog: RelativeLayout?= null
    private var snackBarDialogAdd: Snackbar?= null
    private  var hasLoadedOnce = false

    private var leaveSummaryDialog: BottomSheetDialog?= null

    companion object{
        const val LEAVE_DETAIL = 30
        const val LEAVE_LIST_FILE_CODE = 123
        const val REQ_LEAVE_CODE = 13
    }
    val presenter : LeaveDetailPresenter = LeaveDetailPresenter(this)
    private var isFirst: Boolean? = true
    private var userName: String? = null
    private var listApprover : ArrayList<ApproverData> = ArrayList()
    private var listRevision : ArrayList<ApproverData> = ArrayList()
    private var typeIsNull = true
    private var currStartDate = HashMap<String, Int>()
    private var currEndDate = HashMap<String, Int>()
    private var attachmentAdd : ArrayList<AttachmentSummary> = ArrayList()
    private var attchEdiAdapter : AttachmentListAdapter = AttachmentListAdapter()
    private var attachmentEdit: ArrayList<AttachmentSummary> = ArrayList()
    private var attachmentDelete : ArrayList<AttachmentLeave> = ArrayList()
    private var attachmentTemp: List<AttachmentLeave> = listOf()
    private var leaveTypes: ArrayList<LeaveTypeData> = ArrayList()
    private var leaveSummaryAdapter =  LeaveSummaryAdapter()
    private var attchAdapter = TaskAttchAdapter()
    private var detailAttachment: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentAddToSubmit : ArrayList<String> = ArrayList()
    private var mLastClickTime : Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL : Long = 300




    @SuppressLint("SetTextI18n")
    private fun apiDurationLeave() {
        onLoadDuration()
        // Dates, maxDay and invalidDay are read from fields at call time, so whatever the last
        // personal-setting lookup stored is sent.
        val payload = DurationLeavePayload(
            sendStartDate,
            sendEndDate,
            maxDay,
            "",
            invalidDay,
            PrefsHelperB.token,
            sendLeaveTypeID
        )
        ApiClient().getApiService()
            .durationLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveDurationResponse> {
                // Only reached after onNext on a successful stream. The loader is also stopped in
                // onError.
                override fun onComplete() {
                    doneLoadDuration()
                }

                override fun onSubscribe(d: Disposable) {
                    // The subscription is registered so it can be disposed with the fragment's
                    // other requests.
                    addDisposable(d)
                }

                override fun onNext(t: LeaveDurationResponse) {
                    if (t.responseCode == 200) {
                        // For radio values "0" and "2" the server's figure only decides between 0
                        // and 0.5. Any non-zero duration, such as 1.0 or 3.0, is shown and stored
                        // as 0.5.
                        when (valueRadio) {
                            "0", "2" -> {
                                if (t.duration == 0.0){
                                    dialogTvDuration?.text  = "0" + " " + getString(R.string.days)
                                    doubleDuration = 0.0
                                }else{
                                    dialogTvDuration?.text  = "0.5" + " " + getString(R.string.days)
                                    doubleDuration = 0.5
                                }
                                // A half-day choice covers a single date, so the end-date fields
                                // are locked.
                                addEtEndDate?.isEnabled = false
                                editEtEndDate?.isEnabled = false
                            }
                            else -> {
                                dialogTvDuration?.text  =
                                    "${t.duration} ${getString(R.string.days)}"
                                doubleDuration = t.duration
                            }
                        }
                    }
                }

                // The duration loader is stopped on both paths. A response other than 200 leaves
                // the shown duration and doubleDuration unchanged.
                override fun onError(e: Throwable) {
                    doneLoadDuration()
                }
            })
    }

    private fun apiPersonalSettingLeave(action: String, duration: String) {
        // The full-day radio button is looked up once, before the request, and every callback
        // branch below uses this reference.
        val radioButton =
            radioGroup?.findViewById<View>(R.id.radio_full) as RadioButton?

        val map = hashMapOf(
            "token" to PrefsHelperB.token,
            "leave_type_id" to sendLeaveTypeID
        )
        ApiClient().getApiService()
            .personalSettingLeave(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeavePersonalSettingResponse> {
                override fun onComplete() {


                    doneLoadBalance()
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(response: LeavePersonalSettingResponse) {
                    when (response.responseCode) {
                        200 -> {
                            // Clears an indefinite snackbar left by an earlier 400 response.
                            hideSnackIndefinite()

                            showContainerBalance()
                            addTvBalance?.text = when (response.data.isUnlimited == "Y") {
                                true -> {
                                    response.data.maxDay.toString()
                                }
                                else -> {
                                    response.data.remainingBalance.toString()
                                }
                            }
                            // These invalid days, together with maxDay below, are what
                            // apiDurationLeave sends later. Until this call succeeds, both are
                            // still null or hold the previous type's values.
                            invalidDay = response.calendar.invalidDay
                            // A balance strictly between 0 and 1 (for example 0.5) disables the
                            // full-day radio button and both end-date fields, so only a half day
                            // can be picked. A balance of exactly 0 or of 1 and above enables them
                            // again.
                            if (addTvBalance?.text.toString().toDouble() < 1 && addTvBalance?.text.toString().toDouble() > 0 ){
                                radioButton?.isEnabled = false
                                addEtEndDate?.isEnabled = false
                                editEtEndDate?.isEnabled = false
                            }else{
                                radioButton?.isEnabled = true
                                addEtEndDate?.isEnabled = true
                                editEtEndDate?.isEnabled = true
                            }
                            // Marks that a leave type has been resolved, and records its type name
                            // for the edit branch below.
                            typeIsNull = false
                            spinnerTypeValue = response.data.type

                            addMaxDay = when (response.data.isUnlimited == "Y") {
                                true -> {
                                    // For an unlimited type the limit is one less than maxDay. For
                                    // example, a maxDay of 12 gives "11".
                                    response.data.maxDay.minus(1).toString()
                                }
                                else ->{
                                    when(action == "add"){
                                        true -> {
                                            response.data.remainingBalance.toInt().toString()
                                        }
                                        else ->{
                                            // Editing adds the duration argument to the remaining
                                            // balance, and both are truncated to whole days. For
                                            // example, a remaining balance of 3.5 and a duration
                                            // of "2.0" give 3 + 2 = "5".
                                            val test = response.data.remainingBalance.toInt() + duration.toDouble().toInt()
                                            test.toString()
                                        }
                                    }

                                }
                            }

                            // Unlike addMaxDay, this value is not truncated or reduced by one. It
                            // goes unchanged into the duration payload in apiDurationLeave.
                            maxDay = when (response.data.isUnlimited == "Y") {
                                false -> {
                                    response.data.remainingBalance
                                }
                                else ->{
                                    response.data.maxDay
                                }
                            }
                            addBackDate = response.data.dateRequestLimit.toString()




                            if (action == "edit") {
                                if (spinnerTypeValue == "Annual Leave") {
                                    // tempMaxDay is cleared before reformatMaxDay() runs for
                                    // Annual Leave.
                                    tempMaxDay = null
                                    reformatMaxDay()
                                    addTvBalanceText?.text = getString(R.string.remaining)
                                } else if (spinnerTypeValue != "Annual Leave") {
                                    addTvBalanceText?.text = getString(R.string.quota)
                                }

                                // The balance check above may just have re-enabled the end-date
                                // fields. For half-day radio values they are locked again, but
                                // only when editing.
                                when (valueRadio) {
                                    "0", "2" -> {
                                        addEtEndDate?.isEnabled = false
                                        editEtEndDate?.isEnabled = false
                                    }
                                }
                            }




                        }
                        // Any failure re-enables the radio button and end-date fields, so a
                        // half-day lock from an earlier balance cannot persist. The balance
                        // container is hidden as well.
                        400 -> {
                            hideContainerBalance()
                            showSnackIndefinite(response.message)
                            radioButton?.isEnabled = true
                            addEtEndDate?.isEnabled = true
                            editEtEndDate?.isEnabled = true

                        }
                        else -> {
                            hideContainerBalance()
                            radioButton?.isEnabled = true
                            addEtEndDate?.isEnabled = true
                            editEtEndDate?.isEnabled = true
                            showToast("apiPersonalSetting code: ${response.responseCode} message: ${response.message}")
                        }
                    }
                }

                // RxJava calls either onError or onComplete, never both, so the balance loader is
                // stopped here as well as in onComplete.
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    radioButton?.isEnabled = true
                    addEtEndDate?.isEnabled = true
                    editEtEndDate?.isEnabled = true
                    doneLoadBalance()
                    showToast("apiPersonalSetting error: ${e.message}")
                }
            })
    }

    private fun apiUpdateLeave(){
        val fileList = dialogTvFileName?.text.toString()
        // Nothing is sent when there is no leave or no token. cusId is force-unwrapped and throws
        // if it is null.
        leave?.let { leave ->
            PrefsHelperB.token?.let { token ->
                val payload = EditLeavePayload(
                    token = token,
                    cusId = PrefsHelperB.cusId!!,
                    leaveToken = leave.leaveToken,
                    leaveId = leave.leaveId,
                    startDate = sendStartDate.toString(),
                    endDate = sendEndDate.toString(),
                    notes = addEditTextDescription?.text.toString().trim(),
                    accountId = PrefsHelperB.accountId.toString(),
                    leaveTypeId = leave.leaveTypeId,
                    leaveTypeName = leave.leaveType,
                    filenameAttc = fileList,
                    valueRadio = valueRadio.toString(),
                    dbDuration = doubleDuration,
                    duration = leave.duration,
                    eLeave = leave.leaveStatus == 4,
                    attachList = attachmentAddToSubmit

                    )

                    // The update is sent first, then one delete call per removed attachment. The
                    // deletes are issued right away and do not wait for the update's result.
                    presenter.apiUpdateLeave(payload)

                if (attachmentDelete.isNotEmpty()){
                    attachmentDelete.forEach {
                        // Each delete carries the attachment's own cus_id and leave_id, not the
                        // values from the edited leave.
                        val file = AttachmentFileDelete(
                            cusId = it.cus_id,
                            id = it.id,
                            leaveId = it.leave_id,
                            token =token
                        )
                        presenter.apiDeleteAttachment(file)
                    }

                }
            }
        }
    }

}
