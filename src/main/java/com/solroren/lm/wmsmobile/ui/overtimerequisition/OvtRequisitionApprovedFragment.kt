/*
 * Shows a pageable list of overtime requisitions requested with approval status 3, and loads its
 * first page once the fragment first becomes visible to the user. Every load goes through
 * refreshList or refreshApproval, which set the offset and call callApiList. callApiList builds
 * the payload from the shared sort, date and name fields and sends it on an IO thread, and
 * processDataResponse then appends the rows on the main thread and moves skip to the list size.
 * The filter screen and swipe-to-refresh both rewrite the shared filter fields and reload from
 * offset zero, while scrolling to the bottom requests the next page.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.ApprovalStatusOvtRequisition
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FiltersOvtRequisition
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OvtRequisitionApprovedFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var mActivity: Activity
    /**
     * Holds the rows given to the adapter; it is cleared or appended in place, and the adapter is
     * notified after each change.
     */
    private var requisitions: ArrayList<DataOvtRequisition> = ArrayList()
    private var adapterOvtRequisition: OvtRequisitionAdapter? = null
    private var hasLoadedOnce = false
    /**
     * True from sending a request until onNext or onError runs; while it is set, the scroll
     * listener requests no further page.
     */
    private var isLoading = false

    private var sortingStatus: String = "DESC"
    private  var order: String = "created_at"
    /**
     * Row offset sent with each request: null until the first reload, 0 after any "cleared"
     * reload, and the number of rows held after each response.
     */
    private  var skip: Int? = null
    private  var canScroll = false
    /**
     * Read from the fragment arguments; chooses refreshApproval over refreshList for every reload.
     */
    private  var isApproval: Boolean = false
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var isChat: Boolean = false
    /**
     * Filters of the last request, forwarded to the detail screen so it sees the same selection.
     */
    private var filterSubmission: FiltersOvtRequisition? = null
    private var isFiltered = false
    private var isSorted = false
    /**
     * An empty string means no user-name filter is sent.
     */
    private var uNameFilter: String = ""

    companion object {
        /**
         * Request codes that tell the results of the filter and detail screens apart in
         * onActivityResult.
         */
        const val FILTER_OVT_REQ = 101
        const val DETAIL_OVT_REQ = 102
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list_ovt_requisition, container, false)

        // Without arguments, both flags stay false and the list runs in plain list mode.
        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }

        // mActivity is already set here because onAttach runs before onCreateView.
        val mLayoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

        adapterOvtRequisition = OvtRequisitionAdapter(requisitions, mActivity)
        adapterOvtRequisition?.setOnItemClickListener(object : OvtRequisitionAdapter.OnItemClickListener {
                override fun onClickItem(view: View, item: DataOvtRequisition, position: Int) {
                    // In chat mode the tapped item goes back to the host, so the host must be an
                    // OvtRequisitionActivity or the cast throws.
                    if (isChat) {
                        (activity as OvtRequisitionActivity).backToRoom(item)
                    } else {
                        // Passes the tapped position together with the current sort and filter
                        // state to the detail screen.
                        val intent = Intent(activity, RequestDetailActivity::class.java).apply {
                            putExtra("type", "ovt_requisition")
                            putExtra("position", position)
                            putExtra("tab", "approved")
                            putExtra("sendOrderValue", order)
                            putExtra("sortingStatus", sortingStatus)
                            putExtra("filterSubmission", filterSubmission)
                            putExtra("isApproval", isApproval)
                        }
                        startActivityForResult(intent, DETAIL_OVT_REQ)
                    }
                }

                override fun onClickApprove(view: View, item: DataOvtRequisition, position: Int) {
                }

                override fun onClickReject(view: View, item: DataOvtRequisition, position: Int) {
                }

                override fun onClickEdit(view: View, item: DataOvtRequisition, position: Int) {
                }

                override fun onClickRemove(view: View, item: DataOvtRequisition, position: Int) {
                }
            }
        )

        adapterOvtRequisition?.setOnLongClickListener(object : OvtRequisitionAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: DataOvtRequisition, position: Int) {
            }
        })

        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = adapterOvtRequisition

        // Pull-to-refresh drops every sort and filter choice, reloads from offset zero and hides
        // the reset link.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            (view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout).visibility = View.GONE
        }

        registerForContextMenu(rootView.findViewById(R.id.recyclerView))
        // This list offers no add button, so the floating button is hidden.
        rootView.findViewById<FloatingActionButton>(R.id.tvAddOvtRequisition).hide()
        return rootView
    }

    /**
     * The listeners below look views up through view, which is only non-null after onCreateView
     * has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showResetFilter()
        onScrolled()
        sortFilterClickListener()
        resetFilterClickListener()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Load the first page only once, when the fragment becomes visible
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * API Call Function
     *-------------------------------------------------------------------------------------------*/


    private fun callApiList(caseCall: String, isScrolled: Boolean) {

        // A "cleared" call empties the list before the request, so the response replaces the rows
        // rather than adding to them.
        if (caseCall == "cleared") {
            requisitions.clear()
            adapterOvtRequisition?.notifyDataSetChanged()
        }
        isLoading = true
        showProgress()

        val approvalStatus = listOf(3)
        // The isScrolled flag carries the approval path here: refreshApproval passes true and gets
        // level 1, while refreshList passes false and gets level 2.
        val userApprovalLevel = if (isScrolled) 1 else 2

        // The date filter uses the "in" operator with the pair [dateStart, dateEnd].
        val dateParams = listOf(dateStart, dateEnd)
        val excDateFilter  = ExcDateFilter("in", dateParams)

        val excUNameFilter = ExcUnameFilter("contains", uNameFilter)

        // The date filter is sent only when dateStart is neither null nor empty, and the name
        // filter only when uNameFilter is not empty; dateEnd itself is not checked.
        val dateRangeCreatedAt = if (dateStart == null || dateStart == "") null else excDateFilter
        val dateRangeUname = if (uNameFilter == "") null else excUNameFilter
        val approvalStatusOvtReq = ApprovalStatusOvtRequisition(approvalStatus)

        // The filters are stored in the field before sending, so a later tap forwards the filters
        // of this request.
        filterSubmission = FiltersOvtRequisition(approvalStatusOvtReq,dateRangeCreatedAt, dateRangeUname)
        // Token and customer id are unwrapped with !!, so missing preferences throw before any
        // request is sent. The page size of 10 is the same threshold processDataResponse uses to
        // allow another page.
        val payload = OvtRequisitionListPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            filterSubmission ,
            approvalStatus,
            10,
            skip,
            sortingStatus,
            order,
            userApprovalLevel
        )

        ApiClient().apiService.listOvtRequisition(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<OvtRequisitionResponse> {
                override fun onComplete() {}

                // Clears the loading state and stops the refresh spinner so a later swipe or
                // scroll can try again, then shows the error message.
                override fun onError(e: Throwable) {
                    isLoading = false
                    hideProgress()
                    rootView.findViewById<SwipeRefreshLayout?>(R.id.swipeLayout)?.isRefreshing = false
                    showToast("listOvtRequisition onError: ${e.message}")
                }

                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {

                    setCurrentDisposable(d)
                }

                // Runs on the main thread because of observeOn, so the view updates in
                // processDataResponse are made there.
                override fun onNext(data: OvtRequisitionResponse) {
                    isLoading = false
                    hideProgress()
                    processDataResponse(data, caseCall, isScrolled)
                }
            })
    }

    /* ---------------------------------------------------------------------------------------------
     * Support Function
     *-------------------------------------------------------------------------------------------*/

    private fun refreshList(caseCallback: String) {
        // Only a "cleared" call resets the offset; a "scrolled" call keeps the skip left by the
        // last response.
        if (caseCallback == "cleared") {
            skip = 0
        }
        callApiList(caseCallback, false)
    }

    /* ---------------------------------------------------------------------------------------------
     * Filter Function
     *-------------------------------------------------------------------------------------------*/

    private fun resetFilter() {
        // Restores the default sort of created_at DESC and drops the date and name filters. It
        // neither reloads nor changes any view; its callers do both.
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        order = "created_at"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
    }

        /**
         * If the view or the reset link is missing, the safe calls attach no listener.
         */
        private fun resetFilterClickListener() = view?.findViewById<View>(R.id.tvTextResetAll)?.apply {
            setOnClickListener {
                resetFilter()
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
                visibility = View.GONE
            }
        }

    private fun showResetFilter() {
        // The reset link is shown only while some sort or filter differs from the defaults.
        rootView.findViewById<View>(R.id.tvTextResetAll).visibility =
            if (isFiltered || isSorted) View.VISIBLE else View.GONE
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        view?.findViewById<View>(R.id.inSortFilter)
            ?.setOnClickListener {
                // Sends the current state so the filter screen opens filled in; onActivityResult
                // reads the answer back under the same keys.
                val intent = Intent(mActivity, OvtRequisitionFilter::class.java).apply {
                    putExtra("arg_is_sorting", isSorted)
                    putExtra("arg_sorting_status", sortingStatus)
                    putExtra("arg_date_start", dateStart)
                    putExtra("arg_date_end", dateEnd)
                    putExtra("arg_is_filter", isFiltered)
                    putExtra("isApproval", isApproval)
                    putExtra("arg_username", uNameFilter)
                }
                startActivityForResult(intent, FILTER_OVT_REQ)
            }
    }

    /* ---------------------------------------------------------------------------------------------
     * Follow Up Function
     *-------------------------------------------------------------------------------------------*/

    private fun onScrolled() {
        rootView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            ?.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                override fun onScrolled(
                    recyclerView: androidx.recyclerview.widget.RecyclerView,
                    dx: Int,
                    dy: Int
                ) {
                    super.onScrolled(recyclerView, dx, dy)
                    // canScrollVertically(1) is false once the list cannot move further down,
                    // meaning the last row is reached.
                    if (!recyclerView.canScrollVertically(1) && !isLoading) {
                        // More rows are requested only while the last page came full (10 rows),
                        // and only once until that page arrives.
                        if (canScroll) {
                            canScroll = false
                            if (isApproval) {
                                refreshApproval("scrolled")
                            } else {
                                refreshList("scrolled")
                            }
                        }
                    }
                }
            })
    }

    /**
     * Same as refreshList, except that it passes true, which gives userApprovalLevel 1 and marks
     * each loaded item with isApproval = true.
     */
    private fun refreshApproval(caseCallback: String) {
        if (caseCallback == "cleared") {
            skip = 0
        }
        callApiList(caseCallback, true)
    }


    /* ---------------------------------------------------------------------------------------------
     * Processing Function
     *-------------------------------------------------------------------------------------------*/

    private fun processDataResponse(
        data: OvtRequisitionResponse,
        caseCallback: String,
        isScrolled: Boolean
    ) {
        // Example: a first page of 10 rows sets canScroll to true and skip to 10; a next page of 4
        // rows gives skip 14 and canScroll false, so scrolling stops requesting.
        when (data.response_code) {
            200 -> {
                canScroll = data.data.size >= 10
                if (data.data.isNotEmpty()) {
                    // Hide no-data layout
                    rootView.findViewById<android.widget.LinearLayout?>(R.id.tvNoData)?.visibility = View.GONE

                    // Update list
                    data.data.forEach { item ->
                        item.isApproval = isScrolled
                        // Each item records whether it came from the approval path; the adapter
                        // gets the same list.
                        requisitions.add(item)
                    }

                    // Update RecyclerView
                    adapterOvtRequisition?.notifyDataSetChanged()

                } else {


                     //Show NO DATA entry if empty and cleared mode
                    if (caseCallback == "cleared") {
                        // An empty page after scrolling keeps the rows already shown and shows no
                        // empty-state view.
                        rootView.findViewById<android.widget.LinearLayout?>(R.id.tvNoData)?.visibility = View.VISIBLE
                    }

                    adapterOvtRequisition?.notifyDataSetChanged()
                }
            }

            else -> {
                //Show NO DATA entry in cleared mode
                if (caseCallback == "cleared") {
                    // A non-200 code leaves canScroll unchanged; after a scroll request it was
                    // already set to false by the scroll listener.
                    rootView.findViewById<android.widget.LinearLayout?>(R.id.tvNoData)?.visibility = View.VISIBLE
                }

                // The list is still notified, and skip below is set to the number of rows kept.
                adapterOvtRequisition?.notifyDataSetChanged()
            }
        }

        // Stop swipe-to-refresh indicator
        rootView.findViewById<SwipeRefreshLayout?>(R.id.swipeLayout)?.let { swipe ->
            if (swipe.isRefreshing) swipe.isRefreshing = false
        }

        // Set new index offset
        skip = requisitions.size
    }

    /* ---------------------------------------------------------------------------------------------
     * Override Function
     *-------------------------------------------------------------------------------------------*/

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, or this cast throws.
        mActivity = context as Activity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the filter screen is handled here; all other results go only to
        // the super call.
        if (requestCode == FILTER_OVT_REQ && resultCode == Activity.RESULT_OK) {
            data?.let {
                // A missing sort status becomes an empty string rather than falling back to DESC.
                sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                isSorted = it.getBooleanExtra("arg_is_sorting", false)
                isFiltered = it.getBooleanExtra("arg_is_filter", false)
                dateStart = it.getStringExtra("arg_date_start")
                dateEnd = it.getStringExtra("arg_date_end")
                uNameFilter = it.getStringExtra("arg_username") ?: ""
            }

            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            // Called after the reload starts, so the reset link matches the new sort and filter
            // flags.
            showResetFilter()
        }
    }

    override fun showProgress() {
        // The empty-state view is hidden during loading, and processDataResponse shows it again if
        // a cleared load returns no rows.
        rootView.findViewById<android.widget.LinearLayout?>(R.id.tvNoData)?.visibility = View.GONE
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)?.visibility = View.GONE
    }
}
