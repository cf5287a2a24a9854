/*
 * Shows a paged list of leave requests with status "3" in a RecyclerView, either the user's own
 * list or the approval list, depending on the IS_APPROVAL argument. The fragment lifecycle runs
 * onAttach (stores the activity), then onCreateView (reads arguments, builds the adapter), then
 * onViewCreated (wires listeners and loads the first page if the tab is visible). callApiList and
 * callApiApproval turn the shared sort and filter fields into a LeaveListPayload for the
 * presenter, and onFetchSuccessList merges the returned rows into leaves, the list backing the
 * adapter. Filter state goes to and from LeaveListFilterActivity under request code 13, and a
 * bottom sheet shows a per-account leave summary.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.solroren.lm.wmsmobile.data.model_event.FilterLeaveEvent
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveStartTime
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypeFilter
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveUnameFilter
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveListType
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.ui.leave.list.filter.LeaveListFilterActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class LeaveListApprovedFragment : BaseFragment(), LeaveContract.MyView {
    /**
     * Built with this fragment as its view; onDestroy forwards to presenter.onDestroy.
     */
    private val presenter = LeaveListPresenter(this)
    private lateinit var rootView: View
    private lateinit var mActivity: Activity
    private var adapterLeave: LeaveAdapter? = null
    private var adapterLeaveType: LeaveTypeAdapter? = null
    /**
     * Offset sent with each page request. It stays null until refreshList or refreshApproval sets
     * it to 0, and after every fetch it becomes leaves.size, so two full pages of 10 give 20.
     */
    private var skip: Int? = null
    /**
     * Sort field and direction; resetFilter restores "id"/"DESC", while onActivityResult stores ""
     * when the filter screen omits these extras.
     */
    private var sendOrderValue = "id"
    private var sortingStatus = "DESC"
    /**
     * Taken from the fragment arguments and passed unchanged to the filter screen; resetFilter
     * does not touch these two lists.
     */
    private var saveTypeNames: ArrayList<String> = ArrayList()
    private var saveTypeIds: ArrayList<String> = ArrayList()
    /**
     * Approver selection from the filter screen; only the names feed the approver filter, the ids
     * are only round-tripped.
     */
    private var leaveApprName: ArrayList<String> = ArrayList()
    private var leaveApprIds: ArrayList<String> = ArrayList()
    /**
     * Selected type names; a non-empty list adds an "in" type filter to the payload.
     */
    private var fromCacheTypeNames = ArrayList<String>()
    /**
     * Empty means no username filter is sent.
     */
    private var uNameFilter: String = ""
    /**
     * Only dateStart decides whether the date filter is sent; dateEnd rides along in the same list
     * and may be null.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * Last filter built by callApiList/callApiApproval, forwarded to RequestDetailActivity on item
     * click.
     */
    private var filterSubmission: FilterLeaves? = null
    /**
     * isFiltered and isSorted decide whether the reset-all control is shown; isApproval picks the
     * approval or list request path everywhere.
     */
    private var isFiltered = false
    private var isApproval = false
    private var isSorted = false
    /**
     * Free-text search values that only round-trip between this fragment and the filter screen.
     */
    private var textTypeTemp = ""
    private var textApproverTemp = ""
    private var leaveSummaryDialog: BottomSheetDialog? = null
    /**
     * When set from arguments, tapping an item hands it back to LeaveActivity instead of opening
     * the detail screen.
     */
    private var isChat = false
    /**
     * Shared by onViewCreated and setUserVisibleHint so the first load happens once, whichever of
     * them first sees the tab visible.
     */
    private var hasLoadedOnce = false
    /**
     * True while a "scrolled" page request is outstanding, so only one is sent at a time.
     */
    private var isLoadingMore = false
    /**
     * Approver names and ids from the latest response that carried approvers, saved to
     * PrefsHelperB as JSON.
     */
    private var saveApprNames = ArrayList<String>()
    private var saveApprIds = ArrayList<String>()
    /**
     * One adapter reused by every summary dialog; getLeaveSummary clears its data before each show
     * so a previous account's rows are not shown.
     */
    var leaveSummaryAdapter = LeaveSummaryAdapter()
    /**
     * The same instance is passed to LeaveAdapter, so changes here take effect after a
     * notifyDataSetChanged.
     */
    private var leaves: ArrayList<Leave> = ArrayList()
    var leaveTypes: ArrayList<LeaveTypeData> = ArrayList()
    /**
     * onFetchSuccessType appends converted types here.
     */
    private var tempTypes = ArrayList<LeaveType>()

    /**
     * Builds and shows the summary bottom sheet at once. The list starts empty and a request for
     * accId fills it, and the loading view stays until that request completes or fails.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        val inflater = layoutInflater
        val viewLeaveSummary = inflater.inflate(R.layout.dialog_leave_summary, null)

        // Clearing leaveTypes and setting it on the shared adapter before loading makes the sheet
        // open empty instead of showing the previous account.
        run {
            leaveTypes.clear()
            val rv = viewLeaveSummary.findViewById<RecyclerView>(R.id.rv_leave_summary)
            rv.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            viewLeaveSummary.findViewById<RecyclerView>(R.id.rv_leave_summary).adapter = leaveSummaryAdapter
            leaveSummaryAdapter.setList(leaveTypes)

            getLeaveSummaryData(viewLeaveSummary, accId)
        }

        // The dialog is created from the inflated view's context and kept in leaveSummaryDialog.
        leaveSummaryDialog = BottomSheetDialog(viewLeaveSummary!!.context)
        leaveSummaryDialog!!.setContentView(viewLeaveSummary)
        leaveSummaryDialog!!.show()
    }

    /**
     * Does nothing when the view is null or the token or customer id is missing, and in that case
     * the loading view in the sheet is never hidden. Otherwise it requests leave types for accId
     * on the io scheduler and handles the result on the main thread.
     */
    private fun getLeaveSummaryData(viewLeaveSummary: View?, accId: Int) {
        if (viewLeaveSummary != null) {
            if (PrefsHelperB.token != null &&PrefsHelperB.cusId != null) {
                val token = PrefsHelperB.token!!
                val cusId = PrefsHelperB.cusId!!
                val payload = LeaveTypePayload(token, true, cusId, true,accId)
                ApiClient().getApiService().listLeaveType(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<LeaveTypeResponse> {
                        override fun onComplete() {
                            viewLeaveSummary.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
                        }

                        override fun onSubscribe(d: Disposable) {
                            // The subscription is handed to setCurrentDisposable from
                            // BaseFragment.
                            setCurrentDisposable(d)
                        }

                        override fun onNext(t: LeaveTypeResponse) {
                            // Only a 200 code replaces the data; any other code leaves the list
                            // empty, and onComplete still hides the loader.
                            if (t.responseCode == 200) {
                                leaveTypes.clear()

                                if (t.data.isNotEmpty()) {
                                    for (data in t.data) {
                                        this@LeaveListApprovedFragment.leaveTypes.add(data)
                                    }
                                } else {
                                    // The no-data view is shown only for a 200 response with an
                                    // empty data list.
                                    viewLeaveSummary.findViewById<LinearLayout>(R.id.no_data_leave_summary).visibility = View.VISIBLE
                                }
                                leaveSummaryAdapter.setList(leaveTypes)
                            }
                        }

                        // Hides the loader and shows the error text, falling back to toString when
                        // there is no localized message.
                        override fun onError(e: Throwable) {
                            viewLeaveSummary.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
                            showToast(e.localizedMessage ?: e.toString())

                        }
                    })
            }

        }

    }

    /**
     * On every FilterLeaveEvent, clears all filters, reloads from the first page and updates the
     * reset-all control; the subscription goes through setCurrentDisposable.
     */
    private fun listenTabChanged() {
        setCurrentDisposable(RxBus.listen(FilterLeaveEvent::class.java).subscribe {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            showResetFilter()
        })
    }

    /**
     * Adds a touch listener on the list that opens LeaveDetailActivity with the tapped Leave from
     * leaves; a long press does nothing.
     */
    private fun onItemClick() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(RecyclerItemClickListener(mActivity, rootView.findViewById<RecyclerView>(R.id.recyclerView), object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val item = leaves[position]
                val intent = Intent(activity, LeaveDetailActivity::class.java)
                intent.putExtra("leaves", item)
                startActivity(intent)
            }

            override fun onItemLongClick(view: View?, position: Int) {
            }
        }))
    }

    /**
     * Opens LeaveAttachmentImage with the URL; overridePendingTransition(0, 0) turns off the
     * transition animation.
     */
    private fun openImageDialog(view: View, url: String) {
        val mIntent = Intent(view.context, LeaveAttachmentImage::class.java)
        mIntent.putExtra("URL_IMAGE", url)
        startActivity(mIntent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Restores the default sort and clears every filter field except saveTypeNames/saveTypeIds. It
     * does not reload, so each caller follows it with a refresh.
     */
    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        fromCacheTypeNames.clear()
        uNameFilter = ""
        textTypeTemp = ""
        textApproverTemp = ""
        leaveApprName.clear()
        leaveApprIds.clear()
    }

    /**
     * The reset-all control is visible when the list is filtered, sorted, or both.
     */
    private fun showResetFilter() {
        if (!isFiltered && !isSorted)
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        else
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
    }

    /**
     * The add button is hidden on this tab. The first-page load here covers the case where the tab
     * was already visible before its view existed.
     */
    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView.findViewById<FloatingActionButton>(R.id.rl_add_leave).visibility = View.GONE
        hideMessageEmpty()
        sortFilterClickListener()
        onScrolled()
        if (userVisibleHint && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        // Sends the current sort and filter state to the filter screen; onActivityResult reads the
        // results back under the same code 13 and keys.
        view!!.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val mIntent = Intent(mActivity, LeaveListFilterActivity::class.java)
            mIntent.putExtra("arg_is_sorting", isSorted)
            mIntent.putExtra("arg_sorting_status", sortingStatus)
            mIntent.putExtra("arg_date_start", dateStart)
            mIntent.putExtra("arg_date_end", dateEnd)
            mIntent.putExtra("arg_is_filter", isFiltered)
            mIntent.putExtra("arg_type_names", saveTypeNames)
            mIntent.putExtra("arg_type_ids", saveTypeIds)
            mIntent.putExtra("arg_text_search_1", textTypeTemp)
            mIntent.putExtra("arg_text_search_2", textApproverTemp)
            mIntent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
            mIntent.putStringArrayListExtra("arg_appr_cache_ids", leaveApprIds)
            mIntent.putStringArrayListExtra("arg_appr_cache_names", leaveApprName)
            mIntent.putExtra("isApproval", isApproval)
            mIntent.putExtra("arg_username", uNameFilter)
            startActivityForResult(mIntent, 13)
        }



        // Clears all filters, reloads from the first page and hides the control itself.
        view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Loads the next page when the list cannot scroll further down and no page request is pending.
     * The size check is on the total loaded, so with 10 rows a bottom reach sends skip 10. Once 10
     * or more are loaded, each idle arrival at the bottom sends another request.
     */
    override fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    if (isApproval) {
                        if (leaves.size >= 10) {
                            // Set before the call so further scroll events are ignored until
                            // hideProgress or a refresh clears it.
                            isLoadingMore = true
                            callApiApproval("scrolled")
                        }
                    } else {
                        if (leaves.size >= 10) {
                            isLoadingMore = true
                            callApiList("scrolled")
                        }
                    }
                }
            }
        })
    }

    /**
     * For a RESULT_OK from request 13, copies every returned field into the fragment, then reloads
     * from the first page and updates the reset-all control. The reload also happens when data is
     * null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Missing string extras become "" or empty lists rather than the resetFilter
                    // defaults.
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    isSorted = data.getBooleanExtra("arg_is_sorting", false)
                    sendOrderValue = data.getStringExtra("arg_order_value") ?: ""
                    isFiltered = data.getBooleanExtra("arg_is_filter", false)
                    dateStart = data.getStringExtra("arg_date_start")
                    dateEnd = data.getStringExtra("arg_date_end")
                    fromCacheTypeNames = data.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                    textTypeTemp = data.getStringExtra("arg_text_search_1") ?: ""
                    textApproverTemp = data.getStringExtra("arg_text_search_2") ?: ""
                    leaveApprName = data.getStringArrayListExtra("arg_appr_cache_names") ?: arrayListOf()
                    leaveApprIds = data.getStringArrayListExtra("arg_appr_cache_ids") ?: arrayListOf()
                    uNameFilter = data.getStringExtra("arg_username") ?: ""
                }

                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
                showResetFilter()
            }
        }
    }

    /**
     * "cleared" replaces the list and any other status appends a page. Each LeaveData is converted
     * to a Leave with its approvers and a display date range, and skip is then set to the new size
     * for the next page.
     */
    override fun onFetchSuccessList(datas: List<LeaveData>, approvers: List<Approvers>?, type: List<LeaveListType>?, status: String) {
        if (status == "cleared")
            leaves.clear()

        // A non-null approvers list replaces the saved names and ids, but they are written to
        // preferences only when it is non-empty.
        if (approvers != null) {
            saveApprNames.clear()
            saveApprIds.clear()
            if (approvers.isNotEmpty()) {
                for (i in approvers) {
                    saveApprNames.add(i.u_name)
                    saveApprIds.add(i.account_id.toString())
                }
                PrefsHelperB.setApproverIds(Gson().toJson(saveApprIds))
                PrefsHelperB.setApproverNames(Gson().toJson(saveApprNames))
            }
        }



        for (i in datas) {
            val tempLeaves = ArrayList<LeaveApprover>()
            tempLeaves.clear()
            // Shadows the approvers parameter; this is the per-leave approver list.
            val approvers = i.approver
            if (approvers.isNotEmpty()) {
                for (approver in approvers) {
                    tempLeaves.add(LeaveApprover(
                            nameApprover = approver.name,
                            idApprover = approver.accountId,
                            dateApprover = approver.approvedDate,
                            statusApprover = approver.approvedStatus,
                            noteApprover = approver.approvedNote))
                }
            }

            // Equal start and end show the single value; otherwise the text is "start - end".
            val tempDate = if (i.leaveStartTime == i.leaveEndTime) {
                i.leaveStartTime
            } else {
                "${i.leaveStartTime} - ${i.leaveEndTime}"
            }

            // Null optional fields become "" before building the Leave.
            val lStatus = i.status ?: ""
            val leaveDesc = i.leaveDesc ?: ""
            val leaveFile = i.leaveDocFile ?: ""
            val fileUrl = i.fileUrl ?: ""

            leaves.add(Leave(
                    leaveId = i.leaveId.toString(),
                    leaveBy = i.leaveBy,
                    nameUser = i.name,
                    duration = i.duration.toString(),
                    description = leaveDesc,
                    dateSubmit = i.leaveDate,
                    leaveType = i.leaveType,
                    leaveTypeId = i.leaveTypeId,
                    leaveDayType = i.leaveDayType,
                    leaveDateStartEnd = tempDate,
                    leaveStartDate = i.leaveStartTime,
                    leaveEndDate = i.leaveEndTime,
                    leaveToken = i.leaveToken,
                    leaveStatus = i.leaveStatus,
                    status = lStatus,
                    approvedBy = i.approvedBy,
                    approvedLevel = i.approvedLevel,
                    leaveDocFile = leaveFile,
                    fileUrl = fileUrl,
                    isApproval = isApproval,
                    isSelected = false,
                    leaveApprover = tempLeaves, isRequiredAtt = false)
            )

            // Called once per added row, inside the loop.
            adapterLeave?.notifyDataSetChanged()
        }

        // Shows the empty message only when nothing is loaded; this method never hides it when
        // rows arrive.
        if (leaves.isEmpty()) {
            showMesssageEmpty()
            leaves.clear()
            adapterLeave?.notifyDataSetChanged()
        }

        // Stops the swipe spinner if this load came from a pull-to-refresh.
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false

        // For example, one cleared load of 10 followed by a scrolled page of 4 leaves skip at 14.
        skip = leaves.size
    }

    /**
     * Converts each type, turning the numeric limits into strings, and notifies adapterLeaveType
     * after each one.
     */
    override fun onFetchSuccessType(datas: List<LeaveTypeData>) {
        for (i in datas) {
            tempTypes.add(LeaveType(
                    id = i.id,
                    type = i.type,
                    max_day = i.max_day.toString(),
                    date_request_limit = i.date_request_limit.toString(),
                    required_attachment = i.required_attachment))

            adapterLeaveType?.notifyDataSetChanged()
        }
    }

    /**
     * isVisible is false until the view is attached, so an early hint loads nothing and
     * onViewCreated does the load instead.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            // This block will execute only once
            hasLoadedOnce = true
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
        }
    }


    /**
     * Always asks for status "3" in pages of 10 from the current skip. Each filter is sent only
     * when set; for example, a start date with no types, approvers or username gives
     * FilterLeaves(startTime, null, null, null).
     */
    override fun callApiList(status: String) {
        val statusFilter = listOf("3")
        val dateField = listOf(dateStart, dateEnd)
        val startTimeParam = LeaveStartTime("contains", dateField)
        val typeParam = LeaveTypeFilter("in", fromCacheTypeNames)
        // The approver filter is built with LeaveDateFilter over the approver names.
        val approvParam = LeaveDateFilter("in", leaveApprName)
        val unameParam = LeaveUnameFilter("contains", uNameFilter)

        val dateFilter = if (dateStart.isNullOrBlank()) null else startTimeParam
        val typeFilter = if (fromCacheTypeNames.isEmpty()) null else typeParam
        val approverFilter = if (leaveApprName.isEmpty()) null else approvParam
        val usernameFilter = if (uNameFilter == "") null else unameParam

        filterSubmission = FilterLeaves(dateFilter, typeFilter, approverFilter, usernameFilter)
        val payload = LeaveListPayload(
                PrefsHelperB.token,
                PrefsHelperB.cusId,
                statusFilter,
                10,
                skip,
                sendOrderValue,
                sortingStatus,
                filterSubmission
        )

        // The status string is passed through; "cleared" is the value onFetchSuccessList treats as
        // a replacement.
        presenter.apiListApproved(payload, status)
    }

    /**
     * Restarts paging from the first row and clears the load-more guard before requesting.
     */
    override fun refreshList(status: String) {
        skip = 0
        isLoadingMore = false
        callApiList(status)
    }

    /**
     * Builds the same payload as callApiList and sends it through apiApprovalApproved.
     */
    override fun callApiApproval(status: String) {
        val statusFilter = listOf("3")
        val dateField = listOf(dateStart, dateEnd)
        val startTimeParam = LeaveStartTime("contains", dateField)
        val typeParam = LeaveTypeFilter("in", fromCacheTypeNames)
        val approvParam = LeaveDateFilter("in", leaveApprName)
        val unameParam = LeaveUnameFilter("contains", uNameFilter)

        val dateFilter = if (dateStart.isNullOrBlank()) null else startTimeParam
        val typeFilter = if (fromCacheTypeNames.isEmpty()) null else typeParam
        val approverFilter = if (leaveApprName.isEmpty()) null else approvParam
        val usernameFilter = if (uNameFilter == "") null else unameParam

        filterSubmission = FilterLeaves(dateFilter, typeFilter, approverFilter, usernameFilter)
        val payload = LeaveListPayload(
                PrefsHelperB.token,
                PrefsHelperB.cusId,
                statusFilter,
                10,
                skip,
                sendOrderValue,
                sortingStatus,
                filterSubmission
        )

        presenter.apiApprovalApproved(payload, status)
    }

    /**
     * Restarts approval paging from the first row and clears the load-more guard.
     */
    override fun refreshApproval(status: String) {
        skip = 0
        isLoadingMore = false
        callApiApproval(status)
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * Clearing isLoadingMore here lets the next bottom reach request another page.
     */
    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
        isLoadingMore = false
    }

    override fun dismissBottom() {
    }

    override fun dismissButtonDialog() {
    }

    /**
     * Uses mActivity, so it requires onAttach to have run.
     */
    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun sendEmail(payload: EmailPayload) {
    }

    override fun sendNotif(payload: NotifPayload) {
    }

    /**
     * Releases the presenter after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Arguments, when present, must hold arg_type_names and arg_type_ids, otherwise the !! throws.
     * mActivity must already be set by onAttach, because the layout manager and downloader use it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_leave, container, false)
        this.arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
            saveTypeNames = it.getStringArrayList("arg_type_names")!!
            saveTypeIds = it.getStringArrayList("arg_type_ids")!!
        }

        run {
            rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            // The adapter shares the leaves list, so every update to leaves shows after a
            // notifyDataSetChanged.
            adapterLeave = LeaveAdapter(leaves)

            adapterLeave!!.setOnItemClickListener(object : LeaveAdapter.OnItemClickListener {
                // Files go to a WMS folder under the app's external documents directory, which is
                // created if missing; both branches give the same path.
                override fun onClickFile(view: View, item: Leave, position: Int) {
                    val list = leaves[position]
                    val image = list.fileUrl
                    val filename = list.leaveDocFile
                    val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                    val dirPath = if (!dir.exists()) {
                        dir.mkdirs()
                        "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                    } else {
                        "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                    }
                    // The extension is matched case-sensitively, so "JPG" goes to the download
                    // path. A name with no dot yields the whole name and is downloaded too.
                    val type = filename.substringAfterLast(".")
                    when (type) {
                        "jpg", "png", "jpeg" -> openImageDialog(view, image)
                        else -> presenter.requestDownload(image, dirPath, filename, type, view, mActivity)
                    }
                }

                override fun onClickItem(view: View, item: Leave, position: Int) {
                    when {
                        // Requires the host activity to be a LeaveActivity; any other host makes
                        // this cast throw.
                        isChat -> {
                            (activity as LeaveActivity).backToRoom(item)
                        }

                        else -> {
                            // Sends the position with the current sort and filter so the detail
                            // screen gets the same query that produced this row.
                            val intent = Intent(activity, RequestDetailActivity::class.java)
                            intent.putExtra("type", "leave")
                            intent.putExtra("position", position)
                            intent.putExtra("tab", "approved")
                            intent.putExtra("sendOrderValue", sendOrderValue)
                            intent.putExtra("sortingStatus", sortingStatus)
                            intent.putExtra("filterSubmission", filterSubmission)
                            intent.putExtra("isApproval", isApproval)
                            startActivity(intent)
                        }
                    }
                }

                override fun onClickLeaveSummary(view: View, item: Leave, position: Int) {
                    // The summary is requested for the account in item.leaveBy.
                    getLeaveSummary(item.leaveBy)
                }

            })

            adapterLeave!!.setOnLongClickListener(object : LeaveAdapter.OnItemLongClickListener {
                override fun onLongClickItem(view: View, item: Leave, position: Int) {
                }
            })

            rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapterLeave
            // A pull-to-refresh also drops every filter before reloading from the first page.
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
                resetFilter()
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
                view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
            }
        }

        // The download helper is prepared before the view is returned, so file clicks can
        // download.
        presenter.setPRDownloader(mActivity)

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context must be an Activity; this cast throws for any other context.
        mActivity = context as Activity
    }

}
