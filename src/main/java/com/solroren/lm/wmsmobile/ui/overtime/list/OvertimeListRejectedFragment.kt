/*
 * Shows a paged list of rejected overtime requests, either the user's own or those awaiting the
 * user's approval, chosen by the IS_APPROVAL argument. Filter and sort state kept in fields is
 * packed by callApiList or callApiApproval into an OvertimeListPayload and passed to the
 * presenter, and onFetchListSuccessOvt maps the returned rows into Overtime items and sets skip
 * and canScroll for the next page. A status of "cleared" replaces the list, while "scrolled"
 * appends to it. The filter screen, swipe refresh and reset link all reset skip to 0 through
 * refreshList or refreshApproval, and the first load waits until the tab becomes visible.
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
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.fragment_list_overtime.view.*

class OvertimeListRejectedFragment : BaseFragment(),
    OvertimeContract.View {
    // Backing list handed to the adapter as the same instance, so every change here must be
    // followed by a notify call on the adapter to show up.
    private val listOvertime = ArrayList<Overtime>()
    // Built at field initialisation with this fragment as its view, and released in onDestroy.
    private val presenter = OvertimePresenter(this)
    // This flag and isSorted only decide whether the reset link is shown, and they are passed to
    // the filter screen so it can restore its state.
    private var isFiltered = false
    private var isSorted = false
    // An empty string means no username filter; the API calls send the filter only when this
    // differs from "".
    private var uNameFilter = ""
    // Names go out as the "in" filter, while the matching ids are only carried to and from the
    // filter screen.
    private var overtimeApprName = arrayListOf<String>()
    private var overtimeApprIds = arrayListOf<String>()
    // Scratch lists rebuilt from each approvers response and saved to preferences as JSON arrays.
    private val saveTypeNames = arrayListOf<String>()
    private val saveTypeIds = arrayListOf<String>()
    // Order field and direction sent with every page; resetFilter puts back "id" and "DESC".
    private var sendOrderValue = "id"
    private var sortingStatus = "DESC"
    private var isApproval = false
    private var isChat = false
    private lateinit var rootView: View
    // Only dateStart decides whether the date filter is sent; dateEnd rides along in the same
    // array even when it is null.
    private var dateStart: String? = null
    private var dateEnd: String? = null

    private lateinit var mActivity: Activity
    // Null until the first refresh sets it to 0; after each page it equals the number of rows
    // held, for example 20 after two full pages.
    private var skip: Int? = null
    private var canScroll = false
    // Guards setUserVisibleHint so the tab fetches on its own only the first time it is shown.
    private var hasLoadedOnce: Boolean = false
    // Last filter object sent, kept so the detail screen can ask for the same list.
    private var filterSubmission : FilterOvertimes? = null

    private var myProgressBar: AVLoadingIndicatorView? = null


    private fun listenTabChanged() {
        addDisposable(RxBus.listen(FilterOvertimeEvent::class.java)
            .subscribe {
                resetFilter()
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
                showResetFilter()
            })
    }

    private var adapterOvertime: OvertimeAdapter? = null

    // Registered once from onViewCreated; each bottom hit asks for the next page in whichever mode
    // the fragment is in.
    private fun onScrolled() {
        rootView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // This runs each time a scroll ends at the bottom edge. Paging goes on only while
                // the last page came full (10 rows), and only once until that page arrives, so a
                // short result never triggers a further request.
                if (!recyclerView.canScrollVertically(1)) {
                    // canScroll is cleared before the call so further scroll events during the
                    // request do not send the same page again.
                    if (isApproval) {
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

    // Only clears filter and sort state; skip and the list are left as they are, so each caller
    // follows it with a refresh.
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

    // The reset link is visible while any filter or sort is in force.
    private fun showResetFilter() {
        if (isFiltered || isSorted) {
            rootView.tvTextResetAll.visibility = View.VISIBLE
        } else {
            rootView.tvTextResetAll.visibility = View.GONE
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        // The non-null assertion needs the fragment's view to exist, which is why this runs from
        // onViewCreated.
        val inSortFilter: View = view?.findViewById<View>(R.id.inSortFilter)!!
        inSortFilter.setOnClickListener {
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
            // Request code 12 is the one onActivityResult checks before reading the returned
            // filter.
            startActivityForResult(intent, 12)
        }
        // Clearing here mirrors the swipe refresh: defaults, a fresh first page, and the reset
        // link hidden directly.
        view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.setOnClickListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility = View.GONE
        }
    }

    // Builds the approval-side request. Each filter is included only when its input is set, so
    // with no dates, no names and an empty username the payload carries FilterOvertimes(null,
    // null, null).
    override fun callApiApproval(status: String) {
        val excStatus = listOf("0")
        val dateArray = listOf<String?>(dateStart, dateEnd)

        val dateFilter =
            OvertimeDateFilter("contains", dateArray)
        val typeFilter = ExcDateFilter("in", overtimeApprName)
        val usernameFilter =
            ExcUnameFilter("contains", uNameFilter)

        // takeIf yields null when its condition fails, which leaves that filter out of the
        // payload.
        val filterDateDataSub = dateFilter.takeIf { !dateStart.isNullOrEmpty() }
        val filterTypeDataSub = typeFilter.takeIf { overtimeApprName.isNotEmpty() }
        val filterUsernameDataSub = usernameFilter.takeIf { uNameFilter != "" }

        filterSubmission = FilterOvertimes(filterDateDataSub, filterTypeDataSub, filterUsernameDataSub)

        // The page size of 10 here is the same number onFetchListSuccessOvt compares against to
        // decide whether more pages may exist.
        val payload = OvertimeListPayload(
            PrefsHelperB.getToken(), PrefsHelperB.getCusId(), excStatus, 10, skip, sendOrderValue, sortingStatus, filterSubmission
        )
        presenter.apiApprovalRejected(payload, status)
    }

    // Empties the shared list and redraws the adapter so no stale rows remain.
    override fun clearList() {
        listOvertime.clear()
        adapterOvertime?.notifyDataSetChanged()

    }

    override fun hideMessageEmpty() {
        rootView.tvNoData.visibility = View.GONE

    }
    override fun hideProgress() {
        // Runs before a page's rows are shown, which then set canScroll from the page's size;
        // after a failed page it stays on, so the next scroll to the bottom asks again.
        canScroll = true
        rootView.progressBar.visibility = View.GONE
    }

    // Only a confirmed result from the filter screen changes state; a cancelled screen leaves the
    // current filter and list as they are.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A missing extra gives an empty string here rather than the defaults resetFilter
                // sets, while missing dates stay null.
                sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                isSorted = data.getBooleanExtra("arg_is_sorting", false)
                sendOrderValue = data.getStringExtra("arg_order_value") ?: ""
                isFiltered = data.getBooleanExtra("arg_is_filter", false)
                dateStart = data.getStringExtra("arg_date_start")
                dateEnd = data.getStringExtra("arg_date_end")
                overtimeApprName = data?.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                overtimeApprIds = data?.getStringArrayListExtra("arg_type_cache_ids") ?: arrayListOf()
                uNameFilter = data?.getStringExtra("arg_username") ?: ""
            }

            // Always reloads from the first page, even when no data came back, so the list matches
            // the current state.
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            showResetFilter()

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored for building intents and toasts; the cast requires the host context to be an
        // Activity.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list_overtime, container, false)
        val args = arguments
        if (args != null) {
            // Both flags stay false when the fragment has no arguments.
            isApproval = args.getBoolean("IS_APPROVAL")
            isChat = args.getBoolean("IS_CHAT")
        }
        myProgressBar = rootView.findViewById(R.id.progressBar)
        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        adapterOvertime = OvertimeAdapter(listOvertime)
        // In chat mode the tapped row is handed back to the host, which then must be an
        // OvertimeActivity; otherwise the detail screen gets the position plus the current order,
        // direction and filter so it can rebuild the same list.
        adapterOvertime!!.setOnItemClickListener(object : OvertimeAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Overtime, position: Int) {
                if (isChat) {
                    (activity as OvertimeActivity).backToRoom(item)
                } else {
                    val intent = Intent(activity, RequestDetailActivity::class.java)
                    intent.putExtra("type", "overtime")
                    intent.putExtra("position", position)
                    intent.putExtra("tab", "rejected")
                    intent.putExtra("sendOrderValue", sendOrderValue)
                    intent.putExtra("sortingStatus", sortingStatus)
                    intent.putExtra("filterSubmission", filterSubmission)
                    intent.putExtra("isApproval", isApproval)
                    startActivity(intent)
                }
            }

            override fun onClickApprove(view: View, item: Overtime, position: Int) {
            }

            override fun onClickReject(view: View, item: Overtime, position: Int) {
            }

            override fun onClickRevise(view: View, item: Overtime, position: Int) {
            }


            override fun onClickRemove(view: View, item: Overtime, position: Int) {
            }


            override fun onClickEdit(view: View, item: Overtime, position: Int) {
            }

            override fun onClickMore(view: View, item: Overtime, position: Int) {
            }
        })

        adapterOvertime!!.setOnLongClickListener(object : OvertimeAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: Overtime, position: Int) {}
        })

        rootView.recyclerView.adapter = adapterOvertime


        // Pull to refresh drops every filter and sort before reloading the first page.
        rootView.swipeLayout.setOnRefreshListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility = View.GONE
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    // Receives one page of rows. A "cleared" status empties the list first, so a refresh replaces
    // rows while "scrolled" appends them.
    override fun onFetchListSuccessOvt(
        data: List<OvertimeData>,
        approvers: List<Approvers>?,
        status: String
    ) {
        if (status == "cleared") this.listOvertime.clear()
        // A non-null approvers list always empties the saved scratch lists, but preferences are
        // written only when it has entries, so an empty list leaves the stored JSON unchanged.
        if(approvers != null) {
            saveTypeNames.clear()
            saveTypeIds.clear()
            if(!approvers.isNullOrEmpty()) {
                approvers.forEach { item ->
                    saveTypeNames.add(item.u_name)
                    saveTypeIds.add(item.account_id.toString())
                }
                PrefsHelperB.setApproverIds(Gson().toJson(saveTypeIds))
                PrefsHelperB.setApproverNames(Gson().toJson(saveTypeNames))
            }

        }
        // Each row gets its own approver list copied from the response, and the fragment's
        // approval mode is stamped on every item.
        for (item in data) {
            val approvers = arrayListOf<OvertimeApprover>()
            approvers.clear()
            val approverList = item.approver
            if(approverList.isNotEmpty()) {
                approverList.forEach { itemOtApprover ->
                    approvers.add(OvertimeApprover(itemOtApprover.name, itemOtApprover.accountId, itemOtApprover.approvedDate, itemOtApprover.approvedStatus, itemOtApprover.approvedNote))
                }
            }
            val note = item.otReason?:""
            val model = Overtime(
                item.otId.toString(),
                item.otToken,
                item.uName,
                note,
                approvers,
                "Overtime",
                item.otDate,
                item.otStartTime,
                item.otEndTime,
                item.otStatus.toString(),
                item.duration,
                item.createdAt,
                item.approvedBy,
                item.approvedLevel,
                this.isApproval,
                false
            )
            this.listOvertime.add(model)
            adapterOvertime?.notifyDataSetChanged()
        }

        // The empty message is shown only when no rows are held in total, not when a later page
        // simply comes back empty.
        if (this.listOvertime.isEmpty()) {
            showMesssageEmpty()
            this.listOvertime.clear()
            adapterOvertime?.notifyDataSetChanged()

        }

        if (rootView.swipeLayout.isRefreshing) rootView.swipeLayout.isRefreshing = false

        // A full page of 10 allows one more page request. For example, after a first page of 10
        // the next request uses skip 10; if that page returns 4 rows, skip becomes 14 and paging
        // stops.
        canScroll = data.size >= 10
        skip = this.listOvertime.size

    }

    // Listeners that look up views through the fragment's view are wired here, after onCreateView
    // has returned the layout.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()
        rootView.rl_add_overtime.hide()
        showResetFilter()
        sortFilterClickListener()
        onScrolled()

    }

    // Restarts paging at offset 0 before asking for approval-side rows.
    override fun refreshApproval(status: String) {
        skip = 0
        callApiApproval(status)
    }

    // isVisible is false until the view is attached, so an early hint does not load and does not
    // set hasLoadedOnce; a later visible hint then triggers the first fetch.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (this.isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true //set variable to true so that it can't load again
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
        }
    }

    override fun showMesssageEmpty() {
        rootView.tvNoData.visibility = View.VISIBLE

    }

    override fun showProgress() {
        rootView.progressBar.visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    // Same filter building as callApiApproval; only the presenter call differs, fetching the
    // user's own rejected requests.
    override fun callApiList(status: String) {
        val excStatus = listOf("0")
        val dateArray = listOf<String?>(dateStart, dateEnd)

        val dateFilter =
            OvertimeDateFilter("contains", dateArray)
        val typeFilter = ExcDateFilter("in", overtimeApprName)
        val usernameFilter =
            ExcUnameFilter("contains", uNameFilter)

        val filterDateDataSub = dateFilter.takeIf { !dateStart.isNullOrEmpty() }
        val filterTypeDataSub = typeFilter.takeIf { overtimeApprName.isNotEmpty() }
        val filterUsernameDataSub =  usernameFilter.takeIf { uNameFilter != "" }

        filterSubmission = FilterOvertimes(filterDateDataSub, filterTypeDataSub, filterUsernameDataSub)

        val payload = OvertimeListPayload(
            PrefsHelperB.getToken(), PrefsHelperB.getCusId(), excStatus, 10, skip, sendOrderValue, sortingStatus, filterSubmission
        )
        presenter.apiListRejected(payload, status)
    }

    // Restarts paging at offset 0 before asking for the user's own rows.
    override fun refreshList(status: String) {
        skip = 0
        callApiList(status)
    }

    override fun dismissBottom() {

    }

    override fun dismissButtonDialog() {

    }

    override fun sendNotif(payload: NotifPayload) {

    }

    override fun sendEmail(payload: EmailPayload) {
    }
}
