/*
 * Shows a paged list of visit requests for the expired tab. It loads them through
 * VisitRequestPresenter and displays them with VisitRequestListAdapter over listVisitRequest.
 * Every load goes through callApiList, which builds a VisitPayload from the stored token and
 * customer id plus the current sort, filter and skip offset. The presenter answers through the
 * View callbacks, mainly fetchDataList, which either replaces or extends the list. Fresh loads
 * with status "cleared" come from first visibility, swipe refresh, the reset link, a
 * FilterVisitEvent on RxBus or a filter result, while reaching the bottom asks for the next page
 * with "scrolled".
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

class VisitRequestExpiredFragment : BaseFragment(), VisitRequestContract.View{
    /**
     * Lazy because activity is null until the fragment is attached, so the first use must come
     * after onAttach.
     */
    private val prefs: PrefsHelper by lazy { PrefsHelper(activity as Context) }
    private lateinit var rootView: View
    private var mActivity: Activity? = null
    private var visitListAdapter: VisitRequestListAdapter? = null
    /**
     * Built with this fragment as its view at construction time and released in onDestroy.
     */
    private var presenter : VisitRequestPresenter = VisitRequestPresenter(this)
    /**
     * Handed to the adapter in initRecyclerView; fetchDataList edits this same list in place and
     * then calls notifyDataSetChanged.
     */
    private var listVisitRequest:ArrayList<DataVisit> = arrayListOf()
    private var sendOrderValue = "id"
    /**
     * Starts at "DESC" and is restored to it by the reset link; it is sent together with
     * sendOrderValue in every payload.
     */
    private var sortingStatus = "DESC"
    /**
     * Offset of the next page: 0 for a fresh load, the list size after a full page, and null while
     * a page request is pending or after a short page, which stops onScrolled from asking again.
     */
    private var skip: Int? = null
    private var isFiltered = false
    private var isSorted = false
    /**
     * FilterVisit(null) means no date filter; onActivityResult replaces it with a start and end
     * date filter.
     */
    private var filtersValue = FilterVisit(null)
    private var hasLoadedOnce: Boolean = false
    private var dateStart = ""
    private var dateEnd = ""

    private fun callApiList(status : String){
        // The 10 is the page size that onScrolled and fetchDataList compare against, and the !!
        // and toInt calls throw if the token or customer id is missing or the id is not numeric.
        val data = VisitPayload(prefs.token!!,
            prefs.cusId!!.toInt(), 10,
            skip,
            sendOrderValue, sortingStatus,
            filtersValue ,2 ,
            true
        )
        presenter.apiListing(data,status)
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener(){
        // Passes the current sort and filter state so the filter screen can start from it; its
        // answer arrives in onActivityResult under VISIT_FILTER_CODE.
        view!!.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val intent = Intent(mActivity,VisitRequestFilterActivity::class.java)
            intent.putExtra("arg_sorting_status",sortingStatus)
            intent.putExtra("arg_date_start",dateStart)
            intent.putExtra("arg_date_end",dateEnd)
            intent.putExtra("arg_is_sorting",isSorted)
            intent.putExtra("arg_is_filter",isFiltered)
            startActivityForResult(intent,VISIT_FILTER_CODE)
        }
    }

    private fun resetFilterClickListener(){
        view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            // Returns every sort and filter field to its starting value, reloads from the first
            // page and then hides the link, since both flags are now false.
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

    private fun showResetFilter(){
       // Either flag shows the link, so a sort-only result with isSorted true and isFiltered false
       // still offers a reset.
       if (isFiltered || isSorted){
           view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
       }else{
           view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
       }
    }

    private fun initSwipeRefresh() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            refreshListVisit("cleared")
        }
    }

    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Items are opened in VisitDetailActivity by their id.
        visitListAdapter = VisitRequestListAdapter(listVisitRequest)
        visitListAdapter?.setOnItemClickListener(object : VisitRequestListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataVisit, position: Int) {
                goToVisitDetail(item.id.toString())
            }
        })
        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter= visitListAdapter
        visitListAdapter?.notifyDataSetChanged()
    }


    private fun listenTabChanged() {
        // Disposes what the base class holds in disposable before subscribing, so any
        // FilterVisitEvent on RxBus reloads this tab from the first page.
        disposable?.dispose()
        addDisposable(RxBus.listen(FilterVisitEvent::class.java).subscribe {
            refreshListVisit("cleared")
        })
    }


    private fun goToVisitDetail(id : String){
        val intent = Intent(mActivity, VisitDetailActivity::class.java)
        intent.putExtra("visit_id", id)
        // Every item from this tab opens its detail with the fixed status "expired".
        intent.putExtra("visit_status", "expired")
        startActivity(intent)
    }

    private fun onScrolled(){
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With 20 items and skip 20, reaching the bottom sends a request at offset 20 and
                // then clears skip, so later scroll events send nothing until fetchDataList or
                // showToast sets it again. skip is cleared after the call because callApiList
                // reads it into the payload, and a list under 10 items never pages.
                if (!recyclerView.canScrollVertically(1) && listVisitRequest.size >= 10 && skip != null) {
                    callApiList("scrolled")
                    skip = null
                } } }) }

    override fun dismissButtonDialog() {
        //nth to do
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun fetchDataList(data: List<DataVisit>, status: String) {
        // clear list when loading from the start
        if (status == "cleared"){
            listVisitRequest.clear()
        }

        // tag each item with this tab and add it to the list
        for (visit in data){
            // Every incoming item is tagged "Expired" before it joins the list.
            visit.tab_value = "Expired"
            listVisitRequest.add(visit)
        }
        visitListAdapter?.notifyDataSetChanged()
        if (listVisitRequest.isEmpty()){
            showMesssageEmpty()
            listVisitRequest.clear()
            visitListAdapter?.notifyDataSetChanged()
        }

        // check for swipe refresh
        val swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // Stops the swipe spinner once data arrives, whichever action started the load.
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing){
            swipeRefreshLayout.isRefreshing = false
        }
        // The next page starts where the held list ends, so after two full pages of 10 the offset
        // is 20; a short page ends paging, and refreshListVisit sets it back to 0.
        skip = if (data.size < 10) null else listVisitRequest.size
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the filter screen counts; a cancelled one leaves the old
        // state and list untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == VISIT_FILTER_CODE) {
            if (data != null) {
                isFiltered = data.getBooleanExtra("arg_is_filter",false)
                isSorted = data.getBooleanExtra("arg_is_sorting",false)
                // When filtered, the two dates become listOf(start, end) inside a FilterStartDate
                // with "contains"; otherwise the dates are cleared. sortingStatus comes from the
                // result in both branches, falling back to empty text.
                filtersValue = if (isFiltered){
                    sortingStatus = data.getStringExtra("arg_sorting_status")?:""
                    dateStart = data.getStringExtra("arg_date_start")?:""
                    dateEnd = data.getStringExtra("arg_date_end")?:""
                    val arrDate = listOf(dateStart,dateEnd)
                    val getFilterOption = FilterStartDate("contains",arrDate)
                    FilterVisit(getFilterOption)
                }else{
                    sortingStatus = data.getStringExtra("arg_sorting_status")?:""
                    dateStart = ""
                    dateEnd = ""
                    FilterVisit(null)
                }
            }
            // Runs even when data is null, reloading with the state already held.
            refreshListVisit("cleared")
            showResetFilter()
        }
    }

    /** The presenter's report of a failed list request: a failed next page is asked for again on the next scroll. */
    override fun showToast(message: String) {
        if (skip == null) skip = listVisitRequest.size
        Toast.makeText(mActivity,message, Toast.LENGTH_SHORT).show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for the intents, the layout manager and the toasts.
        mActivity = activity
    }

    // reload the list from the first page
    override fun refreshListVisit(status: String) {
        // Resetting skip to 0 also reopens paging after a short page had set it to null.
        skip = 0
        callApiList(status)
    }

    // loads the list the first time the tab becomes visible to the user
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The list loads only when both the fragment is visible and the hint is true; after that
        // first load, reloads come from swipe, reset, filter results or RxBus events.
        if (isVisible && isVisibleToUser){
            if (!hasLoadedOnce){
                hasLoadedOnce = true
                refreshListVisit("cleared")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_list_visit_request, container, false)
        // Run here because they use rootView, while the listeners in onViewCreated look up their
        // views through view.
        initRecyclerView()
        initSwipeRefresh()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the RxBus subscription and the presenter's work along with the fragment.
        disposable?.dispose()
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

    companion object {
        /**
         * Request code that onActivityResult matches to accept the filter screen's answer.
         */
        const val VISIT_FILTER_CODE = 11
    }
}
