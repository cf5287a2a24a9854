/*
 * Shows a paged list of overtime requisitions from the API service, in one of two modes chosen by
 * the IS_APPROVAL argument: the regular list, or a list for approving. Loads go from refreshList
 * or refreshApproval through callApiList to processDataResponse, which appends rows to the shared
 * requisitions list and then notifies the adapter. The fields skip, isLoadingPage, isLastPage and
 * canScroll coordinate paging between that path and the scroll listener. Row actions store the
 * tapped item before a confirmation dialog calls the delete or approval endpoint. Sort and filter
 * state comes back from a separate filter screen through onActivityResult, and every change
 * reloads the list from offset 0.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_payload.ApprovalStatusOvtRequisition
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FiltersOvtRequisition
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.StoreOvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONObject

class OvtRequisitionWaitingFragment : BaseFragment() {
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView, so the adapter,
     * dialogs and intents built later can use it as their context.
     */
    private lateinit var mActivity: Activity
    private lateinit var rootView: View
    /**
     * The dialogs are kept in fields so that their button listeners, set up after the dialog is
     * created, can dismiss or cancel the same instance.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var adapterOvtRequisition: OvtRequisitionAdapter? = null

    /**
     * This list is changed in place and never reassigned: callApiList clears it on a CLEAR load
     * and processDataResponse appends to it, and each change is followed by notifyDataSetChanged
     * on the adapter.
     */
    private var requisitions: ArrayList<DataOvtRequisition> = arrayListOf()
    /**
     * The row chosen by the last remove, approve or reject tap; the matching confirmation dialog
     * reads its id only when the user confirms.
     */
    private var ovtRequisition: DataOvtRequisition? = null
    /**
     * Offset sent with each page request. It is 0 for a CLEAR load and is set to requisitions.size
     * after every response. For example, after two full pages it is 20.
     */
    private var skip: Int? = null
    /**
     * True only when the last successful page held at least 10 rows. The scroll listener sets it
     * back to false before it requests the next page.
     */
    private var canScroll = false
    private var hasLoadedOnce = true
    /**
     * True from the moment a list request starts until its onNext or onError runs. The scroll
     * listener checks it so that a second page request is not sent while one is in flight.
     */
    private var isLoadingPage = false
    /**
     * Set when a successful response returns no rows, which stops further scroll loads. A CLEAR
     * load resets it.
     */
    private var isLastPage = false
    /**
     * Sent as the sort column and passed to the detail screen. resetFilter sets it back to
     * created_at, and nothing else in this class changes it.
     */
    private var order = "created_at"

    /**
     * Sort direction sent with every page. It defaults to DESC, and after the filter screen
     * returns it becomes that screen's value, or an empty string when the screen sends none.
     */
    private var sortingStatus = "DESC"
    /**
     * Together with isFiltered, this only decides whether the reset-all bar is visible.
     */
    private var isSorted = false
    private var isFiltered = false
    /**
     * Chooses refreshApproval over refreshList everywhere in this class. callApiList and
     * processDataResponse take a parameter of the same name, which hides this field inside them.
     */
    private var isApproval = false
    /**
     * In chat mode, tapping a row hands the item back to the host activity instead of opening the
     * detail screen.
     */
    private var isChat = false
    /**
     * An empty string means no username filter, and a null or empty dateStart means no date
     * filter. dateEnd is sent only together with dateStart.
     */
    private var uNameFilter = ""
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * Rebuilt on every list request, so a row tap sends the detail screen the exact filters that
     * produced the rows on screen.
     */
    private var filterSubmission: FiltersOvtRequisition? = null

    companion object {
        /**
         * Request codes that onActivityResult uses to tell which screen returned.
         */
        const val ADD_EDIT_OVT_REQ = 100
        const val FILTER_OVT_REQ = 101
        const val DETAIL_OVT_REQ = 102

        // List load modes: a fresh load clears the list, a scroll appends to it
        private const val CLEAR = "cleared"
        private const val SCROLLED = "scrolled"
    }


    /**
     * Reads the mode flags, builds the adapter over requisitions, wires the row and swipe
     * callbacks, and starts the first CLEAR load. This runs after onAttach, so mActivity is
     * already set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_list_ovt_requisition, container, false)
        // Without arguments, both flags stay false, which gives the regular list mode.
        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }
        rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        adapterOvtRequisition = OvtRequisitionAdapter(requisitions, mActivity)
        adapterOvtRequisition?.setOnItemClickListener(object : OvtRequisitionAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataOvtRequisition, position: Int) {
                // Chat mode needs the host to be an OvtRequisitionActivity; with any other host
                // this cast throws ClassCastException.
                if (isChat) {
                    (activity as OvtRequisitionActivity).backToRoom(item)
                } else {
                    // The detail screen gets the row position plus the current order, sort
                    // direction and filters. A RESULT_OK from it reloads the list in the current
                    // mode.
                    val intent = Intent(activity, RequestDetailActivity::class.java)
                    intent.putExtra("type", "ovt_requisition")
                    intent.putExtra("position", position)
                    intent.putExtra("tab", "waiting")
                    intent.putExtra("sendOrderValue", order)
                    intent.putExtra("sortingStatus", sortingStatus)
                    intent.putExtra("filterSubmission", filterSubmission)
                    intent.putExtra("isApproval", isApproval)
                    startActivityForResult(intent, DETAIL_OVT_REQ)
                }
            }

            override fun onClickRemove(view: View, item: DataOvtRequisition, position: Int) {
                ovtRequisition = item
                showDeleteDialog()
            }

            override fun onClickEdit(view: View, item: DataOvtRequisition, position: Int) {
                // Passing ovtReqId opens the add/edit screen for an existing item; the add button
                // in setButtons opens the same screen without this extra.
                val intent = Intent(mActivity, OvtRequisitionAddEdit::class.java)
                intent.putExtra("ovtReqId", item.id)
                startActivityForResult(intent, ADD_EDIT_OVT_REQ)
                // Passing 0 for both animations turns off the activity transition.
                activity?.overridePendingTransition(0, 0)
            }

            override fun onClickApprove(view: View, item: DataOvtRequisition, position: Int) {
                ovtRequisition = item
                showDialogApprove()
            }

            override fun onClickReject(view: View, item: DataOvtRequisition, position: Int) {
                ovtRequisition = item
                showDialogReject()
            }
        })

        adapterOvtRequisition?.setOnLongClickListener(object : OvtRequisitionAdapter.OnItemLongClickListener {
            override fun onLongClickItem(view: View, item: DataOvtRequisition, position: Int) {
            }
        })

        rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapterOvtRequisition

        // A swipe clears every sort and filter setting before reloading from offset 0, so a
        // pull-to-refresh always shows the unfiltered list. The view property is set by the time
        // this callback runs.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            resetFilter()
            if (isApproval) refreshApproval(CLEAR)
            else refreshList(CLEAR)

            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)?.visibility = View.GONE
        }

        registerForContextMenu(rootView.findViewById(R.id.recyclerView))
        // In approval mode the add button is hidden here, and dialogOK hides it again after it
        // reloads.
        if (isApproval) {
            refreshApproval(CLEAR)
            val tvAdd = rootView.findViewById<FloatingActionButton>(R.id.tvAddOvtRequisition)
            tvAdd.hide()
        } else refreshList(CLEAR)

        return rootView
    }

    /**
     * The sort and reset listeners look up their views through the view property, which is only
     * non-null after onCreateView returns. That is why the wiring happens here and not in
     * onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setButtons()
        showResetFilter()
        onScrolled()
        sortFilterClickListener()
        resetFilterClickListener()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (this.isVisible && isVisibleToUser) {
            if (!hasLoadedOnce) hasLoadedOnce = true

        }
    }

    /**
     * Each branch acts only on RESULT_OK. Add/edit results always reload the regular list; the add
     * button that leads there is hidden in approval mode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ADD_EDIT_OVT_REQ -> if (resultCode == Activity.RESULT_OK) {
                refreshList(CLEAR)
            }
            FILTER_OVT_REQ -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        // When an extra is missing, the sort status and username become empty
                        // strings and the dates become null. An empty username and a null start
                        // date both drop those filters from the next request.
                        sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                        isSorted = it.getBooleanExtra("arg_is_sorting", false)
                        isFiltered = it.getBooleanExtra("arg_is_filter", false)
                        dateStart = it.getStringExtra("arg_date_start")
                        dateEnd = it.getStringExtra("arg_date_end")
                        uNameFilter = it.getStringExtra("arg_username") ?: ""
                    }
                    if (isApproval) refreshApproval(CLEAR)
                    else refreshList(CLEAR)

                    // Runs after the flags are updated so that the reset-all bar matches the new
                    // state.
                    showResetFilter()
                }
            }
            DETAIL_OVT_REQ -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (isApproval) refreshApproval(CLEAR)
                        else refreshList(CLEAR)
                    }
                }
            }
        }
    }

    /**
     * Appends one page to requisitions and updates the empty state. canScroll compares the page
     * length with the page size of 10: 10 rows gives true and 7 gives false. Each row is tagged
     * with the mode that loaded it. A successful but empty page marks the last page. The no-data
     * view appears only on a CLEAR load, so an empty scrolled page leaves the earlier rows
     * visible. Any response code other than 200 leaves the list unchanged.
     */
    private fun processDataResponse(data: OvtRequisitionResponse, status: String, isApproval: Boolean) {
        if (data.response_code == 200) {
            canScroll = data.data.size >= 10
            if (data.data.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
                for (requisition in data.data) {
                    requisition.isApproval = isApproval
                    requisitions.add(requisition)
                }
                adapterOvtRequisition?.notifyDataSetChanged()
            } else {
                isLastPage = true
                if (status == CLEAR) rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
                adapterOvtRequisition?.notifyDataSetChanged()
            }
        } else {
            if (status == CLEAR) rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
            adapterOvtRequisition?.notifyDataSetChanged()
        }
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false

        // The next offset always equals the number of rows already shown. For example, pages of 10
        // and then 3 rows give skip = 13.
        skip = requisitions.size
    }

    /**
     * Only a CLEAR load resets the offset; a SCROLLED load keeps the skip left by the last
     * response.
     */
    private fun refreshApproval(status: String) {
        if (status == CLEAR) {
            skip = 0
        }
        callApiList(status, true)
    }

    private fun refreshList(status: String) {
        if (status == CLEAR) {
            skip = 0
        }
        callApiList(status, false)
    }

    /**
     * Builds the page request from the stored filter and sort state and sends it. Nothing is
     * requested, and no state changes, when the stored token or cusId is null.
     */
    private fun callApiList(status: String, isApproval: Boolean) {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            // On a CLEAR load the old rows are removed before the request goes out, so they
            // disappear while the new page is loading.
            if (status == CLEAR) {
                requisitions.clear()
                isLastPage = false
                adapterOvtRequisition?.notifyDataSetChanged()
            }
            showProgress()
            isLoadingPage = true
            val filterId = if (isApproval) listOf(1, 2, 4) else listOf(1)
            val value = if (isApproval) 1 else 2
            // The date filter uses the "in" operator with the pair [dateStart, dateEnd]. It is
            // left out when dateStart is null or empty, even if dateEnd is set. The username
            // filter uses "contains" and is left out when empty.
            val dateFilter = ExcDateFilter("in", listOf(dateStart, dateEnd))
            val unameFilter = ExcUnameFilter("contains", uNameFilter)
            val dateOrNull = if (dateStart == null || dateStart == "") null else dateFilter
            val unameOrNull = if (uNameFilter == "") null else unameFilter

            filterSubmission = FiltersOvtRequisition(ApprovalStatusOvtRequisition(filterId), dateOrNull, unameOrNull)
            // An empty cusId is sent as 0; any other text must parse as an Int, or toInt throws
            // NumberFormatException. The 10 here is the page size that processDataResponse
            // compares against.
            val s = OvtRequisitionListPayload(token, if (cusId == "") 0 else cusId.toInt(), filterSubmission,
                    filterId, 10, skip, sortingStatus, order, value)
            // The request runs on the io scheduler and the callbacks run on the main thread, so
            // the observer methods can update views.
            ApiClient().getApiService()
                    .listOvtRequisition(s)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<OvtRequisitionResponse> {
                        override fun onNext(data: OvtRequisitionResponse) {
                            hideProgress()
                            isLoadingPage = false
                            processDataResponse(data, status, isApproval)
                        }

                        // Clearing isLoadingPage lets a later scroll try again. The swipe spinner
                        // is stopped here because processDataResponse, which normally stops it, is
                        // not called on failure.
                        override fun onError(e: Throwable) {
                            hideProgress()
                            isLoadingPage = false
                            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                            showToast("listOvtRequisition onError: " + e.message)
                        }

                        // The subscription is handed to BaseFragment's setCurrentDisposable; the
                        // same is done in every observer in this class.
                        override fun onSubscribe(d: Disposable) {
                            setCurrentDisposable(d)
                        }

                        override fun onComplete() {}
                    })
        }
    }

    /**
     * Each call builds a new modal, non-cancelable dialog with a transparent window and replaces
     * the dialogAvi reference. The dialog is shown only while the host activity exists and is not
     * finishing.
     */
    override fun showLoadingDialog() {
        val dialog = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)

        val dialogAviLoading = dialogView.findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView
        dialog.setView(dialogView)

        dialogAvi = dialog.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogAvi?.setCancelable(false)
        if (activity != null && activity?.isFinishing == false) dialogAvi?.show()

        dialogAviLoading.show()
    }

    /**
     * Dismisses only the dialog created by the most recent showLoadingDialog call, and only if it
     * is showing.
     */
    override fun hideLoadingDialog() {
        if ((dialogAvi != null) && (dialogAvi?.isShowing == true)) dialogAvi?.dismiss()
    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message: String, tag: Boolean) {
        val builder = AlertDialog.Builder(mActivity, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        val icOk = view.findViewById<RelativeLayout>(R.id.iv_ok_wrapper)

        builder.setCancelable(false)
        // This padded setView overload is marked restricted in AppCompat, hence the RestrictedApi
        // suppression.
        builder.setView(view, 25, 20, 25, 20)

        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (activity != null && activity?.isFinishing == false) dialogOK?.show()
        view.findViewById<TextView>(R.id.tvMessage).text = message

        icOk.visibility = View.GONE
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            if (tag) {
                if (isApproval) {
                    refreshApproval(CLEAR)
                    rootView.findViewById<FloatingActionButton>(R.id.tvAddOvtRequisition).hide()
                } else {
                    refreshList(CLEAR)
                }
            }
        }
    }

    /**
     * Deletes one requisition by id. A 200 reply shows its message and reloads on confirm; any
     * other reply shows its message without reloading. A network error shows the error text and
     * reloads. A null message shows no dialog at all.
     */
    private fun deleteOvtRequisition(id: Int) {
        val token = PrefsHelperB.token
        val cusIdS = PrefsHelperB.cusId
        if (token != null && cusIdS != null) {
            showLoadingDialog()
            ApiClient().getApiService().deleteOvtRequisition(token, if (cusIdS == "") 0 else cusIdS.toInt(), id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<CommonResponse> {
                        override fun onNext(data: CommonResponse) {
                            hideLoadingDialog()
                            if (data.responseCode == 200) {
                                data.messageDetail?.let { dialogOK(it, true) }
                            } else {
                                data.messageDetail?.let { dialogOK(it, false) }
                            }
                        }

                        override fun onError(e: Throwable) {
                            hideLoadingDialog()
                            e.message?.let { dialogOK(it, true) }
                        }

                        override fun onSubscribe(d: Disposable) {
                            setCurrentDisposable(d)
                        }

                        override fun onComplete() {}
                    })
        }
    }

    /**
     * Registers the listener that fetches the next page in SCROLLED mode, so rows are appended at
     * offset skip instead of replacing the list.
     */
    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // canScrollVertically(1) is false once the list is at its bottom. The flag
                        // needs a full last page (10, the page size sent in callApiList), so a
                        // short page never asks for more, and a full one asks once until it arrives.
                        if (!recyclerView.canScrollVertically(1) && !isLoadingPage && !isLastPage) {
                            if (isApproval) {
                                if (canScroll) { canScroll = false; refreshApproval(SCROLLED) }
                            } else {
                                if (canScroll) { canScroll = false; refreshList(SCROLLED) }
                            }
                        }
                    }
                })
    }

    /**
     * Without an ovtReqId extra the add/edit screen opens to create a new item; a RESULT_OK from
     * it reloads the regular list.
     */
    private fun setButtons() {
        val tvAdd = rootView.findViewById<FloatingActionButton>(R.id.tvAddOvtRequisition)
        tvAdd.setOnClickListener {
            startActivityForResult(Intent(mActivity, OvtRequisitionAddEdit::class.java), ADD_EDIT_OVT_REQ)
            activity?.overridePendingTransition(0, 0)
        }
    }

    /**
     * The dialog can be closed with back or an outside tap, unlike the approve and reject dialogs.
     * The btn_yes button deletes ovtRequisition and dismisses; the btn_no button cancels and shows
     * a toast.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_delete, null)
        val dialogYesButton = dialogView.findViewById<Button>(R.id.btn_no)
        val dialogNoButton = dialogView.findViewById<Button>(R.id.btn_yes)
        builder.setView(dialogView)
        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogDelete?.show()

        dialogYesButton.setOnClickListener {
            dialogDelete?.cancel()
            Toast.makeText(mActivity, getString(R.string.canceled), Toast.LENGTH_SHORT).show()
        }

        dialogNoButton.setOnClickListener {
            ovtRequisition?.let { deleteOvtRequisition(it.id) }
            dialogDelete?.dismiss()
        }
    }

    /**
     * Confirming with btn_yes calls setApproval with isReject false and no remark for the stored
     * row. btn_no cancels with a toast.
     */
    private fun showDialogApprove() {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_approve, null)

        val dialogYesButton = dialogView.findViewById<Button>(R.id.btn_no)
        val dialogNoButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)


        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogApprove = builder.create()

        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        dialogYesButton.setOnClickListener {
            dialogApprove?.cancel()
            Toast.makeText(mActivity, getString(R.string.canceled), Toast.LENGTH_SHORT).show()
        }

        dialogNoButton.setOnClickListener {
            ovtRequisition?.let { setApproval(false, null, it.id) }
            dialogApprove?.dismiss()
        }
    }

    /**
     * A rejection needs a remark. The text is trimmed, and a blank remark shows a toast and keeps
     * the dialog open, so the request is sent only with non-blank text.
     */
    private fun showDialogReject() {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_reject, null)

        val dialogYesButton = dialogView.findViewById<Button>(R.id.btn_no)
        val dialogNoButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogView.findViewById<EditText>(R.id.remark_reject)


        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogReject = builder.create()

        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        dialogYesButton.setOnClickListener {
            dialogReject?.cancel()
            Toast.makeText(mActivity, getString(R.string.canceled), Toast.LENGTH_SHORT).show()
        }

        dialogNoButton.setOnClickListener {

            val remarkValue = remark.text.toString().trim()
            if (remarkValue.isNotBlank()) {
                ovtRequisition?.let { setApproval(true, remarkValue, it.id) }
                dialogReject?.dismiss()
            } else Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Sends the approval decision, coded 0 for reject and 3 for approve, with the optional remark.
     * On a 200 reply it shows the result dialog with reload and then sends every email and
     * notification payload listed in the reply, one request each. A non-200 reply shows the
     * message without reloading. A network error shows the error text and reloads.
     */
    private fun setApproval(isReject: Boolean, remark: String?, ovtReqId: Int) {
        val token = PrefsHelperB.token
        val cusIdS = PrefsHelperB.cusId
        if (token != null && cusIdS != null) {
            showLoadingDialog()
            val value = if (isReject) 0 else 3
            ApiClient().getApiService()
                    .approvalOvtRequisition(token, if (cusIdS == "") 0 else cusIdS.toInt(), ovtReqId, value, remark)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<StoreOvtRequisitionResponse> {
                        override fun onNext(data: StoreOvtRequisitionResponse) {
                            hideLoadingDialog()
                            if (data.response_code == 200) {
                                dialogOK(data.message_detail, true)
                                if (data.email.isNotEmpty()) {
                                    for (emailPayload: EmailPayload in data.email) {
                                        sendEmail(emailPayload)
                                    }
                                }
                                if (data.notif.isNotEmpty()) {
                                    for (notifPayload: NotifPayload in data.notif) {
                                        sendNotif(notifPayload)
                                    }
                                }
                            } else dialogOK(data.message_detail, false)
                        }

                        override fun onError(e: Throwable) {
                            hideLoadingDialog()
                            e.message?.let { dialogOK(it, true) }
                        }

                        override fun onSubscribe(d: Disposable) {
                            setCurrentDisposable(d)
                        }

                        override fun onComplete() {}
                    })
        }
    }

    /**
     * Sends one email payload through the separate ApiClientEmail service. Its result never
     * touches the list or the dialogs, only toasts and the error log.
     */
    private fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().getApiServiceEmail()
                .sendEmail(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(body: ResponseBody) {
                        try {
                            // body.string() reads the response once. A body that is not JSON, or
                            // that lacks response_code or message, throws and ends in the catch
                            // below.
                            val objJson = JSONObject(body.string())
                            val code = objJson.getInt("response_code")
                            val message = objJson.getString("message")
                            if (code == 200) {
                            } else showToast("Send Email: $message, Response: $code")
                        } catch (e: Exception) {
                            showToast("Send Email: " + e.message)
                        }
                    }

                    override fun onError(e: Throwable) {
                        showToast("Send Email onError: " + e.message)

                        // The failed payload is serialized with Gson into PrefsHelperB's error
                        // log, together with the error and an endpoint label.
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail / Payload : ${Gson().toJson(payload)}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        setCurrentDisposable(d)
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Sends one notification payload through the main ApiClient service, with the same JSON
     * checks, toasts and error logging as sendEmail.
     */
    private fun sendNotif(payload: NotifPayload) {
        ApiClient().getApiService()
                .sendNotif(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(body: ResponseBody) {
                        try {
                            val objJson = JSONObject(body.string())
                            val code = objJson.getInt("response_code")
                            val message = objJson.getString("message")
                            if (code == 200) {
                            } else showToast("SendNotif: $message, Response: $code")
                        } catch (e: Exception) {
                            showToast("SendNotif: " + e.message)
                        }
                    }

                    override fun onError(e: Throwable) {
                        showToast("SendNotif onError: " + e.message)
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : ${Gson().toJson(payload)}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        setCurrentDisposable(d)
                    }

                    override fun onComplete() {}
                })
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        view?.findViewById<View>(R.id.inSortFilter)?.setOnClickListener {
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

    /**
     * A reset tap clears every sort and filter setting, reloads from offset 0 in the current mode
     * and hides the bar it was tapped on.
     */
    private fun resetFilterClickListener() {
        view?.findViewById<LinearLayout>(R.id.tvTextResetAll)?.setOnClickListener {
            resetFilter()
            if (isApproval) refreshApproval(CLEAR)
            else refreshList(CLEAR)

            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)?.visibility = View.GONE
        }
    }

    /**
     * Restores the same defaults as the field initializers. It does not reload; every caller
     * reloads right after.
     */
    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        order = "created_at"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
    }

    /**
     * The reset-all bar is visible whenever a sort or a filter is active, and hidden otherwise.
     */
    private fun showResetFilter() {
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
    }

    /**
     * The no-data view is hidden during a load so that it does not show under the spinner;
     * processDataResponse decides again whether to show it.
     */
    override fun showProgress() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }
}
