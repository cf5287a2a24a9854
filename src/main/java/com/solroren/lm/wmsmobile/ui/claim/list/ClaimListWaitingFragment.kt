/*
 * Shows one page-by-page list of claims that still wait for a decision: in one mode the signed-in
 * user's own claims, in the other the claims waiting for this user's approval. ClaimPresenter does
 * the network work and calls back through the ClaimContract.View methods here. The path runs from
 * the filter screen's result, through the filter fields and buildFilter, into a payload for the
 * presenter, and back to fetchDataList, which appends rows and advances skip and isLastPage.
 * listClaim is the adapter's own backing list, and multiListClaim holds the selected rows.
 * onAttach must run before anything touches mActivity, and onCreateView must run before any
 * callback touches rootView.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model.ClaimApprover
import com.solroren.lm.wmsmobile.data.model_payload.ClaimApprovalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FilterClaims
import com.solroren.lm.wmsmobile.data.model_response.GeneratePdfResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import java.io.File

/**
 * Pending tab of the claim screen. Own mode lists the user's claims that still wait for a decision
 * (pending, partly approved, sent back for revision, drafts) with add, edit and delete; approval
 * mode lists the claims waiting for this user's approval, approved, rejected or sent back one by
 * one or, after a long press, several at once. Pages are fetched 10 at a time.
 */
@Suppress("DEPRECATION")
class ClaimListWaitingFragment : BaseFragment(), ClaimContract.View {

    /**
     * Read from the "IS_CHAT" argument. When true, a tap hands the claim back to
     * ClaimActivity.backToRoom and the add button is hidden.
     */
    private var isChat = false
    /**
     * Built with this fragment as its view and released in onDestroy.
     */
    private var presenter: ClaimPresenter = ClaimPresenter(this)
    /**
     * Lets only one of onViewCreated and setUserVisibleHint start the first load.
     */
    private var hasLoadedOnce = false
    /**
     * Column sent as the payload's order, "id" by default and after a reset.
     */
    private var sendOrderValue = "id"
    /**
     * Direction sent as sortOrder, "DESC" by default and after a reset.
     */
    private var sortingStatus = "DESC"
    /**
     * Set in onAttach. Every dialog, toast, intent and notification here uses it.
     */
    private lateinit var mActivity: Activity
    /**
     * Read from the "IS_APPROVAL" argument. It picks the approval endpoint over the own-claims
     * endpoint at every load, refresh and reset.
     */
    private var isApproval = false

    /**
     * An empty string in any of these three means "not set", and buildFilter then sends null for
     * that criterion.
     */
    private var uNameFilter = ""
    private var verifiedFilter = ""
    private var receiptFilter = ""

    /**
     * Wraps listClaim itself, so each change to that list is followed by notifyDataSetChanged.
     */
    private var adapter: ClaimAdapter? = null
    /**
     * All pages loaded so far. It is emptied only when a response tagged "cleared" arrives.
     */
    private var listClaim = ArrayList<Claim>()
    /**
     * Rows picked for batch approval. While it is non-empty, taps toggle rows, and the single
     * approve, reject and revise actions are ignored.
     */
    private var multiListClaim = ArrayList<Claim>()
    /**
     * Replaced by a new dialog on each showLoadingDialog call.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Either of these two flags makes the reset link visible.
     */
    private var isSorted = false
    private var isFiltered = false
    /**
     * An empty or null start date drops the date criterion. The end date is sent only together
     * with a start date.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * The names are sent as an "in" filter. The ids only go to and from the filter screen so its
     * checklist opens pre-ticked.
     */
    private var claimApprName = ArrayList<String>()
    private var claimApprIds = ArrayList<String>()
    /**
     * The last filter sent, also handed to RequestDetailActivity so the detail screen knows the
     * list's criteria.
     */
    private var filterSubmission: FilterClaims? = null
    /**
     * Null until the first refresh sets it to 0. After each response it equals the number of rows
     * held.
     */
    private var skip: Int? = null
    /**
     * Set when a scroll asks for a page, and cleared by hideProgress, fetchDataList and the
     * refreshes, so a single page is never requested twice at once.
     */
    private var isLoadingMore = false
    /**
     * True once a response brought fewer than 10 rows, which stops scroll loading.
     */
    private var isLastPage = false
    /**
     * The row whose download button was pressed. A second press before the PDF response replaces
     * it, so the spinner ends on the newer row.
     */
    private var currView: View? = null

    /**
     * Inflated in onCreateView. The presenter callbacks look views up through it.
     */
    private lateinit var rootView: View

    /**
     * Approver names and ids filled from the own-list response, kept index-aligned.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()

    companion object {
        // Request code for the sort and filter screen, checked in onActivityResult.
        const val REQ_CLAIM_CODE = 12
    }

    /**
     * Dismisses only a dialog that is showing, so calling it twice or before any show does
     * nothing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing)
            dialogAvi?.dismiss()
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    /**
     * Also ends the load-more state, so after a finished or failed page request, scrolling can ask
     * again.
     */
    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
        isLoadingMore = false
    }

    /**
     * Builds a non-cancelable dialog with a transparent window, so only the indicator shows. The
     * dialog is not shown while the activity is finishing.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val loadingView = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!mActivity.isFinishing) {
            dialogAvi?.show()
        }
        loadingView.show()
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Because the adapter holds this same list, clearing it empties the screen at once.
     */
    override fun clearList() {
        listClaim.clear()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Builds the criteria from the current filter fields. For example, with only uNameFilter set
     * to a name, the result holds uName as ExcUnameFilter("contains", name) and the other four are
     * null. The date list always has two entries, and the end entry may be null.
     */
    private fun buildFilter(): FilterClaims {
        val dateFilter: List<String?> = listOf(dateStart, dateEnd)
        // Each criterion is sent only when set; claim_date only with a start date.
        return FilterClaims(
            claimDate = if (dateStart.isNullOrEmpty()) null else ClaimDateFilter("contains", dateFilter),
            approverName = if (claimApprName.isEmpty()) null else ExcDateFilter("in", claimApprName),
            uName = if (uNameFilter == "") null else ExcUnameFilter("contains", uNameFilter),
            claimVerified = if (verifiedFilter == "") null else ExcDateFilter("in", listOf(verifiedFilter)),
            transferReceipt = if (receiptFilter == "") null else ExcDateFilter("in", listOf(receiptFilter))
        )
    }

    /**
     * The status string goes to the presenter. fetchDataList treats "cleared" as replacing the
     * list and any other value, such as "scrolled", as appending to it.
     */
    private fun callApiList(status: String) {
        filterSubmission = buildFilter()
        // Pending (1), partly approved (2), sent back for revision (4) and drafts (5) all still
        // wait on the requester or an approver.
        val payload = ClaimListPayload(
            cus_id = PrefsHelperB.cusId,
            filters = filterSubmission,
            index_status = listOf("1", "2", "4", "5"),
            limit = 10,
            order = sendOrderValue,
            skip = skip,
            sortOrder = sortingStatus,
            token = PrefsHelperB.token,
            is_waiting_verification = false
        )
        presenter.apiListWaiting(payload, status)
    }

    /**
     * Takes the same limit, offset and sort as the own list, but has no is_waiting_verification
     * field.
     */
    private fun callApprovalList(status: String) {
        filterSubmission = buildFilter()
        // Status 2 is the step waiting for an approver.
        val payload = ClaimApprovalPayload(
            cus_id = PrefsHelperB.cusId,
            filters = filterSubmission,
            index_status = listOf("2"),
            limit = 10,
            order = sendOrderValue,
            skip = skip,
            sortOrder = sortingStatus,
            token = PrefsHelperB.token
        )
        presenter.apiApprovalWaiting(payload, status)
    }

    /**
     * Registers the page-loading listener once, from onViewCreated. With 10 rows loaded and the
     * bottom reached, skip is 10, so the next request asks for rows 10 to 19.
     */
    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // load the next page once the list hits the bottom and holds at least one full page
                    if (!recyclerView.canScrollVertically(1) && listClaim.size >= 10 && !isLoadingMore && !isLastPage) {
                        // Set before the request so that further scroll events during it do not
                        // start another.
                        isLoadingMore = true
                        if (isApproval) callApprovalList("scrolled") else callApiList("scrolled")
                    }
                }
            })
    }

    /**
     * Turns each ClaimData into a Claim, copying its approvers into ClaimApprover objects and
     * stamping the current mode in each row. It then updates the empty message, the swipe spinner
     * and the paging state.
     */
    override fun fetchDataList(data: List<ClaimData>, approvers: List<Approvers>?, status: String) {
        // The old rows are dropped only now, so they stay on screen until the new first page
        // arrives.
        if (status == "cleared") {
            listClaim.clear()
        }

        // The own list is the one response that carries the user's approvers; they feed the
        // approver checklist of the filter screen.
        if (approvers != null) {
            // The saved lists are cleared whenever approvers is non-null, but prefs are rewritten
            // only when at least one approver came back.
            saveTypeNames.clear()
            saveTypeIds.clear()
            if (approvers.isNotEmpty()) {
                approvers.map {
                    saveTypeNames.add(it.u_name)
                    saveTypeIds.add(it.account_id.toString())
                }
                // Stored as JSON arrays in the same order, so index n of the names matches index n
                // of the ids.
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }

        // Rows are appended in response order after any existing ones.
        data.map { claim ->
            val listClaimAppr = ArrayList<ClaimApprover>()
            claim.approvers.map {
                listClaimAppr.add(ClaimApprover(it.name, it.accountId, it.approvedDate, it.approvedStatus, it.approvedNote))
            }
            listClaim.add(Claim(
                claim.id.toString(),
                claim.claimToken ?: "",
                claim.uName,
                listClaimAppr,
                claim.verifyData,
                claim.claimDetail,
                claim.claimCode,
                claim.claimDate,
                claim.approvalStatus,
                claim.currency,
                claim.totalAmountIDR,
                claim.totalAmountUSD,
                claim.approvedBy,
                claim.approvedLevel,
                claim.claimVerified,
                isApproval,
                isSelected = false,
                isVerification = false
            ))
        }
        adapter?.notifyDataSetChanged()

        if (listClaim.isEmpty()) {
            showMesssageEmpty()
        }

        // Stops the spinner left running by a pull-to-refresh.
        val swipeLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        if (swipeLayout.isRefreshing) {
            swipeLayout.isRefreshing = false
        }

        // The next request's offset is the number of claims now held.
        skip = listClaim.size
        isLoadingMore = false
        // For 25 claims, pages of 10, 10 and 5 give skip 25 and isLastPage true. For exactly 20, a
        // third request returns 0 rows before paging stops.
        isLastPage = data.size < 10
    }

    /**
     * The filter screen returns every criterion, not only changed ones. Missing strings become
     * empty, and missing lists become empty lists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQ_CLAIM_CODE -> if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    sendOrderValue = data.getStringExtra("arg_order_value") ?: "id"
                    isSorted = data.getBooleanExtra("arg_is_sorting", false)
                    isFiltered = data.getBooleanExtra("arg_is_filter", false)
                    dateStart = data.getStringExtra("arg_date_start")
                    dateEnd = data.getStringExtra("arg_date_end")
                    // The approver lists are replaced, not merged, with what the screen returned.
                    claimApprName = data.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                    claimApprIds = data.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()
                    uNameFilter = data.getStringExtra("arg_username") ?: ""
                    verifiedFilter = data.getStringExtra("arg_verified") ?: ""
                    receiptFilter = data.getStringExtra("arg_receipt") ?: ""
                }
                // Reloads from the first page. In approval mode the refresh also drops any
                // selection.
                if (isApproval) refreshApprovalClaim("cleared") else refreshListClaim("cleared")
                // Run after the fields are updated, so the link reflects the new flags.
                showResetFilter()
            }
            // A claim was added or edited: the new state shows from the first page.
            AppInfo.CLAIM_ADD_EDIT -> if (resultCode == Activity.RESULT_OK) {
                refreshListClaim("cleared")
            }
        }
    }

    /**
     * Restores the same defaults the fields start with. It does not reload, so each caller
     * refreshes afterwards.
     */
    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
        verifiedFilter = ""
        receiptFilter = ""
        claimApprName.clear()
        claimApprIds.clear()
    }

    private fun showResetFilter() {
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility =
            if (isFiltered || isSorted) View.VISIBLE else View.GONE
    }

    /**
     * Opens the filter screen pre-filled with the current criteria. The answer comes back in
     * onActivityResult under REQ_CLAIM_CODE.
     */
    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        rootView.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            startActivityForResult(Intent(mActivity, ClaimListFilterActivity::class.java)
                .putExtra("arg_is_sorting", isSorted)
                .putExtra("arg_sorting_status", sortingStatus)
                .putExtra("arg_date_start", dateStart)
                .putExtra("arg_date_end", dateEnd)
                .putExtra("arg_is_filter", isFiltered)
                .putStringArrayListExtra("arg_type_cache_ids", claimApprIds)
                .putStringArrayListExtra("arg_type_cache_names", claimApprName)
                .putExtra("isApproval", isApproval)
                .putExtra("arg_username", uNameFilter)
                .putExtra("arg_verified", verifiedFilter)
                .putExtra("arg_receipt", receiptFilter),
                REQ_CLAIM_CODE)
        }

        // The reset link clears every criterion, reloads from the first page and hides itself.
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            if (isApproval) refreshApprovalClaim("cleared") else refreshListClaim("cleared")
            it.visibility = View.GONE
        }
    }

    /**
     * A null claimId opens an empty form for a new claim. The result comes back under
     * AppInfo.CLAIM_ADD_EDIT.
     */
    private fun gotoAddEdit(claimId: String?) {
        val intent = Intent(mActivity, ClaimAddEditActivity::class.java)
        if (claimId != null) intent.putExtra("CLAIM_ID", claimId)
        startActivityForResult(intent, AppInfo.CLAIM_ADD_EDIT)
    }

    /**
     * "Yes" only asks the presenter to delete. The dialog stays open until the presenter calls
     * hideDeleteDialog, while "No" cancels it directly.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun showDeleteDialog(item: Claim) {
        val v = layoutInflater.inflate(R.layout.dialog_delete, null)
        val btNo = v.findViewById<Button>(R.id.btn_no)
        val btYes = v.findViewById<Button>(R.id.btn_yes)
        v.findViewById<TextView>(R.id.tvMessage).text = "Are you sure want to remove ${item.claimCode}?"
        dialogDelete = AlertDialog.Builder(mActivity).setView(v).create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()
        btNo.setOnClickListener { dialogDelete?.cancel() }
        // item.id is the String copy of the claim id made in fetchDataList.
        btYes.setOnClickListener { presenter.apiDelete(item.id) }
    }

    override fun hideDeleteDialog() {
        dialogDelete?.dismiss()
    }

    override fun hideBottomSheet() {
        bottomSheetDialog?.dismiss()
    }

    @SuppressLint("InflateParams")
    private fun showMoreSheet(item: Claim) {
        val v = layoutInflater.inflate(R.layout.dialog_more_list, null)
        v.findViewById<TextView>(R.id.ivTypeMore).text = item.claimCode
        v.findViewById<TextView>(R.id.ivDateMore).text = item.date
        // Once an approver has acted (status 2) the claim can no longer be edited.
        v.findViewById<View>(R.id.editBtn).visibility = if (item.approvalStatus == 2) View.GONE else View.VISIBLE
        v.findViewById<View>(R.id.editBtn).setOnClickListener {
            hideBottomSheet()
            gotoAddEdit(item.id)
        }
        v.findViewById<View>(R.id.removeBtn).setOnClickListener { showDeleteDialog(item) }
        bottomSheetDialog = BottomSheetDialog(v.context)
        bottomSheetDialog?.setContentView(v)
        bottomSheetDialog?.show()
    }

    /**
     * The first selected row swaps the sort bar for the batch bar. Deselecting the last one swaps
     * it back.
     */
    private fun toggleSelected(item: Claim) {
        item.isSelected = !item.isSelected
        if (item.isSelected) multiListClaim.add(item) else multiListClaim.remove(item)
        adapter?.notifyDataSetChanged()
        if (multiListClaim.isEmpty()) hideMultipleButtons() else showMultipleButtons()
    }

    /**
     * Resets the flag on every loaded row as well as emptying the selection, so no row stays
     * highlighted.
     */
    private fun clearSelection() {
        multiListClaim.clear()
        listClaim.forEach { it.isSelected = false }
        adapter?.notifyDataSetChanged()
        hideMultipleButtons()
    }

    private fun showMultipleButtons() {
        rootView.findViewById<View>(R.id.inSortFilter).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.approvalSelected).visibility = View.VISIBLE
    }

    private fun hideMultipleButtons() {
        rootView.findViewById<View>(R.id.inSortFilter).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.approvalSelected).visibility = View.GONE
    }

    /**
     * The batch actions pass a null item with the whole selection and true. The single-row actions
     * pass the item with false.
     */
    private fun multipleButtonsListener() {
        rootView.findViewById<TextView>(R.id.cancelButton).setOnClickListener { clearSelection() }
        rootView.findViewById<TextView>(R.id.approvedMultiButton).setOnClickListener {
            presenter.showDialogApprove(mActivity, null, multiListClaim, true)
        }
        rootView.findViewById<TextView>(R.id.rejectMultiButton).setOnClickListener {
            presenter.showDialogReject(mActivity, null, multiListClaim, true)
        }
    }

    /**
     * Kept so dialogs and intents have an Activity even before onCreateView runs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    /**
     * Arguments are read before the adapter and add button are set up, because isApproval and
     * isChat decide their behaviour.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_claim, container, false)

        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        // The adapter gets listClaim itself, not a copy, so later appends show after a notify.
        adapter = ClaimAdapter(listClaim)
        adapter?.setOnItemClickListener(object : ClaimAdapter.OnItemClickListener {

            override fun onClickItem(view: View, item: Claim, position: Int) {
                when {
                    // While rows are selected, a tap adds or drops the row.
                    multiListClaim.isNotEmpty() -> toggleSelected(item)
                    // The cast assumes the fragment sits in ClaimActivity whenever isChat is set.
                    isChat -> (activity as ClaimActivity).backToRoom(item)
                    else -> startActivity(Intent(activity, RequestDetailActivity::class.java)
                        .putExtra("type", "claim")
                        .putExtra("position", position)
                        .putExtra("tab", "waiting")
                        .putExtra("sendOrderValue", sendOrderValue)
                        .putExtra("sortingStatus", sortingStatus)
                        .putExtra("filterSubmission", filterSubmission)
                        .putExtra("isApproval", isApproval))
                }
            }

            // The single approve, reject and revise actions here do nothing while a batch
            // selection exists.
            override fun onClickApprove(view: View, item: Claim, position: Int) {
                if (multiListClaim.isEmpty()) presenter.showDialogApprove(mActivity, item, multiListClaim, false)
            }

            override fun onClickReject(view: View, item: Claim, position: Int) {
                if (multiListClaim.isEmpty()) presenter.showDialogReject(mActivity, item, multiListClaim, false)
            }

            override fun onClickRevise(view: View, item: Claim, position: Int) {
                if (multiListClaim.isEmpty()) presenter.showDialogRevise(mActivity, item)
            }

            override fun onClickMore(view: View, item: Claim, position: Int) {
                showMoreSheet(item)
            }

            override fun onClickEdit(view: View, item: Claim, position: Int) {
                gotoAddEdit(item.id)
            }

            override fun onClickRemove(view: View, item: Claim, position: Int) {
                showDeleteDialog(item)
            }

            // Swaps the row's icon for a spinner and records the row, so that resolveGeneratePdf
            // can restore it after the presenter replies.
            override fun onDownloadPdf(view: View, item: Claim, position: Int) {
                currView = view
                currView?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.VISIBLE
                currView?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.GONE
                // The id goes back from the row's String to Int for the PDF request.
                presenter.apiGeneratePdf(item.id.toInt())
            }
        })
        adapter?.setOnLongClickListener(object : ClaimAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: Claim, position: Int) {
                // Only approval rows take a long press: it starts or changes the selection.
                toggleSelected(item)
            }
        })
        recyclerView.adapter = adapter

        // Pull-to-refresh also drops every filter and sort, not only reloads.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            resetFilter()
            if (isApproval) refreshApprovalClaim("cleared") else refreshListClaim("cleared")
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }

        // Only the requester adds claims.
        val addButton = rootView.findViewById<FloatingActionButton>(R.id.rl_add_claim)
        // In approval or chat mode the button is hidden and gets no listener.
        if (isApproval || isChat) addButton.hide() else addButton.setOnClickListener { gotoAddEdit(null) }

        return rootView
    }

    /**
     * Only the offset and flag reset here. The list itself is emptied when the "cleared" response
     * arrives.
     */
    override fun refreshListClaim(status: String) {
        skip = 0
        isLoadingMore = false
        callApiList(status)
    }

    /**
     * The selection is cleared too, because its rows are about to be replaced.
     */
    override fun refreshApprovalClaim(status: String) {
        skip = 0
        isLoadingMore = false
        clearSelection()
        callApprovalList(status)
    }

    /**
     * Prepares a view intent for the file, posts a "Download in progress" notification, then
     * downloads with PRDownloader and updates the same notification on completion or error. The
     * notification id comes from the current time cut to Int.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {
        val id = System.currentTimeMillis().toInt()
        // The file path is rebuilt as the app's Documents/WMS folder, which matches the dirPath
        // that resolveGeneratePdf passes.
        val file = File(File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), fileName)
        // FileProvider gives a content URI that another app may read. The path must lie under a
        // folder the provider with this authority exposes.
        val mUri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", file)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(mUri, mActivity.contentResolver.getType(mUri))
        // The read-permission flag lets the viewing app open the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Notification channels exist from Android 8. Creating one whose id already exists only
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = getString(R.string.description)
            mActivity.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        // Tapping the notification opens the file through the same view intent.
        val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        NotificationManagerCompat.from(mActivity).notify(id, builder.build())

        // The file is written to dirPath/fileName, the same place as the file object above.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .start(object : OnDownloadListener {
                // Restores the row's icon and tries to open the file. If no app can view it, the
                // exception message is shown as a toast.
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(mActivity).notify(id, builder.build())
                    v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                    try {
                        activity?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        showToast(e.message.toString())
                    }
                }

                // On error only the notification text and the row icon change, and nothing is
                // opened.
                override fun onError(error: com.downloader.Error?) {
                    builder.setContentText("Download Error")
                    NotificationManagerCompat.from(mActivity).notify(id, builder.build())
                    v?.findViewById<ProgressBar>(R.id.btnDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.btnDownloadIcon)?.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Returns at once if no row was recorded. On success the file name is the URL's last segment,
     * so a URL ending in ".../claim_7.pdf" gives "claim_7.pdf" and the extension "pdf".
     */
    override fun resolveGeneratePdf(response: GeneratePdfResponse?) {
        val row = currView ?: return
        if (response != null && response.response_code == 200) {
            val fileName = response.data.url.substringAfterLast("/")
            val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            // Creates the WMS folder on the first download.
            if (!dir.exists()) dir.mkdirs()
            requestDownload(response.data.url, dir.path, fileName, fileName.substringAfterLast("."), row)
        } else {
            row.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility = View.GONE
            row.findViewById<ImageView>(R.id.btnDownloadIcon).visibility = View.VISIBLE
            // A null response restores the icon without a toast. A non-200 response shows its code
            // and message.
            response?.let { showToast("${it.response_code}: ${it.message}") }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter release its own resources when the fragment goes away.
        presenter.onDestroy()
    }

    /**
     * The listeners are bound here because they need rootView, and the empty message starts
     * hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortFilterClickListener()
        multipleButtonsListener()
        hideMessageEmpty()
        onScrolled()
        // The first tab is visible from the start, so it loads without waiting for a tab switch.
        if (userVisibleHint && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval) refreshApprovalClaim("cleared") else refreshListClaim("cleared")
        }
    }

    /**
     * The first page loads once the tab is both shown and visible to the user.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is false before the view exists, so an early hint is skipped and onViewCreated
        // does the first load instead.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            if (isApproval) refreshApprovalClaim("cleared") else refreshListClaim("cleared")
        }
    }
}
