/*
 * Shows the user's pending visit requests as a list loaded ten at a time, and opens a visit's
 * detail screen when a row is tapped. Every load goes through callApiList, reached from
 * refreshListVisit or the scroll listener. callApiList builds a VisitPayload from the shared
 * paging, sort and filter fields and hands it to the presenter. The presenter calls back
 * fetchDataList, where a status of "cleared" replaces the list and "scrolled" appends to it. skip
 * is reset to 0 on refresh and set to the list size after each page, and requestedSkip keeps one
 * request per offset. Sort and filter come back from VisitRequestFilterActivity, and a
 * FilterVisitEvent on RxBus also forces a refresh.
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
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import kotlinx.android.synthetic.main.fragment_list_visit_request.*
import kotlinx.android.synthetic.main.fragment_list_visit_request.view.*

class VisitRequestPendingFragment : BaseFragment(), VisitRequestContract.View {


    private lateinit var rootView: View
    // Whether a date filter or a sort is active; showResetFilter shows the reset-all control when
    // either is true.
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    private var mActivity: Activity? = null
    private var visitListAdapter: VisitRequestListAdapter? = null
    private var listVisitRequest: ArrayList<DataVisit> = arrayListOf()
    private var hasLoadedOnce = true
    // Sort field and direction sent in every payload; only sortingStatus is changed here, by the
    // filter screen result and by the reset control.
    private var sendOrderValue: String = "id"
    private var sortingStatus: String = "DESC"
    // Offset of the next page to request: 0 after a refresh, then the list size after each fetched
    // page, so with pages of 10 it goes 0, 10, 20.
    private var skip: Int? = null
    // Offset of the last next-page request, so the same page is asked for only once.
    private var requestedSkip: Int? = null
    // Built on first use because it needs the attached activity as its Context.
    private val prefs: PrefsHelper by lazy { PrefsHelper(activity as Context) }
    // A FilterVisit with a null start date means no date filter is sent.
    private var filtersValue: FilterVisit = FilterVisit(null)
    private var presenter: VisitRequestPresenter = VisitRequestPresenter(this)
    private var dateStart: String = ""
    private var dateEnd: String = ""

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the filter screen's result.
         */
        const val VISIT_FILTER_CODE: Int = 11
    }

    // Reads skip, sort and filter at call time, so callers set skip first. The token and cus_id
    // must be stored, or the !! throws, and cus_id must parse as an Int. The limit of 10 is the
    // same page size the scroll listener checks.
    private fun callApiList(status: String) {
        val payload = VisitPayload(
            token = prefs.token!!,
            cus_id = prefs.cusId!!.toInt(),
            limit = 10,
            skip = skip,
            order = sendOrderValue,
            sortOrder = sortingStatus,
            filters = filtersValue,
            tab_value = 0,
            my_visit = true
        )
        presenter.apiListing(payload, status)
    }

    // The detail screen receives the id as a string and is told the visit is pending.
    private fun goToVisitDetail(id: String) {
        val intent = Intent(mActivity, VisitDetailActivity::class.java).apply {
            putExtra("visit_id", id)
            putExtra("visit_status", "pending")
        }
        startActivity(intent)
    }

    // The adapter gets the fragment's own list instance, so fetchDataList only has to change
    // listVisitRequest and notify.
    private fun initRecyclerView() {
        rootView.recyclerView.layoutManager =
            LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        visitListAdapter = VisitRequestListAdapter(listVisitRequest)
        visitListAdapter?.setOnItemClickListener(object : VisitRequestListAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: DataVisit, pos: Int) {
                goToVisitDetail(obj.id.toString())
            }
        })
        rootView.recyclerView.adapter = visitListAdapter
        visitListAdapter?.notifyDataSetChanged()
    }

    private fun initSwipeRefresh() {
        // Pull to refresh restarts from offset 0; fetchDataList stops the refresh spinner when
        // data arrives.
        rootView.swipeLayout.setOnRefreshListener {
            refreshListVisit("cleared")
        }
    }

    private fun listenTabChanged() {
        // Disposes the inherited subscription first, so calling this again replaces the listener
        // instead of adding a second one.
        disposeOnStop?.dispose()
        disposeOnStop = RxBus.listen(FilterVisitEvent::class.java).subscribe {
            refreshListVisit("cleared")
        }
    }

    private fun onScrolled() {
        rootView.recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Asks for the next page only at the bottom of the list, once at least one full
                // page of 10 is loaded and no request for this offset has been made. For example,
                // after the first page skip is 10 and requestedSkip is null, so one call goes out
                // and requestedSkip becomes 10. Later bottom events are ignored until
                // fetchDataList moves skip to 20. An empty page leaves skip at 10, so the end of
                // the data stops further requests.
                if (!recyclerView.canScrollVertically(1) && listVisitRequest.size >= 10 && skip != requestedSkip) {
                    requestedSkip = skip
                    callApiList("scrolled")
                }
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser) {
            if (!hasLoadedOnce) {
                hasLoadedOnce = true
            }
        }
    }

    private fun resetFilterClickListener() {
        // Resets filter and sort direction, reloads from offset 0, then hides the control again.
        tvTextResetAll.setOnClickListener {
            isFiltered = false
            isSorted = false
            sortingStatus = "DESC"
            dateStart = ""
            dateEnd = ""
            filtersValue = FilterVisit(null)
            refreshListVisit("cleared")
            showResetFilter()
        }
    }

    private fun showResetFilter() {
        if (!isFiltered && !isSorted) {
            tvTextResetAll.visibility = View.GONE
        } else {
            tvTextResetAll.visibility = View.VISIBLE
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        // Passes the current state to the filter screen so it opens with it; the choice comes back
        // through onActivityResult.
        inSortFilter.setOnClickListener {
            val i = Intent(mActivity, VisitRequestFilterActivity::class.java)
            i.putExtra("arg_sorting_status", sortingStatus)
            i.putExtra("arg_date_start", dateStart)
            i.putExtra("arg_date_end", dateEnd)
            i.putExtra("arg_is_sorting", isSorted)
            i.putExtra("arg_is_filter", isFiltered)
            startActivityForResult(i, VISIT_FILTER_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or unrelated result leaves the sort and filter state unchanged.
        if (requestCode == VISIT_FILTER_CODE && resultCode == Activity.RESULT_OK) {
            data?.let {
                isFiltered = it.getBooleanExtra("arg_is_filter", false)
                isSorted = it.getBooleanExtra("arg_is_sorting", false)
                // With filtering on, the date filter is rebuilt as FilterStartDate("contains",
                // [start, end]) from the returned dates. With it off, the dates are cleared and
                // start_date is null. In both branches a missing sort extra becomes an empty
                // string.
                if (isFiltered) {
                    sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                    dateStart = it.getStringExtra("arg_date_start") ?: ""
                    dateEnd = it.getStringExtra("arg_date_end") ?: ""
                    filtersValue = FilterVisit(start_date = FilterStartDate("contains", listOf(dateStart, dateEnd)))
                } else {
                    sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                    dateStart = ""
                    dateEnd = ""
                    filtersValue = FilterVisit(start_date = null)
                }

            }
            // The new state applies from offset 0 and replaces the current list.
            refreshListVisit("cleared")
            showResetFilter()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_list_visit_request, container, false)
        initRecyclerView()
        initSwipeRefresh()
        // The first load starts here, before onViewCreated attaches the scroll listener and the
        // filter controls.
        refreshListVisit("cleared")
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeOnStop?.dispose()
        presenter.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()
        onScrolled()
        showResetFilter()
        sortFilterClickListener()
        resetFilterClickListener()
        listenTabChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun fetchDataList(data: List<DataVisit>, status: String) {
        // "cleared" replaces the list and any other status appends; every item is marked with
        // tab_value "Pending".
        if (status == "cleared") {
            listVisitRequest.clear()
        }
        data.forEach {
            it.tab_value = "Pending"
            listVisitRequest.add(it)
        }
        visitListAdapter?.notifyDataSetChanged()


        // The presenter hides the empty message before each successful delivery, so it shows only
        // when the list is still empty after this page.
        if (listVisitRequest.isEmpty()) {
            showMesssageEmpty()
            listVisitRequest.clear()
            visitListAdapter?.notifyDataSetChanged()
        }

        if (rootView.swipeLayout.isRefreshing)
            rootView.swipeLayout.isRefreshing = false
        // The next page starts after everything now loaded, for example 10 after one full page.
        skip = listVisitRequest.size
    }

    override fun hideMessageEmpty() {
        rootView.tvNoData.visibility = View.GONE
    }

    override fun hideProgress() {
        rootView.progressBar.visibility = View.GONE
    }

    override fun refreshListVisit(status: String) {
        // Clearing requestedSkip along with skip lets the scroll listener request page two again
        // after a refresh.
        skip = 0
        requestedSkip = null
        callApiList(status)
    }

    override fun dismissButtonDialog() {

    }

    override fun showMesssageEmpty() {
        rootView.tvNoData.visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.progressBar.visibility = View.VISIBLE
    }

    /** The presenter's report of a failed list request: a failed next page is asked for again on the next scroll. */
    override fun showToast(message: String) {
        requestedSkip = null
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

}
