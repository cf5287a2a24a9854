/*
 * Shows a paged, filterable list of overtime requisitions fetched from a remote API, either as
 * approval items or as the user's own items depending on the fragment arguments. The first load
 * runs when the fragment first becomes visible, through refreshApproval or refreshList into
 * callApiList, which builds the payload from the filter fields and the skip offset.
 * processDataResponse appends the returned rows to the list the adapter holds, then updates skip
 * and canScroll, which the scroll listener reads to request the next page. The filter screen's
 * result, the reset link and swipe-to-refresh each change the filter fields and reload from page
 * one with the "cleared" status. onAttach must set mActivity and onCreateView must inflate
 * rootView before any load, because both are used throughout.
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
import androidx.recyclerview.widget.RecyclerView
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
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OvtRequisitionRejectedFragment : BaseFragment()  {

    /**
     * Set in onAttach from the host context and used for the layout manager, the adapter and the
     * filter intent, so attach must come before onCreateView.
     */
    private lateinit var mActivity: Activity
    /**
     * Inflated in onCreateView; every view lookup goes through it, including those made later in
     * the API callbacks.
     */
    private lateinit var rootView: View

    /**
     * Makes setUserVisibleHint load only the first time the page becomes visible; later visibility
     * changes do not reload.
     */
    private var hasLoadedOnce = false

    /**
     * Read from the "IS_APPROVAL" argument; it picks refreshApproval or refreshList, which sends
     * listType 1 or 2 and marks each loaded item.
     */
    private var isApproval = false
    /**
     * When true, tapping a row hands the item to the hosting OvtRequisitionActivity instead of
     * opening the detail screen.
     */
    private var isChat = false

    //FILTER STATUS
    private var isFiltered = false
    /**
     * Together with isFiltered, it decides whether showResetFilter shows the reset link.
     */
    private var isSorted = false
    /**
     * The date filter is sent only when this is non-null and non-empty; dateEnd alone adds no date
     * condition.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * An empty value leaves the username condition out of the request.
     */
    private var uNameFilter = ""
    /**
     * Sort direction sent with every request; resetFilter restores "DESC".
     */
    private var sortingStatus = "DESC"


    /**
     * Offset of the next page. It stays null until a "cleared" load sets 0, and after each
     * response it equals the number of rows held.
     */
    private var skip: Int? = null
    /**
     * True only when the last response held at least 10 rows; the scroll listener clears it before
     * asking for the next page.
     */
    private var canScroll = false
    /**
     * Sort column sent with every request and passed on to the detail screen.
     */
    private var order = "created_at"

    /**
     * True while a request is in flight; reaching the bottom of the list is ignored until it
     * clears.
     */
    private var isLoading = false

    /**
     * Shared by reference with the adapter, so clearing or appending here and then calling
     * notifyDataSetChanged updates the rows on screen.
     */
    private var requisitions = ArrayList<DataOvtRequisition>()
    private var adapterOvtRequisition: OvtRequisitionAdapter? = null
    /**
     * Holds the filter built by the latest callApiList, which the detail intent passes on.
     */
    private var filterSubmission : FiltersOvtRequisition? = null

    /**
     * Requests one page of up to 10 rows. With "cleared", the list is emptied first so the
     * response replaces the rows; any other status appends to them.
     */
    private fun callApiList(status: String, isApproval: Boolean) {
        if (status == "cleared") {
            requisitions.clear()
            adapterOvtRequisition?.notifyDataSetChanged()
        }
        showProgress()
        isLoading = true

        // This one-element list is used both as the approval-status filter and as a separate
        // payload field.
        val defaultProp = listOf(0)
        val listType = if (isApproval)1 else 2
        val dateVal = listOf(dateStart, dateEnd)
        val valQueryDate = ExcDateFilter("in", dateVal)
        val valQueryUname = ExcUnameFilter("contains", uNameFilter)
        // With a null or empty dateStart, no date condition is sent even if dateEnd is set.
        val queryDate = if (dateStart == null || dateStart == "") null else valQueryDate
        val queryUname = if (uNameFilter == "") null else valQueryUname
        val queryApprovalSts = ApprovalStatusOvtRequisition(defaultProp)
        filterSubmission =
            FiltersOvtRequisition(queryApprovalSts, queryDate, queryUname)

        // The page size of 10 matches the threshold processDataResponse uses to set canScroll.
        ApiClient().apiService.listOvtRequisition(
            OvtRequisitionListPayload(
                PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
                filterSubmission,
                defaultProp, 10, skip, sortingStatus, order, listType)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<OvtRequisitionResponse> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                // A failure leaves the rows and skip unchanged and stops both spinners. canScroll
                // keeps the value the scroll listener gave it, so a failed next-page request is
                // not sent again by scrolling; a swipe refresh starts over.
                override fun onError(e: Throwable) {
                    isLoading = false
                    hideProgress()
                    rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                    showToast("listOvtRequisition onError: ${e.message}")
                }

                // Clears the loading flag before processing, so the scroll listener can act on the
                // new rows.
                override fun onNext(dataOvtRequisition: OvtRequisitionResponse) {
                    isLoading = false
                    hideProgress()
                    processDataResponse(dataOvtRequisition, status, isApproval)
                }

                override fun onComplete() {}
            })
    }

    /**
     * Adds one scroll listener each time it is called; onViewCreated calls it once.
     */
    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // This fires once the list can no longer scroll down. A last page under 10
                    // rows is taken to be the end, so no further page is requested; a full one
                    // is asked for the next page once until it arrives.
                    if (!recyclerView.canScrollVertically(1) && !isLoading) {

                        if (isApproval) {
                            if (canScroll) { canScroll = false; refreshApproval("scrolled") }

                        } else {
                            if (canScroll) { canScroll = false; refreshList("scrolled") }

                        }

                    }
                }
            })
    }

    /**
     * A 200 response with rows appends them, each tagged with isApproval. An empty or non-200
     * response shows the no-data view only on a "cleared" load, so rows already on screen stay
     * when a later page comes back empty.
     */
    private fun processDataResponse(data: OvtRequisitionResponse, status: String, isApproval: Boolean) {
        when (data.response_code) {
            200 -> {
                // For example, a page of 7 rows sets this false, so no further page is requested;
                // a page of 10 sets it true.
                canScroll = data.data.size >= 10
                if (data.data.isNotEmpty()) {
                    rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE

                    for (element in data.data) {
                        element.isApproval = isApproval
                        requisitions.add(element)
                    }
                    adapterOvtRequisition?.notifyDataSetChanged()
                } else {
                    if (status == "cleared") {
                        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                    adapterOvtRequisition?.notifyDataSetChanged()
                }
            }
            else -> {

                if (status == "cleared") {
                    rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
                }
                adapterOvtRequisition?.notifyDataSetChanged()
            }
        }

        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false

        // Taken from the rows held rather than from the page count: after two full pages of 10,
        // skip is 20.
        skip = requisitions.size
    }

    /**
     * A "cleared" load restarts at offset 0, while "scrolled" keeps the offset set by the last
     * response.
     */
    private fun refreshApproval(status: String) {
        if (status == "cleared") {
            skip = 0
        }
        callApiList(status, true)
    }

    private fun refreshList(status: String) {
        if (status == "cleared") {
            skip = 0
        }
        callApiList(status, false)
    }

    /**
     * Restores the default filters and sort order only; callers reload the list and hide the reset
     * link themselves.
     */
    private fun resetFilter(){
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        order = "created_at"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
    }

    /**
     * The reset link clears the filters, reloads from the first page and then hides itself.
     */
    private fun resetFilterClickListener() {
        requireView().findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()

            if (isApproval)
                refreshApproval("cleared")
            else
                refreshList("cleared")

            requireView().findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * The link is shown while a filter or a sort is active and hidden otherwise.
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
        // Opens the filter screen with the current state; its result comes back in
        // onActivityResult under FILTER_OVT_REQ.
        requireView().findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val intent = Intent(mActivity, OvtRequisitionFilter::class.java)
            intent.putExtra("arg_is_sorting", isSorted)
            intent.putExtra("arg_sorting_status", sortingStatus)
            intent.putExtra("arg_date_start", dateStart)
            intent.putExtra("arg_date_end", dateEnd)
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("isApproval", isApproval)
            intent.putExtra("arg_username", uNameFilter)
            startActivityForResult(intent, FILTER_OVT_REQ)
        }
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Copies the filter state back from the filter screen. A missing sort or username extra
     * becomes an empty string and a missing date becomes null; the list then reloads from page one
     * and the reset link is updated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILTER_OVT_REQ && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                isSorted = data.getBooleanExtra("arg_is_sorting", false)
                isFiltered = data.getBooleanExtra("arg_is_filter", false)
                dateStart = data.getStringExtra("arg_date_start")
                dateEnd = data.getStringExtra("arg_date_end")
                uNameFilter = data.getStringExtra("arg_username") ?: ""
            }

            if (isApproval)
                refreshApproval("cleared")
            else
                refreshList("cleared")

            showResetFilter()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, since the cast is unchecked.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_list_ovt_requisition, container, false)

        val extras = arguments
        if (extras != null) {
            isApproval = extras.getBoolean("IS_APPROVAL")
            isChat = extras.getBoolean("IS_CHAT")
        }

        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)

        // The adapter wraps the same list object that callApiList and processDataResponse change.
        adapterOvtRequisition = OvtRequisitionAdapter(requisitions, mActivity)
        adapterOvtRequisition?.setOnItemClickListener(object : OvtRequisitionAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataOvtRequisition, position: Int) {

                if (isChat) (activity as OvtRequisitionActivity).backToRoom(item)
                else {
                    val detIntent = Intent(activity, RequestDetailActivity::class.java)
                    detIntent.putExtra("type", "ovt_requisition")
                    detIntent.putExtra("position", position)
                    // Tells the detail screen which tab the tapped row came from, along with the
                    // current sort and filter.
                    detIntent.putExtra("tab", "rejected")
                    detIntent.putExtra("sendOrderValue", order)
                    detIntent.putExtra("sortingStatus", sortingStatus)
                    detIntent.putExtra("filterSubmission", filterSubmission)
                    detIntent.putExtra("isApproval", isApproval)
                    startActivityForResult(detIntent, DETAIL_OVT_REQ)
                }
            }

            override fun onClickRemove(view: View, item: DataOvtRequisition, position: Int) {
            }

            override fun onClickEdit(view: View, item: DataOvtRequisition, position: Int) {
            }

            override fun onClickApprove(view: View, item: DataOvtRequisition, position: Int) {
            }

            override fun onClickReject(view: View, item: DataOvtRequisition, position: Int) {
            }
        })

        adapterOvtRequisition?.setOnLongClickListener(object : OvtRequisitionAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: DataOvtRequisition, position: Int) {

            }
        })

        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapterOvtRequisition
        // A swipe refresh drops all filters and sorting, reloads from page one and hides the reset
        // link.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            resetFilter()

            if (isApproval)
                refreshApproval("cleared")
            else
                refreshList("cleared")

            requireView().findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
        registerForContextMenu(rootView.findViewById(R.id.recyclerView))


        // The add button is hidden on this list.
        rootView.findViewById<FloatingActionButton>(R.id.tvAddOvtRequisition).hide()

        return rootView
    }

    /**
     * The click and scroll listeners are set up here because they call requireView, which needs
     * the created view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showResetFilter()
        onScrolled()
        sortFilterClickListener()
        resetFilterClickListener()
    }

    /**
     * isVisible also requires the view to be attached, so the first load waits until the page is
     * both visible to the user and laid out.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true

            if (isApproval)
                refreshApproval("cleared")
            else
                refreshList("cleared")
        }
    }

    /**
     * Hides the no-data view while loading so it does not show alongside the spinner.
     */
    override fun showProgress() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    companion object {
        /**
         * Request codes for the filter and detail screens; only FILTER_OVT_REQ is handled in
         * onActivityResult.
         */
        const val FILTER_OVT_REQ = 101
        const val DETAIL_OVT_REQ = 102
    }
}
