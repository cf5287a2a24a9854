package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveStartTime
import com.solroren.lm.wmsmobile.data.model_payload.LeaveType2
import com.solroren.lm.wmsmobile.data.model_payload.LeaveUnameFilter
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveListType
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseBottomNav
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject

class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    lateinit var mActivity: Activity

    private var listLeaves = ArrayList<Leave>()
    private var adapterLeave: LeaveAdapter? = null
    private var dialogAvi: AlertDialog? = null

    private var skip: Int? = 0
    private var sendOrderValue: String = ""
    private var sortingStatus: String = ""

    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var uNameFilter: String = ""
    private var fromCacheTypeNames = ArrayList<String>()
    private var leaveApprName = ArrayList<String>()
    var leaveTypes = ArrayList<LeaveTypeData>()
    private var filterSubmission: FilterLeaves? = null
    private var hasLoadedOnce = false
    private var saveApprIds = ArrayList<String>()
    private var saveApprNames = ArrayList<String>()
    private var multiListLeaves = ArrayList<Leave>()
    lateinit var leaveSummaryAdapter: LeaveSummaryAdapter
    private var isApproval = false
    private lateinit var rootView: View

    companion object

    /**
     * callback
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onFetchSuccessList(datas: List<LeaveData>, approvers: List<Approvers>?,
                                    type: List<LeaveListType>?, status: String) {
        // Only a "cleared" fetch replaces the list. Any other status appends the rows, which is
        // how scrolled pages build up.
        if (status == "cleared") {
            listLeaves.clear()
        }

        // approval list
        if (approvers != null) {
            saveApprNames.clear()
            saveApprIds.clear()
            if (approvers.isNotEmpty()) {
                approvers.forEach {
                    saveApprNames.add(it.u_name)
                    saveApprIds.add(it.account_id.toString())
                }
                // Ids and names are stored as two JSON string arrays in the same order, so index i
                // in one matches index i in the other.
                PrefsHelperB.approverIds = Gson().toJson(saveApprIds)
                PrefsHelperB.approverNames = Gson().toJson(saveApprNames)
            }
        }
        // list
        for (item in datas) {
            val appr = ArrayList<LeaveApprover>().apply {
                clear()
            }
            if (item.approver.isNotEmpty()) {
                item.approver.forEach {
                    appr.add(LeaveApprover(it.name, it.accountId, it.approvedDate,
                        it.approvedStatus, it.approvedNote))
                }
            }
            // Equal start and end times give a single value. Otherwise the result reads "start -
            // end".
            val combineDate:String =
                if (item.leaveStartTime == item.leaveEndTime) {
                    item.leaveStartTime
                } else {
                    "${item.leaveStartTime} - ${item.leaveEndTime}"
                }
            // Null fields from the response become empty strings before they go into Leave.
            val status: String = item.status ?: ""
            val leaveDesc: String = item.leaveDesc ?: ""
            val leaveDocFile: String = item.leaveDocFile ?: ""
            val fileUrl: String = item.fileUrl ?: ""
            var requiredAtt = false
            // If several types match, the last one wins. With no match or no type list, the
            // attachment flag stays false.
            if (!type.isNullOrEmpty()) {
                type.forEach {
                    if (it.type == item.leaveType) {
                        requiredAtt = it.required_attachment == "Y"
                    }
                }
            }

            listLeaves.add(Leave(item.leaveId.toString(),item.leaveBy,
                item.name, item.duration.toString(),
                leaveDesc, appr, item.leaveDate, item.leaveType,
                item.leaveTypeId, item.leaveDayType, combineDate,
                item.leaveStartTime, item.leaveEndTime, item.leaveToken, item.leaveStatus,
                status, item.approvedBy, item.approvedLevel, leaveDocFile, fileUrl,
                    requiredAtt, isApproval, false))

            adapterLeave?.notifyDataSetChanged()
        }

        if(listLeaves.isEmpty()){
            showMesssageEmpty()
            listLeaves.clear()
            adapterLeave?.notifyDataSetChanged()
        }
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }

        // A fetch arriving while rows are selected drops the selection, and checkSelectedMode
        // updates the selection state.
        if (multiListLeaves.isNotEmpty()) {
            multiListLeaves.clear()
            checkSelectedMode()
        }
        // The next page starts after what is already loaded: after a cleared fetch of 10 rows and
        // one scrolled fetch of 10, skip is 20 and the next request asks for rows 20 to 29.
        skip = listLeaves.size
    }

    /**
     * callback
     */
    public override fun onFetchSuccessType(list: List<LeaveTypeData>) {
        super.onFetchSuccessType(list)
    }

    /**
     * keep calling list api when onScrolled
     */
    public override fun onScrolled() {
        // Each call adds another listener, so this must run once per view. onViewCreated is where
        // it runs.
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //we have reached to the bottom of recyclerView
                if (!recyclerView.canScrollVertically(1)) {
                    if (isApproval) {
                        // Pages are requested 10 at a time. Fewer than 10 loaded rows means the
                        // first page was not full, so there is nothing more to fetch.
                        if (listLeaves.size >= 10) {
                            callApiApproval("scrolled")
                        }
                    } else {
                        if (listLeaves.size >= 10) {
                            callApiList("scrolled")
                        }
                    }
                }
            }
        })
    }

    /**
     * onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()

        showResetFilter()
        sortFilterClickListener()
        (this.view?.findViewById<View>(R.id.rl_add_leave) as FloatingActionButton).setOnClickListener {
            val action = BaseBottomNav.ActionHome()
            findNavController().navigate(action)
        }
        onScrolled()
        listenSubmissionFirebase()
    }

    // api
    /**
     * call api list approval
     */
    override fun refreshApproval(status: String) {
        // Restarting at offset 0 makes the next fetch load the first page again.
        skip = 0
        callApiApproval(status)
    }

    /**
     *
     * call api list
     * set payload
     */
    override fun callApiList(status: String) {
        val type = listOf("1","2","4")
        val apiRequestLeaveDate = listOf(dateStart, dateEnd)
        val leaveDateFil = LeaveStartTime("contains", apiRequestLeaveDate)
        val leaveTypes = LeaveType2("in", fromCacheTypeNames)
        val leaveApprFil = LeaveDateFilter("in", leaveApprName)
        val leaveUNameFil = LeaveUnameFilter("contains", uNameFilter)

        // Each filter is sent as null when its input is empty. The date filter depends only on
        // dateStart, so dateEnd can still be null inside it.
        val dateStartNullEmpty = dateStart
        val leaveDateFil2 = if (dateStartNullEmpty.isNullOrBlank()) {
            null
        } else {
            leaveDateFil
        }
        val leaveTypes2 = if (fromCacheTypeNames.isEmpty()) {
            null
        } else {
            leaveTypes
        }
        val leaveApprFil2 = if (leaveApprName.isEmpty()) {
            null
        } else {
            leaveApprFil
        }
        val leaveUNameFil2 = if (uNameFilter == "") {
            null
        } else {
            leaveUNameFil
        }

        filterSubmission = FilterLeaves(
            leaveDateFil2, leaveTypes2, leaveApprFil2, leaveUNameFil2
        )
        // The limit of 10 here must match the size threshold in the scroll listener.
        val model = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            type,
            10,
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )
        presenter.apiListWaiting(model, status)
    }

    /**
     * refreshList
     */
    override fun refreshList(status: String) {
        // Restarting at offset 0 makes the next fetch load the first page again.
        skip = 0
        callApiList(status)
    }
    // end api

    // progress
    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }
    // end progress

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val customLayout: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        var avi = customLayout.findViewById<AVLoadingIndicatorView>(R.id.avi)
        builder.setView(customLayout)

        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The user cannot dismiss this dialog, so it stays up until hideLoadingDialog closes it.
        dialogAvi?.setCancelable(false)
        // Showing a dialog for an activity that is finishing would fail, so in that case the
        // dialog is only created.
        if (mActivity.isFinishing.not())
            dialogAvi?.show()

        avi.show()
    }

    //send email/ notification
    /**
     * send email
     */
    override fun sendEmail(payload: EmailPayload) {
        val apiService = ApiClientEmail().apiServiceEmail
        apiService.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    b(d)
                }
                override fun onNext(response: ResponseBody) {
                    response.toString()
                    // response.string() consumes the body, so it is read a single time here and
                    // parsed.
                    val jsonObject = JSONObject(response.string())
                    val jsonArrResponse = jsonObject.getInt("response_code")
                    val jsonArrMessage = jsonObject.getString("message")
                    // A response code of 200 produces no message. Any other code is shown together
                    // with the server's message.
                    if (jsonArrResponse != 200) {
                        showToast("Send Email: $jsonArrMessage, Response: $jsonArrResponse")
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }
                override fun onComplete() {}
            })
    }

    /**
     * send notification
     */
    override fun sendNotif(payload: NotifPayload) {
        val apiService = ApiClient().apiService
        apiService.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    b(d)
                }
                override fun onNext(response: ResponseBody) {
                    response.toString()
                    // response.string() consumes the body, so it is read a single time here and
                    // parsed.
                    val jsonObject = JSONObject(response.string())
                    val jsonArrResponse = jsonObject.getInt("response_code")
                    val jsonArrMessage = jsonObject.getString("message")
                    // A response code of 200 produces no message. Any other code is shown together
                    // with the server's message.
                    if (jsonArrResponse != 200) {
                        showToast("SendNotif: $jsonArrMessage, Response: $jsonArrResponse")
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }
                override fun onComplete() {}
            })
    }
    //end send email/notification

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // hasLoadedOnce changes only from false to true, on the first time the fragment is visible
        // to the user.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
        }
    }

}
