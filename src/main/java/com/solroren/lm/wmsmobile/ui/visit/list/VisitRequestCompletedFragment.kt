/*
 * Shows the completed visit requests as a paged list, ten per request, asking
 * VisitRequestPresenter for each page and appending what comes back. Paging rests on two offsets:
 * skip, the next offset to ask for, and requestedSkip, the offset already asked for from
 * scrolling, which stops one page being requested twice. Sort and date-filter state goes to
 * VisitRequestFilterActivity as intent extras, returns the same way, and is rebuilt into
 * filtersValue. Every full reload goes through refreshListVisit with the "cleared" tag, which
 * resets paging. Reloads come from the tab first becoming visible, a swipe, the reset link, a
 * filter result or a FilterVisitEvent on RxBus.
 */
package com.solroren.lm.wmsmobile.ui.visit.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_event.FilterVisitEvent
import com.solroren.lm.wmsmobile.data.model_payload.FilterStartDate
import com.solroren.lm.wmsmobile.data.model_payload.FilterVisit
import com.solroren.lm.wmsmobile.data.model_payload.VisitPayload
import com.solroren.lm.wmsmobile.data.model_response.DataVisit
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.visit.VisitDetailActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitRequestListAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.wang.avi.AVLoadingIndicatorView

class VisitRequestCompletedFragment : BaseFragment(), VisitRequestContract.View {
    /**
     * Built on first use, in callApiList, so the fragment must be attached by then or activity!!
     * throws.
     */
    private val prefs: PrefsHelper by lazy {
        PrefsHelper(activity!!)
    }

    private lateinit var rootView: View
    private var mActivity: Activity? = null
    private var presenter: VisitRequestPresenter = VisitRequestPresenter(this)

    /**
     * Set to the list size after each fetchDataList and to 0 on refresh: two pages of ten leave it
     * at 20.
     */
    private var skip: Int? = null
    /**
     * Null means no scroll request is pending at the current offset.
     */
    private var requestedSkip: Int? = null

    private var visitListAdapter: VisitRequestListAdapter? = null
    private var listVisitRequest: ArrayList<DataVisit> = arrayListOf()

    /**
     * Makes the first visible-tab load happen only once per fragment instance.
     */
    private var hasLoadedOnce: Boolean = false
    private var sendOrderValue: String = "id"
    private var sortingStatus: String = "DESC"
    /**
     * A null date filter, restored by reset and by an unfiltered result.
     */
    private var filtersValue: FilterVisit = FilterVisit(null)

    /**
     * Together with isSorted, decides whether the reset link is shown.
     */
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    private var dateStart: String = ""
    private var dateEnd: String = ""

    companion object {
        /**
         * Matched in onActivityResult to pick out the filter screen's result.
         */
        const val VISIT_FILTER_CODE = 11
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Used as the Context for intents, the layout manager and toasts.
        mActivity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_visit_request, container, false)

        // Both use rootView, so they must run after the inflate above.
        initRecyclerView()
        initSwipeRefresh()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These steps look things up through view, which is only set after onCreateView returns,
        // so they run here.
        hideMessageEmpty()
        onScrolled()

        showResetFilter()
        sortFilterClickListener()
        resetFilterClickListener()
        listenTabChanged()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can arrive before the view exists, so loading waits until the fragment is
        // actually shown.
        if (isVisible) {
            if (isVisibleToUser) {
                if (!hasLoadedOnce) {
                    hasLoadedOnce = true
                    refreshListVisit("cleared")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        presenter.onDestroy()
    }

    override fun refreshListVisit(status: String) {
        skip = 0
        // Clearing this lets the next scroll request any offset again.
        requestedSkip = null
        callApiList(status)
    }

    private fun callApiList(status: String) {
        // Both values must already be stored, or !! throws.
        val token = prefs.token!!
        val cusId = prefs.cusId!!.toInt()
        val skipData = skip
        val sortField = sendOrderValue
        val sortOrder = sortingStatus

        // The page size 10 is the same number the scroll check in onScrolled compares the list
        // size against.
        val payload = VisitPayload(
                token,
                cusId,
                10,
                skipData,
                sortField,
                sortOrder,
                filtersValue,
                1,
                true
        )

        // The status tag comes back in fetchDataList and decides whether the list is replaced or
        // appended to.
        presenter.apiListing(payload, status)
    }

    private fun resetFilterClickListener() {
        val resetLayout = view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout
        resetLayout.setOnClickListener {
            isFiltered = false
            isSorted = false
            // Reset puts the sort order back to DESC and removes the date filter.
            sortingStatus = "DESC"
            dateStart = ""
            dateEnd = ""

            filtersValue = FilterVisit(null)

            refreshListVisit("cleared")
            showResetFilter()
        }
    }

    private fun showResetFilter() {
        // The link is shown when either sorting or filtering is active.
        when {
            (isSorted.or(isFiltered)) -> {
                val resetLayout = view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout
                resetLayout.visibility = View.VISIBLE
            }
            else -> {
                val resetLayout = view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout
                resetLayout.visibility = View.GONE
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        val filterLayout = view?.findViewById<View>(R.id.inSortFilter)
        filterLayout!!.setOnClickListener {
            val intent = Intent(mActivity, VisitRequestFilterActivity::class.java)
            // The current state is passed so the filter screen opens with it.
            intent.putExtra("arg_sorting_status", sortingStatus)
            intent.putExtra("arg_date_start", dateStart)
            intent.putExtra("arg_date_end", dateEnd)
            intent.putExtra("arg_is_sorting", isSorted)
            intent.putExtra("arg_is_filter", isFiltered)

            startActivityForResult(intent, VISIT_FILTER_CODE)
        }
    }

    @Suppress("CascadeIf")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VISIT_FILTER_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                isFiltered = data.getBooleanExtra("arg_is_filter", false)
                isSorted = data.getBooleanExtra("arg_is_sorting", false)
                // When filtered, the two dates become a "contains" filter on the start date as
                // [dateStart, dateEnd]; otherwise only the sort order is kept and the dates are
                // cleared.
                if (isFiltered) {
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    dateStart = data.getStringExtra("arg_date_start") ?: ""
                    dateEnd = data.getStringExtra("arg_date_end") ?: ""

                    filtersValue = FilterVisit(FilterStartDate("contains", listOf(dateStart, dateEnd)))
                } else {
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    dateStart = ""
                    dateEnd = ""
                    filtersValue = FilterVisit(null)
                }
            }

            // Any RESULT_OK reloads from offset 0, even when data is null.
            refreshListVisit("cleared")
            showResetFilter()
        }
    }

    private fun initRecyclerView() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        // The adapter gets this same list instance, so fetchDataList changes it in place and
        // notifyDataSetChanged is enough; reassigning the field would detach the adapter from it.
        visitListAdapter = VisitRequestListAdapter(listVisitRequest)

        visitListAdapter?.setOnItemClickListener(object : VisitRequestListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataVisit, position: Int) {
                // Opens the detail screen with the id as a string and the status "completed".
                goToVisitDetail(item.id.toString())
            }
        })

        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = visitListAdapter

        visitListAdapter?.notifyDataSetChanged()
    }

    private fun initSwipeRefresh() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            refreshListVisit("cleared")
        }
    }

    /**
     * A "cleared" tag replaces the list, any other tag appends to it; every item is tagged with
     * the "Completed" tab before it is added.
     */
    override fun fetchDataList(data: List<DataVisit>, status: String) {
        if (status == "cleared") {
            listVisitRequest.clear()
        }

        for (item in data) {
            item.tab_value = "Completed"
            listVisitRequest.add(item)
        }

        visitListAdapter?.notifyDataSetChanged()

        // The empty message is shown only when nothing has been loaded at all.
        if (listVisitRequest.isEmpty()) {
            showMesssageEmpty()
            listVisitRequest.clear()
            visitListAdapter?.notifyDataSetChanged()
        }

        // Stops the swipe spinner when this load came from a pull-to-refresh.
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }

        // For example, a first page of 10 gives 10, a scrolled page of 3 then gives 13.
        skip = listVisitRequest.size
    }

    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once the list can no longer scroll down
                if (recyclerView.canScrollVertically(1).not()) {
                    // Needs a full first page and an offset not yet requested. With skip 10 and
                    // requestedSkip null, one request goes out and requestedSkip becomes 10. Later
                    // scroll events do nothing until the reply moves skip to 20. An empty page
                    // leaves skip at 10, so paging stops.
                    if (listVisitRequest.size >= 10 && skip != requestedSkip) {
                        requestedSkip = skip
                        callApiList("scrolled")
                    }
                }
            }
        })
    }

    private fun listenTabChanged() {
        // Any earlier subscription held in disposable is disposed first, so a new view does not
        // add a second listener.
        disposable?.dispose()
        addDisposable(RxBus.listen(FilterVisitEvent::class.java).subscribe {
            // The event's contents are not read; any FilterVisitEvent reloads from offset 0.
            refreshListVisit("cleared")
        })
    }

    private fun goToVisitDetail(id: String) {
        val intent = Intent(mActivity, VisitDetailActivity::class.java)
        intent.putExtra("visit_id", id)
        intent.putExtra("visit_status", "completed")
        startActivity(intent)
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    /** The presenter's report of a failed list request: a failed next page is asked for again on the next scroll. */
    override fun showToast(message: String) {
        // Also fires for failed "cleared" loads; resetting requestedSkip there is harmless, since
        // refresh already cleared it.
        requestedSkip = null
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    /**
     * This screen has no button dialog, so nothing happens here.
     */
    override fun dismissButtonDialog() {}
}
