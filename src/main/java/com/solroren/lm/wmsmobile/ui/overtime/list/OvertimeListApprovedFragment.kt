/*
 * Shows a paged, filterable list of approved overtime requests, either the user's own requests or
 * the ones they approve, depending on the IS_APPROVAL argument. Every full reload goes through
 * refreshApproval or refreshList, which reset skip to 0 and build an OvertimeListPayload with a
 * page size of 10 from the filter and sort fields before handing it to the presenter. Pages come
 * back through onFetchListSuccessOvt: with status "cleared" they replace the rows, otherwise they
 * are appended, and skip and canScroll are then updated for the next page. The filter fields are
 * shared between the payload builders, the filter screen round trip (request code 12) and the
 * reset paths.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.OvertimeApprover
import com.solroren.lm.wmsmobile.data.model_event.FilterOvertimeEvent
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

class OvertimeListApprovedFragment : BaseFragment(), OvertimeContract.View {

    /**
     * Set from the IS_APPROVAL argument; every reload branches on it to pick the approval path
     * (apiApprovalApproved) or the own-list path (apiListApproved).
     */
    private var isApproval = false
    private lateinit var rootView: View
    private lateinit var mActivity: Activity
    /**
     * When set, tapping a row passes the item to the host's backToRoom instead of opening the
     * detail screen, and the cast assumes the host is OvertimeActivity.
     */
    private var isChat = false
    /**
     * Handed to OvertimeAdapter when the view is created; the code only clears and appends to it
     * in place, and then notifies the adapter.
     */
    private var listOvertime = arrayListOf<Overtime>()
    private var adapterOvertime: OvertimeAdapter? = null
    private var myProgressBar: AVLoadingIndicatorView? = null
    private var presenter = OvertimePresenter(this)

    //filter
    private var filterSubmission: FilterOvertimes? = null
    /**
     * Offset of the next page. Refreshes set it to 0 and each page sets it to the row count, so
     * after pages of 10 and 7 rows it is 17.
     */
    private var skip: Int? = null
    /**
     * Starts false so no paging request can happen before the first page has loaded.
     */
    private var canScroll = false
    /**
     * Sent as a two-element range, and only when dateStart is neither null nor empty.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * An empty string means no user-name filter is sent.
     */
    private var uNameFilter = ""
    /**
     * Names go into the "in" filter, while the ids are kept alongside them only to round-trip
     * through the filter screen.
     */
    private var overtimeApprName = arrayListOf<String>()
    private var overtimeApprIds = arrayListOf<String>()

    /**
     * These defaults match what resetFilter restores: order by "id", descending.
     */
    private var sortingStatus = "DESC"
    /**
     * isSorted and isFiltered do not affect the payload; they only drive the reset-all button and
     * are passed to the filter screen.
     */
    private var isSorted = false
    private var isFiltered = false
    /**
     * Refilled from the approvers of a response whenever that list is non-null.
     */
    private var saveTypeNames = arrayListOf<String>()
    private var saveTypeIds = arrayListOf<String>()
    private var sendOrderValue = "id"
    /**
     * Makes the first-visible load happen at most once per fragment instance.
     */
    private var hasLoadedOnce= false

    /**
     * Each FilterOvertimeEvent on RxBus drops all filters, reloads the first page on the matching
     * path and updates the reset-all button.
     */
    private fun listenTabChanged() {
        setCurrentDisposable(RxBus.listen(FilterOvertimeEvent::class.java).subscribe {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            showResetFilter()
        })
    }

    private fun onScrolled() {
        // canScrollVertically(1) is false once the list can no longer move down, i.e. at the
        // bottom. The "scrolled" status makes onFetchListSuccessOvt append rather than replace.
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1)) {
                    if (isApproval) {
                        // Asks for the next page only while the last page came full (10 rows),
                        // and only once until that page arrives. A page shorter than 10 means
                        // there is nothing further to fetch.
                        if (canScroll) {
                            canScroll = false
                            callApiApproval("scrolled")
                        }
                    } else {
                        if (canScroll) {
                            canScroll = false
                            callApiList("scrolled")
                        }
                    }
                }
            }


        })
    }

    /**
     * Leaves skip and filterSubmission alone; every caller follows with a refresh that zeroes skip
     * and rebuilds filterSubmission.
     */
    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
        overtimeApprName.clear()
        overtimeApprIds.clear()
    }

    /**
     * The reset-all row is shown while any filter or sort is active.
     */
    private fun showResetFilter() {
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }


    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        // Sends the current sort and filter state so the filter screen opens prefilled; the result
        // comes back under request code 12 in onActivityResult.
        view?.findViewById<View>(R.id.inSortFilter)?.setOnClickListener {
            val intent = Intent(mActivity, OvertimeListFilterActivity::class.java)
            intent.putExtra("arg_is_sorting", isSorted)
            intent.putExtra("arg_sorting_status", sortingStatus)
            intent.putExtra("arg_date_start", dateStart)
            intent.putExtra("arg_date_end", dateEnd)
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putStringArrayListExtra("arg_type_cache_ids", overtimeApprIds)
            intent.putStringArrayListExtra("arg_type_cache_names", overtimeApprName)
            intent.putExtra("isApproval", isApproval)
            intent.putExtra("arg_username", uNameFilter)
            startActivityForResult(intent, 12)
        }

        // Clears every filter, reloads the first page and hides the row itself straight away,
        // without waiting for the response.
        view?.findViewById<LinearLayout>(R.id.tvTextResetAll)?.setOnClickListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)?.visibility = View.GONE
        }
    }


    /**
     * Builds each filter object and then passes only the active ones. With no dates, no names and
     * an empty user name this gives FilterOvertimes(null, null, null). The page size of 10 matches
     * the full-page test in onFetchListSuccessOvt.
     */
    override fun callApiApproval(status: String) {
        val param = listOf("3")
        val dateTimeRange = listOf(dateStart, dateEnd)
        val dateFilter = OvertimeDateFilter("contains", dateTimeRange)
        val typeFilter = ExcDateFilter("in", overtimeApprName)
        val empFilter = ExcUnameFilter("contains", uNameFilter)
        filterSubmission = FilterOvertimes(
            if (dateStart == null || dateStart == "") null else dateFilter,
            if (overtimeApprName.isEmpty()) null else typeFilter,
            if (uNameFilter == "") null else empFilter)

        val payloadList = OvertimeListPayload(PrefsHelperB.token, PrefsHelperB.cusId,
            param,
            10, skip, sendOrderValue, sortingStatus, filterSubmission)
        //call presenter
        presenter.apiApprovalApproved(payloadList,status)
    }

    /**
     * Empties the rows in place and redraws the adapter.
     */
    override fun clearList() {
        listOvertime.clear()
        adapterOvertime?.notifyDataSetChanged()
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    /**
     * Builds the same payload as callApiApproval but sends it to apiListApproved.
     */
    override fun callApiList(status: String) {
        val param = listOf("3")
        val dateTimeRange = listOf(dateStart, dateEnd)
        val dateFilter = OvertimeDateFilter("contains", dateTimeRange)
        val typeFilter = ExcDateFilter("in", overtimeApprName)
        val empFilter = ExcUnameFilter("contains", uNameFilter)
        filterSubmission = FilterOvertimes(
            if (dateStart == null || dateStart == "") null else dateFilter,
            if (overtimeApprName.isEmpty()) null else typeFilter,
            if (uNameFilter == "") null else empFilter)

        val payloadList = OvertimeListPayload(PrefsHelperB.token, PrefsHelperB.cusId,
            param,
            10, skip, sendOrderValue, sortingStatus, filterSubmission)
        //call presenter
        presenter.apiListApproved(payloadList, status)
    }

    override fun dismissBottom() {
    }

    override fun dismissButtonDialog() {
    }

    override fun hideProgress() {
        // Runs before a page's rows are shown, which then set canScroll from the page's size;
        // after a failed page it stays on, so the next scroll to the bottom asks again.
        canScroll = true
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Only a RESULT_OK reply to request 12 is applied. Missing sort extras become "" rather than
     * the "DESC" and "id" defaults, and missing dates become null. If data is null the fields stay
     * as they were, but the list still reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                    isSorted = it.getBooleanExtra("arg_is_sorting", false)
                    sendOrderValue = it.getStringExtra("arg_order_value") ?: ""
                    isFiltered = it.getBooleanExtra("arg_is_filter", false)
                    dateStart = it.getStringExtra("arg_date_start")
                    dateEnd = it.getStringExtra("arg_date_end")
                    overtimeApprName = it.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                    overtimeApprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: arrayListOf()
                    uNameFilter = it.getStringExtra("arg_username") ?: ""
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for building the layout manager and the filter Intent; the cast requires an
        // Activity host.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated before the arguments are read, and isApproval and isChat must be
        // set before any load runs.
        rootView = inflater.inflate(R.layout.fragment_list_overtime, container, false)

        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }
        myProgressBar = rootView.findViewById(R.id.progressBar)

        rootView.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            adapterOvertime = OvertimeAdapter(listOvertime)
            // The click handlers read isChat, sendOrderValue, sortingStatus and filterSubmission
            // at the time of the click, not at setup.
            adapterOvertime!!.setOnItemClickListener(object : OvertimeAdapter.OnItemClickListener {
                override fun onClickItem(view: View, item: Overtime, position: Int) {
                    if (isChat) {
                        (activity as OvertimeActivity).backToRoom(item)
                    } else {
                        // The detail screen gets the row position and the current sort and filter.
                        // filterSubmission stays null until a payload has been built at least
                        // once.
                        val intent=Intent(activity, RequestDetailActivity::class.java)
                        intent.putExtra("type", "overtime")
                        intent.putExtra("position", position)
                        intent.putExtra("tab", "approved")
                        intent.putExtra("sendOrderValue", sendOrderValue)
                        intent.putExtra("sortingStatus", sortingStatus)
                        intent.putExtra("filterSubmission", filterSubmission)
                        intent.putExtra("isApproval", isApproval)
                        startActivity(intent)
                    }
                }

                override fun onClickApprove(view: View, item: Overtime, position: Int) {

                }

                override fun onClickMore(view: View, item: Overtime, position: Int) {

                }

                override fun onClickEdit(view: View, item: Overtime, position: Int) {
                }

                override fun onClickRemove(view: View, item: Overtime, position: Int) {
                }

                override fun onClickReject(view: View, item: Overtime, position: Int) {
                }

                override fun onClickRevise(view: View, item: Overtime, position: Int) {
                }


            })
            adapterOvertime!!.setOnLongClickListener(object : OvertimeAdapter.OnItemLongClickListener {
                override fun onLongClickItem(view: View, item: Overtime, position: Int) {

                }
            })

            adapter = adapterOvertime

        }

        // A pull-to-refresh also drops all filters. The spinner is turned off in
        // onFetchListSuccessOvt once a page arrives.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)?.visibility = View.GONE
        }

        return rootView
    }
    override fun onDestroy() {
        super.onDestroy()
        // Forwards teardown to the presenter when the fragment is destroyed.
        presenter.onDestroy()
    }

    /**
     * A "cleared" status replaces the rows and any other status appends. Each OvertimeData becomes
     * an Overtime row with type "Overtime" and the current isApproval flag.
     */
    override fun onFetchListSuccessOvt(
        data: List<OvertimeData>, approvers: List<Approvers>?,
        status: String
    ) {
        if (status == "cleared"){
            listOvertime.clear()
        }

        if (approvers != null) {
            saveTypeNames.clear()
            saveTypeIds.clear()
            // An empty but non-null approvers list clears the local lists and leaves the stored
            // PrefsHelperB JSON unchanged.
            if (approvers.isNotEmpty()) {
                approvers.forEach {
                    saveTypeNames.add(it.u_name)
                    saveTypeIds.add(it.account_id.toString())
                }
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }
        data.forEach {
            // Copies the response approvers into OvertimeApprover objects for the row.
            val listAprover = arrayListOf<OvertimeApprover>()
            listAprover.clear()
            if (it.approver.isNotEmpty()) {
                it.approver.forEach { approver ->
                    listAprover.add(OvertimeApprover(approver.name, approver.accountId, approver.approvedDate, approver.approvedStatus, approver.approvedNote))
                }
            }

            var note = ""
            // A null otReason is stored as an empty note.
            if (it.otReason != null) {
                note = it.otReason
            } else {
                note = ""
            }
            listOvertime.add(
                Overtime(it.otId.toString(),
                    it.otToken,
                    it.uName,
                    note,
                    listAprover,
                    "Overtime",
                    it.otDate,
                    it.otStartTime,
                    it.otEndTime,
                    it.otStatus.toString(),
                    it.duration,
                    it.createdAt,
                    it.approvedBy,
                    it.approvedLevel,
                    isApproval,
                    false
                )
            )
            // The adapter is redrawn once for each appended row, not once per page.
            adapterOvertime?.notifyDataSetChanged()
        }



        // Shows the empty message only when the whole list, not just this page, has no rows.
        if (listOvertime.isEmpty()) {
            showMesssageEmpty()
            listOvertime.clear()
            adapterOvertime?.notifyDataSetChanged()
        }
        // Stops the pull-to-refresh spinner if this page came from a swipe.
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }

        // A page of 10 rows allows another request; 7 rows means the end. skip then points past
        // every loaded row.
        canScroll = data.size >= 10
        skip = listOvertime.size
    }

    /**
     * The listeners are wired here because they look up views through rootView and view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()
        // The add button is hidden on this tab.
        rootView.findViewById<FloatingActionButton>(R.id.rl_add_overtime).hide()
        // Sets the reset-all button to match the current filter state.
        showResetFilter()
        sortFilterClickListener()
        onScrolled()
    }

    /**
     * Restarts paging from offset 0 before building the payload.
     */
    override fun refreshApproval(status: String) {
        skip = 0
        callApiApproval(status)
    }

    override fun sendEmail(payload: EmailPayload) {
    }

    override fun sendNotif(payload: NotifPayload) {
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is false before the view is attached, so a hint that arrives early does no
        // load and leaves hasLoadedOnce false for a later hint. Switching back to the tab
        // afterwards does not reload.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
        }
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * Restarts paging from offset 0 for the own-list path.
     */
    override fun refreshList(status: String) {
        skip = 0
        callApiList(status)
    }
}
