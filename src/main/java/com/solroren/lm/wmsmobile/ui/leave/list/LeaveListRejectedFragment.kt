/*
 * Shows a paged list of leave requests for one tab, in either list mode or approval mode as chosen
 * by the IS_APPROVAL argument. Each load builds a LeaveListPayload from shared sort and filter
 * fields and sends it to LeaveListPresenter through apiListRejected or apiApprovalRejected. The
 * presenter answers through the LeaveContract.MyView callbacks, chiefly onFetchSuccessList. A
 * status of "cleared" restarts from offset 0 and replaces the list, while "scrolled" appends the
 * next page of 10 when the RecyclerView reaches its bottom. Sort and filter state round-trips
 * through LeaveListFilterActivity under request code 13, and swipe-to-refresh or the reset row
 * restores the defaults.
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
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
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

/**
 * Must be attached to an Activity, because onAttach casts the context. Most view callbacks read
 * rootView, so they are only valid after onCreateView has run.
 */
class LeaveListRejectedFragment : BaseFragment(),LeaveContract.MyView {

    /**
     * Set in onAttach. Used as the Context for layout managers, toasts, the filter Intent and file
     * paths.
     */
    private lateinit var mActivity: Activity
    /**
     * Backing list shared with LeaveAdapter by reference. It is changed in place and the adapter
     * is then notified, so it must not be reassigned. Click handlers index into it by adapter
     * position.
     */
    private var leaves = ArrayList<Leave>()
    private lateinit var rootView: View
    /**
     * Paging offset sent as the payload's skip. It is null until the first refresh sets it to 0,
     * then set to leaves.size after each successful load, for example 10 after one full page and
     * 20 after two.
     */
    private var skip: Int? = null
    /**
     * Read from the IS_APPROVAL argument. It picks which presenter request each load uses and is
     * copied into every Leave built.
     */
    private var isApproval = false
    /**
     * When true, tapping an item hands it back to LeaveActivity.backToRoom instead of opening the
     * detail screen.
     */
    private var isChat = false
    private val presenter = LeaveListPresenter(this)
    private var adapterLeave: LeaveAdapter? = null
    private var adapterLeaveType: LeaveTypeAdapter? = null
    /**
     * Filter object built by the latest callApiList or callApiApproval. It is null before any load
     * and is passed to the detail screen when an item is tapped.
     */
    private var filterSubmission: FilterLeaves? = null
    /**
     * Type names and ids taken from the fragment arguments and forwarded to the filter screen.
     * resetFilter leaves them untouched.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()
    /**
     * Type names chosen in the filter screen. An empty list means no type filter is sent.
     */
    private var fromCacheTypeNames = ArrayList<String>()
    /**
     * Sort direction and order field sent with every page. resetFilter restores these defaults,
     * while a filter result that lacks them sets empty strings.
     */
    private var sortingStatus = "DESC"
    private var sendOrderValue = "id"
    /**
     * If either of these flags is true, the reset-all row is shown (see showResetFilter).
     */
    private var isSorted: Boolean = false
    private var isFiltered: Boolean = false
    /**
     * Username search text. An empty string means no username filter is sent.
     */
    private var uNameFilter = ""
    /**
     * Date range chosen in the filter screen. A time filter is sent only when dateStart is
     * non-blank; both values then go into one list, so dateEnd may be null inside it.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * Approver names and ids chosen in the filter screen. Only the names are sent as the approver
     * filter; the ids are just passed to and from the filter screen.
     */
    private var leaveApprName = ArrayList<String>()
    private var leaveApprIds = ArrayList<String>()
    /**
     * Approver names and ids from the last response that carried a non-null approver list.
     */
    private var saveApprNames = ArrayList<String>()
    private var saveApprIds = ArrayList<String>()
    /**
     * Text typed into the filter screen's two search boxes, kept only so it can be shown there
     * again next time.
     */
    private var textTypeTemp = ""
    private var textApproverTemp = ""
    /**
     * Guards the first automatic load, so that onViewCreated and setUserVisibleHint together
     * trigger it only once per fragment instance.
     */
    private var hasLoadedOnce = false
    /**
     * True while a "scrolled" page request is outstanding, so only one is sent at a time.
     */
    private var isLoadingMore = false
    /**
     * Leave-type rows shown in the summary bottom sheet. They are cleared each time the sheet
     * opens and refilled by getLeaveSummaryData.
     */
    var leaveTypes = arrayListOf<LeaveTypeData>()
    var leaveSummaryAdapter = LeaveSummaryAdapter()
    private var leaveSummaryDialog: BottomSheetDialog? = null
    /**
     * Receives the leave types appended by onFetchSuccessType.
     */
    private var tempTypes = ArrayList<LeaveType>()

    /**
     * Builds and shows the leave summary bottom sheet for account accId. The row list is cleared
     * and bound before the request starts, so the sheet opens empty with its loading view, and
     * getLeaveSummaryData fills the same view asynchronously.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        val viewLeaveSummary = layoutInflater.inflate(R.layout.dialog_leave_summary, null)
        viewLeaveSummary?.let {
            // Clearing first stops rows from a previously opened summary from showing while the
            // new request runs.
            leaveTypes.clear()

            val summaryList = it.findViewById<RecyclerView>(R.id.rv_leave_summary)
            summaryList.layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            it.findViewById<RecyclerView>(R.id.rv_leave_summary).adapter = leaveSummaryAdapter

            leaveSummaryAdapter.setList(leaveTypes)
            getLeaveSummaryData(viewLeaveSummary, accId)
        }
        leaveSummaryDialog = BottomSheetDialog(viewLeaveSummary.context)
        leaveSummaryDialog?.setContentView(viewLeaveSummary)
        leaveSummaryDialog?.show()
    }

    /**
     * Requests the leave types for accId and fills leaveTypes. Results are observed on the main
     * thread, so the views and the adapter are touched directly inside the callbacks.
     */
    private fun getLeaveSummaryData(viewLeaveSummary: View?, accId: Int) {
        viewLeaveSummary?.let {
            when {
                // The when has no else branch, so if the token or the customer id is missing, no
                // request is made.
                PrefsHelperB.token != null && PrefsHelperB.cusId != null -> {
                    val payloadLeaveType = LeaveTypePayload(
                        PrefsHelperB.token,
                        true,
                        PrefsHelperB.cusId,
                        true,
                        accId
                    )
                    ApiClient().apiService
                        .listLeaveType(payloadLeaveType)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<LeaveTypeResponse> {
                            override fun onComplete() {
                                viewLeaveSummary.findViewById<RelativeLayout>(R.id.load_leave_summary)
                                    .visibility = View.GONE
                            }

                            override fun onSubscribe(d: Disposable) {
                                // Hands the subscription to BaseFragment's addDisposable.
                                addDisposable(d)
                            }

                            override fun onNext(t: LeaveTypeResponse) {
                                // A response with any other code is ignored, and the list stays as
                                // it was.
                                if (t.responseCode == 200) {
                                    // Replaces rather than appends, so a repeated emission does
                                    // not duplicate rows.
                                    leaveTypes.clear()
                                    if (t.data.isNotEmpty()) {
                                        t.data.forEach { result ->
                                            leaveTypes.add(result)
                                        }
                                    } else {
                                        // An empty data list shows the sheet's no-data view. The
                                        // loading view is hidden later, in onComplete.
                                        viewLeaveSummary.findViewById<LinearLayout>(R.id.no_data_leave_summary)
                                            .visibility = View.VISIBLE
                                    }
                                    leaveSummaryAdapter.setList(leaveTypes)
                                }
                            }

                            // On failure the loader is hidden and the error's localized message is
                            // toasted, or the exception's toString when there is no message.
                            override fun onError(e: Throwable) {
                                viewLeaveSummary.findViewById<RelativeLayout>(R.id.load_leave_summary)
                                    .visibility = View.GONE
                                showToast(e.localizedMessage ?: e.toString())
                            }
                        })
                }
            }
        }
    }

    /**
     * Subscribes to FilterLeaveEvent on RxBus. Each event resets the filters, reloads page one in
     * the current mode and updates the reset row. The subscription is handed to addDisposable.
     */
    private fun listenTabChanged() {
        addDisposable(
            RxBus.listen(FilterLeaveEvent::class.java).subscribe {
                resetFilter()
                if (!isApproval) refreshList("cleared") else refreshApproval("cleared")
                showResetFilter()
            }
        )
    }

    /**
     * Adds a touch listener that opens LeaveDetailActivity with the tapped Leave as the "leaves"
     * extra. The position is used directly as an index into leaves.
     */
    private fun onItemClick() {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.addOnItemTouchListener(
            RecyclerItemClickListener(
                mActivity,
                recyclerView,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val mLeaves = leaves[position]
                        val openLeaveDetail =
                            Intent(activity, LeaveDetailActivity::class.java)
                        openLeaveDetail.putExtra("leaves", mLeaves)
                        startActivity(openLeaveDetail)

                    }

                    override fun onItemLongClick(view: View?, position: Int) {}
                }
            )
        )
    }

    /**
     * Opens LeaveAttachmentImage with the URL under "URL_IMAGE", and passes 0 for both transition
     * animations.
     */
    private fun openImageDialog(view: View, url: String) {
        val intent = Intent(view.context, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Restores sort and filter state to the defaults. Callers must follow it with a refresh for
     * the list to change. The type lists from the arguments and the saved approver lists are kept.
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
     * Shows the reset-all row whenever a sort or a filter is active, and hides it otherwise.
     */
    private fun showResetFilter() {
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Wires the sort/filter button and the reset row. It looks up views on the fragment's view
     * with !!, so it must run after that view exists, as it does from onViewCreated.
     */
    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        this@LeaveListRejectedFragment.view?.findViewById<View>(R.id.inSortFilter)!!.setOnClickListener {
            // Sends the whole current state so the filter screen can display it. The result comes
            // back to onActivityResult under request code 13.
            startActivityForResult(
                Intent(mActivity, LeaveListFilterActivity::class.java)
                    .putExtra("arg_is_sorting", isSorted)
                    .putExtra("arg_sorting_status", sortingStatus)
                    .putExtra("arg_date_start", dateStart)
                    .putExtra("arg_date_end", dateEnd)
                    .putExtra("arg_is_filter", isFiltered)
                    .putExtra("arg_type_names", saveTypeNames)
                    .putExtra("arg_type_ids", saveTypeIds)
                    .putExtra("arg_text_search_1", textTypeTemp)
                    .putExtra("arg_text_search_2", textApproverTemp)
                    .putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
                    .putStringArrayListExtra("arg_appr_cache_ids", leaveApprIds)
                    .putStringArrayListExtra("arg_appr_cache_names", leaveApprName)
                    .putExtra("isApproval", isApproval)
                    .putExtra("arg_username", uNameFilter)
                , 13
            )
        }
        // Resetting here reloads page one and hides the row directly, since all the flags are now
        // false.
        this@LeaveListRejectedFragment.view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.setOnClickListener {
            resetFilter()

            if (!isApproval) refreshList("cleared") else refreshApproval("cleared")
            this@LeaveListRejectedFragment.view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility =
                View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires the host context to be an Activity.
        mActivity = context as Activity
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_list_leave, container, false)

        // When arguments exist, both type lists must be present, or the !! throws.
        if(arguments != null){
            isApproval = arguments?.getBoolean("IS_APPROVAL",false) ?: false
            isChat = arguments?.getBoolean("IS_CHAT",false) ?: false
            saveTypeNames = arguments?.getStringArrayList("arg_type_names")!!
            saveTypeIds = arguments?.getStringArrayList("arg_type_ids")!!
        }

        val recyclerView = R.id.recyclerView
        rootView.findViewById<RecyclerView>(recyclerView).layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        // The adapter holds the same leaves list, so in-place changes followed by
        // notifyDataSetChanged refresh it.
        adapterLeave = LeaveAdapter(leaves)
        adapterLeave!!.setOnItemClickListener(object : LeaveAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Leave, position: Int) {


                // In chat mode the host activity must be a LeaveActivity, or the cast fails.
                if(isChat){
                    (activity as LeaveActivity).backToRoom(item)
                }else {
                    // The detail screen receives the position together with the current sort and
                    // the last built filter, with the tab fixed to "rejected".
                    val nextPage = Intent(activity, RequestDetailActivity::class.java)
                    nextPage.putExtra("type", "leave")
                    nextPage.putExtra("position", position)
                    nextPage.putExtra("tab", "rejected")
                    nextPage.putExtra("sendOrderValue", sendOrderValue)
                    nextPage.putExtra("sortingStatus", sortingStatus)
                    nextPage.putExtra("filterSubmission", filterSubmission)
                    nextPage.putExtra("isApproval", isApproval)
                    startActivity(nextPage)
                }

            }

            override fun onClickLeaveSummary(view: View, item: Leave, position: Int) {
                // item.leaveBy is used as the account id for the summary request.
                getLeaveSummary(item.leaveBy)
            }

            override fun onClickFile(view: View, item: Leave, position: Int) {
                // Reads the entry from leaves by position rather than using the passed item.
                val mLeaves = leaves[position]

                val urlLeaveFile = mLeaves.fileUrl
                val title = mLeaves.leaveDocFile

                // Files go into a WMS folder under the app's external documents directory, which
                // is created when it is missing. Both branches produce the same path string.
                val mPath =
                    File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

                val pathFile = if (!mPath.exists()) {
                    mPath.mkdirs()
                    mActivity.getExternalFilesDir(
                        Environment.DIRECTORY_DOCUMENTS
                    ).toString() + "/WMS"
                } else {
                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        .toString() + "/WMS"
                }

                // The text after the last dot picks the action. For example, "scan.v2.png" gives
                // "png" and opens the image viewer, while "report.pdf" is downloaded. A title with
                // no dot yields the whole title and falls into the download branch.
                when (title.substringAfterLast(".")) {
                    "jpg", "jpeg", "png" -> {
                        openImageDialog(view, urlLeaveFile)
                    }
                    else -> {
                        presenter.requestDownload(
                            urlLeaveFile,
                            pathFile,
                            title,
                            title.substringAfterLast("."),
                            view,
                            mActivity
                        )
                    }
                }
            }

        })
        // Long presses do nothing on this list.
        adapterLeave!!.setOnLongClickListener(object : LeaveAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: Leave, position: Int) {
            }
        })

        rootView.findViewById<RecyclerView>(recyclerView).adapter = adapterLeave

        // The add button is hidden on this list.
        rootView.findViewById<FloatingActionButton>(R.id.rl_add_leave).visibility = View.GONE

        // Setup refresh listener which triggers new data loading
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
            .setOnRefreshListener {
                // Swipe-to-refresh drops all sort and filter state and reloads page one. The
                // spinner is stopped in onFetchSuccessList.
                resetFilter()
                if (!isApproval) refreshList("cleared") else refreshApproval("cleared")
                rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
            }
        // The downloader is set up during view creation, before any attachment tap can call
        // requestDownload.
        presenter.setPRDownloader(mActivity)

        return rootView
    }

    /**
     * Handles only request code 13 with RESULT_OK. A missing string extra becomes an empty string
     * (so a missing order value becomes "" rather than "id"), and missing lists become empty; the
     * dates stay nullable. Page one is then reloaded and the reset row updated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                    isSorted = it.getBooleanExtra("arg_is_sorting", false)
                    sendOrderValue = it.getStringExtra("arg_order_value") ?: ""
                    isFiltered = it.getBooleanExtra("arg_is_filter", false)
                    dateStart = it.getStringExtra("arg_date_start")
                    dateEnd = it.getStringExtra("arg_date_end")
                    fromCacheTypeNames = it.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                    textTypeTemp = it.getStringExtra("arg_text_search_1") ?: ""
                    textApproverTemp = it.getStringExtra("arg_text_search_2") ?: ""
                    leaveApprName =
                        it.getStringArrayListExtra("arg_appr_cache_names") ?: ArrayList()
                    leaveApprIds =
                        it.getStringArrayListExtra("arg_appr_cache_ids") ?: ArrayList()
                    uNameFilter = it.getStringExtra("arg_username") ?: ""
                }
                if (!isApproval) refreshList("cleared") else refreshApproval("cleared")
                showResetFilter()
            }
        }
    }

    /**
     * Runs the first load here if the page is already visible when its view is created; otherwise
     * setUserVisibleHint does it. The scroll listener is added once for each created view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()
        sortFilterClickListener()
        onScrolled()
        if (userVisibleHint && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (!isApproval) refreshList("cleared") else refreshApproval("cleared")
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is checked so that a hint arriving before the view exists does not start a
        // load; onViewCreated covers that case.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (!isApproval) refreshList("cleared") else refreshApproval("cleared")

        }
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * Also clears the load-more guard, so that a finished page request lets scrolling fetch again.
     */
    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
        isLoadingMore = false
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun refreshList() {
        super.refreshList()
    }

    /**
     * Starts from offset 0 and clears the load-more guard. The "cleared" status lets
     * onFetchSuccessList replace the list instead of appending to it.
     */
    override fun refreshList(status: String) {
        skip = 0
        isLoadingMore = false
        callApiList(status)
    }

    override fun refreshApproval(status: String) {
        skip = 0
        isLoadingMore = false
        callApiApproval(status)
    }

    override fun callApiList() {
        super.callApiList()
    }

    /**
     * Builds the filter from the current fields and drops any that are unset. For example, with
     * dateStart null, one type name "A", no approvers and uNameFilter "x", it sends
     * FilterLeaves(null, in ["A"], null, contains "x"). The page size is 10, and skip is the
     * current offset.
     */
    override fun callApiList(status: String) {
        val statuses = listOf("0")
        val times = mutableListOf<String?>()
        times.add(dateStart)
        times.add(dateEnd)
        val startTime = LeaveStartTime("contains", times)
        val types = LeaveTypeFilter("in", fromCacheTypeNames)
        val approvers = LeaveDateFilter("in", leaveApprName)
        val usernames = LeaveUnameFilter("contains", uNameFilter)
        val timeFilter = if (dateStart.isNullOrBlank()) null else startTime
        val typeFilter = if (fromCacheTypeNames.isEmpty()) null else types
        val apprFilter = if (leaveApprName.isEmpty()) null else approvers
        val usernameFilter = if (uNameFilter == "") null else usernames
        filterSubmission = FilterLeaves(timeFilter, typeFilter, apprFilter, usernameFilter)
        val payload = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            statuses,
            10,
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        presenter.apiListRejected(payload, status)
    }

    /**
     * Builds the same payload as callApiList but sends it through the presenter's approval
     * request.
     */
    override fun callApiApproval(status: String) {
        val statuses = listOf("0")
        val times = mutableListOf<String?>()
        times.add(dateStart)
        times.add(dateEnd)
        val startTime = LeaveStartTime("contains", times)
        val types = LeaveTypeFilter("in", fromCacheTypeNames)
        val approvers = LeaveDateFilter("in", leaveApprName)
        val usernames = LeaveUnameFilter("contains", uNameFilter)
        val timeFilter = if (dateStart.isNullOrBlank()) null else startTime
        val typeFilter = if (fromCacheTypeNames.isEmpty()) null else types
        val apprFilter = if (leaveApprName.isEmpty()) null else approvers
        val usernameFilter = if (uNameFilter == "") null else usernames
        filterSubmission = FilterLeaves(timeFilter, typeFilter, apprFilter, usernameFilter)
        val payload = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            statuses,
            10,
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )
        presenter.apiApprovalRejected(payload, status)
    }

    /**
     * Adds a listener that asks for the next page once the list can no longer scroll down.
     * isLoadingMore is set before the call, so repeated scroll events do not send duplicates. A
     * list of fewer than 10 items, less than one full page, never pages.
     */
    override fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                        if (!isApproval) {
                            if (leaves.size >= 10) { isLoadingMore = true; callApiList("scrolled") }
                        } else {
                            if (leaves.size >= 10) { isLoadingMore = true; callApiApproval("scrolled") }
                        }
                    }
                }
            })
    }

    override fun fetchDetailLeaveResponse(data: Data) {
        super.fetchDetailLeaveResponse(data)
    }

    /**
     * Turns LeaveData rows into Leave items and appends them, after emptying the list first when
     * the status is "cleared". Afterwards skip becomes the new size, so two full pages leave skip
     * at 20 for the next scrolled request.
     */
    override fun onFetchSuccessList(
        datas: List<LeaveData>,
        approvers: List<Approvers>?,
        type: List<LeaveListType>?,
        status: String
    ) {
        if (status == "cleared") leaves.clear()
        // A null approver list leaves the saved approvers alone. An empty one clears them but does
        // not write to PrefsHelperB.
        if (approvers != null) {
            saveApprNames.clear()
            saveApprIds.clear()
            if (approvers.isNotEmpty()) {
                approvers.forEach { apprResult ->
                    saveApprNames.add(apprResult.u_name)
                    saveApprIds.add(apprResult.account_id.toString())
                }
                // The saved ids and names are stored in PrefsHelperB as JSON arrays.
                PrefsHelperB.approverIds = Gson().toJson(saveApprIds)
                PrefsHelperB.approverNames = Gson().toJson(saveApprNames)
            }
        }

        datas.forEach { result ->
            val listApprover = ArrayList<LeaveApprover>()
            listApprover.clear()
            if (result.approver.isNotEmpty()) {
                result.approver.forEach { data ->
                    listApprover.add(
                        LeaveApprover(
                            data.name,
                            data.accountId,
                            data.approvedDate,
                            data.approvedStatus,
                            data.approvedNote
                        )
                    )
                }
            }

            // Equal start and end times give one value; otherwise, for example, "08:00" and
            // "12:00" show as "08:00 - 12:00".
            val timeRange = if (result.leaveStartTime == result.leaveEndTime) {
                result.leaveStartTime
            } else {
                "${result.leaveStartTime} - ${result.leaveEndTime}"
            }

            leaves.add(
                Leave(
                    result.leaveId.toString(),
                    result.leaveBy,
                    result.name,
                    result.duration.toString(),
                    result.leaveDesc ?: "",
                    listApprover,
                    result.leaveDate,
                    result.leaveType,
                    result.leaveTypeId,
                    result.leaveDayType,
                    timeRange,
                    result.leaveStartTime,
                    result.leaveEndTime,
                    result.leaveToken,
                    result.leaveStatus,
                    result.status ?: "",
                    result.approvedBy,
                    result.approvedLevel,
                    result.leaveDocFile ?: "",
                    result.fileUrl ?: "",
                    false,
                    isApproval,
                    false
                )
            )
            // The adapter is notified once for each row added.
            adapterLeave?.notifyDataSetChanged()
        }

        // If the list is still empty after merging, the empty-state view is shown.
        if (leaves.isEmpty()) {
            showMesssageEmpty()
            leaves.clear()
            adapterLeave?.notifyDataSetChanged()
        }

        // Stops the swipe spinner when this load came from a pull-to-refresh.
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }
        // The next scrolled request continues from the current number of loaded rows.
        skip = leaves.size
        isLoadingMore = false

    }

    /**
     * Appends each received type to tempTypes as a LeaveType, with max_day and date_request_limit
     * converted to strings.
     */
    override fun onFetchSuccessType(datas: List<LeaveTypeData>) {
        datas.forEach { result ->
            tempTypes.add(
                LeaveType(
                    result.id,
                    result.type,
                    result.max_day.toString(),
                    result.date_request_limit.toString(),
                    result.required_attachment
                )
            )
            adapterLeaveType?.notifyDataSetChanged()
        }
    }

    /**
     * Empties the shared list in place and redraws the RecyclerView.
     */
    override fun clearList() {
        leaves.clear()
        adapterLeave?.notifyDataSetChanged()
    }

    override fun hideEditDialog() {
        super.hideEditDialog()
    }

    override fun hideDialogApprove() {
        super.hideDialogApprove()
    }

    override fun hideDialogReject() {
        super.hideDialogReject()
    }

    override fun hideDialogRevise() {
        super.hideDialogRevise()
    }

    override fun hideDialogDelete() {
        super.hideDialogDelete()
    }

    override fun dismissFirstClick() {
        super.dismissFirstClick()
    }

    /**
     * These view callbacks have no work to do on this list.
     */
    override fun dismissBottom() {}

    override fun dismissButtonDialog() {}

    override fun sendEmail(payload: EmailPayload) {}

    override fun sendNotif(payload: NotifPayload) {}
}
