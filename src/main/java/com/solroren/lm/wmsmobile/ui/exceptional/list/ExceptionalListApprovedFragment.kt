/*
 * Shows a paged list of exceptional requests for the "approved" tab and loads it from one of two
 * presenter calls, chosen by the IS_APPROVAL argument. The first time the tab becomes visible,
 * setUserVisibleHint sets the order field and requests page one with status "cleared". callApiList
 * or callApiApproval then builds a Filters object and a payload from the fragment's sort and
 * filter fields. The presenter answers through onFetchListSuccess, which converts each
 * ExceptionalData into an Exceptional and appends it to the list the adapter displays. Reaching
 * the bottom requests the next page with "scrolled", while ExceptionalListFilterActivity (request
 * code 11) edits the sort and filter fields and triggers a fresh load.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalApprover
import com.solroren.lm.wmsmobile.data.model_event.FilterExceptionalEvent
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcTypeNameFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.Filters
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.gson.Gson
import kotlinx.android.synthetic.main.dialog_detail_exceptional.view.*
import kotlinx.android.synthetic.main.fragment_list_exceptional.*
import kotlinx.android.synthetic.main.fragment_list_exceptional.view.*

class ExceptionalListApprovedFragment : BaseFragment(), ExceptionalListContract.MyView {
    // Called once from onCreateView, so the add control stays hidden on this list.
    private fun hideAddButton() {
        rootView.tvAddExceptional.hide()
    }

    override fun showProgress() {
        rootView.progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        rootView.progressBar.visibility = View.GONE
    }

    // Builds a full-screen, light-themed dialog and passes its inflated view and the model to
    // presenter.apiShowExceptional; the back button is the only dismiss action wired here.
    override fun showDetailDialog(model: Exceptional) {
        val builder = AlertDialog.Builder(activity as Context, android.R.style.Theme_Light)

        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_detail_exceptional, null)

        builder.setView(view)
        val dialog = builder.create()

        // Must come before show(), because a window feature cannot be requested once the dialog's
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()

        // On API 19 and 20 the status bar is made translucent so the dialog can draw behind it.
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // Lets the layout extend under the status bar while keeping insets stable.
        if (Build.VERSION.SDK_INT >= 19) {
            dialog.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // From API 21 the translucent flag is replaced by a fully transparent status bar color,
        // which gives the same full-bleed look without the tinted overlay.
        if (Build.VERSION.SDK_INT >= 21) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }

        presenter.apiShowExceptional(view, model)

        view.detail_buttonBack.setOnClickListener {
            dialog.dismiss()
        }
    }

    // Assigned in onCreateView and read by every view helper, so none of them may run before the
    // view is created.
    private lateinit var rootView: View
    // The list handed to ExceptionalAdapter; this fragment mutates it in place and then calls
    // notifyDataSetChanged.
    private var exceptionals = ArrayList<Exceptional>()
    private var adapterExceptional: ExceptionalAdapter? = null

    // Created on first use, which is the first request or the first detail dialog.
    private val presenter by lazy {
        ExceptionalListPresenter(this)
    }

    // Offset of the next page. It is null until the first refresh sets it to 0, and after each
    // response it equals the number of loaded items.
    private var skip: Int? = null

    private lateinit var mActivity: Activity

    // Together with isFiltered, decides whether showResetFilter displays the reset link; both come
    // back from the filter screen.
    private var isSorted = false
    private var isFiltered = false

    // Sort direction sent with every request; resetFilter restores "DESC".
    private var sortingStatus = "DESC"

    private var isApproval: Boolean = false
    private var isChat: Boolean = false

    private var exceptionalTypeIds: ArrayList<Int> = arrayListOf()
    private var uNameFilter: String = ""
    // Approver names sent as an "in" filter; exceptionalApprIds only travels to and from the
    // filter screen and is not sent to the server.
    private var exceptionalApprName: ArrayList<String> = arrayListOf()
    private var exceptionalApprIds: ArrayList<String> = arrayListOf()
    // Approver names and ids taken from a response, kept in matching order and persisted as JSON.
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()

    // Empty until the first visible load or a reset sets it to "id" (approval mode) or
    // "created_at".
    private var sendOrderValue = ""

    // Rebuilt on every request. Items exist only after a request, so it is set whenever an item is
    // opened.
    private lateinit var filters: Filters

    // date start & date end
    private var dateStart: String? = null
    private var dateEnd: String? = null

    // Permits the next scroll-triggered page; it is true only when the last response held at least
    // 10 items.
    private var canScroll: Boolean = false
    // Makes sure setUserVisibleHint starts the initial load only once.
    private var hasLoadedOnce = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list_exceptional, container, false)
        // These flags choose the endpoint, the default order field and the click behaviour for the
        // fragment's lifetime.
        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }

        // mActivity is already set here, because onAttach runs before onCreateView.
        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        adapterExceptional = ExceptionalAdapter(exceptionals, mActivity)
        // Only onClickItem acts; every other adapter callback is left empty.
        adapterExceptional!!.setOnItemClickListener(object : ExceptionalAdapter.OnItemClickListener {
            override fun onClickRemove(view: View, item: Exceptional, position: Int) {
            }

            override fun onClickEdit(view: View, item: Exceptional, position: Int) {
            }

            override fun onClickApprove(view: View, item: Exceptional, position: Int) {
            }

            override fun onClickRevise(view: View, item: Exceptional, position: Int) {
            }

            override fun onClickReject(view: View, item: Exceptional, position: Int) {
            }

            override fun onClickMore(view: View, item: Exceptional, position: Int) {
            }

            override fun onClickItem(view: View, item: Exceptional, position: Int) {
                // In chat mode the tapped item goes back to ExceptionalActivity.backToRoom.
                // Otherwise the detail screen receives the position together with the order field,
                // sort direction and filters of the query that produced this list.
                if (isChat) {
                    (activity as ExceptionalActivity).backToRoom(item)
                } else {
                    val myIntent = Intent(activity, RequestDetailActivity::class.java)
                    myIntent.putExtra("type", "exceptional")
                    myIntent.putExtra("position", position)
                    myIntent.putExtra("tab", "approved")
                    myIntent.putExtra("sendOrderValue", sendOrderValue)
                    myIntent.putExtra("sortingStatus", sortingStatus)
                    myIntent.putExtra("filterSubmission", filters)
                    myIntent.putExtra("isApproval", isApproval)
                    startActivity(myIntent)
                }
            }
        })

        adapterExceptional!!.setOnLongClickListener(object : ExceptionalAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: Exceptional, position: Int) {
            }
        })

        rootView.recyclerView.adapter = adapterExceptional

        // Pull-to-refresh clears every sort and filter setting, reloads page one and hides the
        // reset link.
        rootView.swipeLayout.setOnRefreshListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            tvTextResetAll.visibility = View.GONE
        }

        hideAddButton()
        hideMessageEmpty()

        return rootView
    }

    // Setting skip to 0 makes the next request fetch the first page; "cleared" tells
    // onFetchListSuccess to replace the list rather than append to it.
    override fun refreshList(status: String) {
        skip = 0
        callApiList(status)
    }

    override fun refreshApproval(status: String) {
        skip = 0
        callApiApproval(status)
    }

    // Wiring happens here, after onCreateView; showResetFilter starts hidden because both flags
    // begin false.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onScrolled()
        showResetFilter()
        // filter or sort
        sortFilterClickListener()

        // reset filter
        resetFilterClickListener()
    }

    // Each sub-filter is null when its field is empty. For example, a dateStart set with no types,
    // no names and an empty uNameFilter gives Filters(dateFilter, null, null, null).
    private fun callApiList(status: String) {
        val listPosId: ArrayList<String> = ArrayList()
        listPosId.add("3")

        // for date
        val youStartDate = arrayListOf<String?>()
        // The date filter always carries two entries, start then end, and the end may be null.
        youStartDate.add(dateStart)
        youStartDate.add(dateEnd)

        val filterDate = ExcDateFilter("contains", youStartDate)
        val filterTypeExc = ExcTypeNameFilter("in", exceptionalTypeIds)
        val filterName = ExcDateFilter("in", exceptionalApprName)
        val filterUName = ExcUnameFilter("contains", uNameFilter)

        // Only dateStart decides whether the date filter is included; an end date on its own is
        // ignored.
        val startDate = if (dateStart.isNullOrEmpty()) null else filterDate

        // filter typeExc
        val typeExc = if (exceptionalTypeIds.isEmpty()) null else filterTypeExc

        // approverName
        val approverName = if (exceptionalApprName.isEmpty()) null else filterName

        // uName
        val uName = if (uNameFilter == "") null else filterUName
        filters = Filters(startDate, typeExc, approverName, uName)

        // The page size "10" is the same threshold onFetchListSuccess uses to decide whether
        // another page may exist.
        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            listPosId,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filters
        )

        // status is passed through the presenter and comes back in onFetchListSuccess to choose
        // between replacing and appending.
        presenter.apiListApproved(payload, status)
    }

    override fun onFetchListSuccess(
        datas: List<ExceptionalData>,
        approvers: List<Approvers>?,
        status: String
    ) {
        // "cleared" replaces the current rows, while "scrolled" keeps them and appends the new
        // page.
        if (status == "cleared") { // from refresh
            exceptionals.clear()
        }

        // A null approvers argument leaves the saved lists untouched. An empty one clears the
        // in-memory lists but does not overwrite the stored preferences.
        if (approvers != null) {
            saveTypeNames.clear()
            saveTypeIds.clear()

            if (approvers.isNotEmpty()) {
                for (approver in approvers) {
                    saveTypeNames.add(approver.u_name)
                    saveTypeIds.add(approver.account_id.toString())
                }
                // Ids and names are stored as parallel JSON arrays, so index i in one matches
                // index i in the other.
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }

        for (exceptional in datas) {
            val approvers = arrayListOf<ExceptionalApprover>().apply { clear() }
            // Copies each approver of the response item into an ExceptionalApprover for the UI
            // model.
            exceptional.approver.map {
                approvers.add(
                    ExceptionalApprover(
                        it.name,
                        it.accountId,
                        it.approvedDate,
                        it.approvedStatus,
                        it.approvedNote
                    )
                )
            }
            // excApprovalStatus is passed twice, once as a string and once as is, and every row is
            // tagged with this fragment's isApproval flag.
            exceptionals.add(
                Exceptional(
                    exceptional.excId.toString(),
                    exceptional.uName,
                    exceptional.excDescription,
                    approvers,
                    exceptional.excTypeName,
                    exceptional.excDate,
                    exceptional.excStart,
                    exceptional.excEnd,
                    exceptional.excApprovalStatus.toString(),
                    exceptional.excToken,
                    exceptional.excApprovalStatus,
                    exceptional.createdAt,
                    exceptional.approvedBy,
                    exceptional.approvedLevel,
                    isApproval,
                    false,
                    exceptional.excStartLocation,
                    exceptional.excEndLocation
                )
            )
            adapterExceptional?.notifyDataSetChanged()
        }

        // The empty message is shown only when nothing at all is loaded, after the list has been
        // cleared and the adapter notified.
        if (exceptionals.isEmpty()) {
            showMesssageEmpty()
            exceptionals.clear()
            adapterExceptional?.notifyDataSetChanged()
        }

        if (rootView.swipeLayout.isRefreshing)
            rootView.swipeLayout.isRefreshing = false

        // for unlimited scrolling
        canScroll = datas.size >= 10
        skip = exceptionals.size
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, or this cast throws.
        mActivity = (context as Activity)
    }

    override fun hideMessageEmpty() {
        rootView.tvNoData.visibility = View.GONE
    }

    override fun updateList() {
        super.updateList()
    }

    override fun clearList() {
        exceptionals.clear()
        adapterExceptional?.notifyDataSetChanged()
    }

    override fun showMesssageEmpty() {
        rootView.tvNoData.visibility = View.VISIBLE
    }

    private fun onItemClick() {
        rootView.recyclerView.addOnItemTouchListener(
            RecyclerItemClickListener(
                mActivity,
                rootView.recyclerView,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemLongClick(view: View?, position: Int) {

                    }

                    override fun onItemClick(view: View, position: Int) {
                        val item = exceptionals[position]
                    }
                }
            )
        )
    }

    private fun onScrolled() {
        // When canScrollVertically(1) is false the list is at its bottom. canScroll is cleared
        // before the call so repeated scroll events send only one request, and only
        // onFetchListSuccess sets it again.
        rootView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1)) {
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

    private fun resetFilterClickListener() {
        // Does the same as pull-to-refresh: clears the settings, reloads page one and hides the
        // link.
        tvTextResetAll.setOnClickListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }

            tvTextResetAll.visibility = View.GONE
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        inSortFilter.setOnClickListener {
            val moveIntent =
                Intent(mActivity, ExceptionalListFilterActivity::class.java)
            with(moveIntent)
            {
                putExtra("arg_is_sorting", isSorted)
                putExtra("arg_sorting_status", sortingStatus)
                putExtra("arg_date_start", dateStart)
                putExtra("arg_date_end", dateEnd)
                putExtra("arg_is_filter", isFiltered)
                putExtra("arg_type_ids", exceptionalTypeIds)
                putStringArrayListExtra("arg_type_cache_ids", exceptionalApprIds)
                putStringArrayListExtra("arg_type_cache_names", exceptionalApprName)
                putExtra("isApproval", isApproval)
                putExtra("arg_username", uNameFilter)
                startActivityForResult(moveIntent, 11)
            }
        }
    }

    private fun showResetFilter() {
        // The link is visible whenever a sort or a filter is active.
        if (!isFiltered && !isSorted) {
            rootView.tvTextResetAll.visibility = View.GONE
        } else {
            rootView.tvTextResetAll.visibility = View.VISIBLE
        }
    }

    private fun listenTabChanged() {
        // On each FilterExceptionalEvent, clears all settings, reloads page one and updates the
        // reset link.
        setCurrentDisposable(RxBus.listen(FilterExceptionalEvent::class.java).subscribe {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            showResetFilter()
        })
    }

    // Restores the defaults used by the first load: descending order, no filters, and "id" as the
    // order field in approval mode or "created_at" otherwise.
    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null

        // if value for isApproval, use id, if not use created_at
        sendOrderValue = if (isApproval) "id" else "created_at"
        isSorted = false
        isFiltered = false
        exceptionalTypeIds.clear()
        uNameFilter = ""
        exceptionalApprName.clear()
        exceptionalApprIds.clear()
    }

    // Builds the same filters and payload as callApiList but sends them through
    // presenter.apiApprovalApproved.
    private fun callApiApproval(status: String) {
        val listPosId: ArrayList<String> = ArrayList()
        listPosId.add("3")

        // for date
        val youStartDate = arrayListOf<String?>()
        youStartDate.add(dateStart)
        youStartDate.add(dateEnd)

        val filterDate = ExcDateFilter("contains", youStartDate)
        val filterTypeExc = ExcTypeNameFilter("in", exceptionalTypeIds)
        val filterName = ExcDateFilter("in", exceptionalApprName)
        val filterUName = ExcUnameFilter("contains", uNameFilter)

        val startDate = if (dateStart.isNullOrEmpty()) null else filterDate

        // filter typeExc
        val typeExc = if (exceptionalTypeIds.isEmpty()) null else filterTypeExc

        // approverName
        val approverName = if (exceptionalApprName.isEmpty()) null else filterName

        // uName
        val uName = if (uNameFilter == "") null else filterUName
        filters = Filters(startDate, typeExc, approverName, uName)

        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            listPosId,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filters
        )

        presenter.apiApprovalApproved(payload, status)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to request 11 is handled; a cancelled filter screen leaves every
        // setting unchanged.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            data?.let {
                // A missing extra becomes an empty string here, not "DESC".
                sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                isSorted = it.getBooleanExtra("arg_is_sorting", false)

                val isReset = it.getBooleanExtra("arg_is_reset", false)
                // A reset reply restores the default order field for the current mode; otherwise
                // the returned value is used, or an empty string if it is absent.
                sendOrderValue = if (isReset) {
                    // if value for isApproval, use id, if not use created_at
                    if (isApproval) "id" else "created_at"
                } else it.getStringExtra("arg_order_value") ?: ""

                isFiltered = it.getBooleanExtra("arg_is_filter", false)
                dateStart = it.getStringExtra("arg_date_start")
                dateEnd = it.getStringExtra("arg_date_end")

                // The lists are replaced with the returned instances, or with new empty lists when
                // an extra is absent.
                exceptionalTypeIds = it.getIntegerArrayListExtra("arg_type_ids") ?: arrayListOf()
                exceptionalApprName = it.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                exceptionalApprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: arrayListOf()
                uNameFilter = it.getStringExtra("arg_username") ?: ""
            }

            // Any change from the filter screen reloads from page one so that paging restarts
            // under the new settings.
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }

            showResetFilter()
        }
    }

    override fun fetchDetailResponse(response: ExceptionalDetailResponse) {
        super.fetchDetailResponse(response)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The fragment must already be visible for the load to start. If the hint arrives before
        // that, hasLoadedOnce stays false and a later hint can still start the first load.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval) {
                // if value for isApproval, use id, if not use created_at
                sendOrderValue = "id"
                refreshApproval("cleared")
            } else {
                sendOrderValue = "created_at"
                refreshList("cleared")
            }
        }
    }

    // No dialog, email or notification handling on this tab; these callbacks do nothing.
    override fun dismissButtonDialog() {
    }

    override fun sendEmail(payload: EmailPayload) {
    }

    override fun sendNotif(payload: NotifPayload) {
    }
}
