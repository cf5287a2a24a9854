/*
 * Shows a paged list of rejected exceptional requests in a RecyclerView, either as the user's own
 * list or as an approval list, depending on the IS_APPROVAL argument. Sort and filter state lives
 * in fields of the fragment. callApiList and callApiApproval turn that state into a Filters
 * payload and hand it to the presenter. onFetchListSuccess then replaces the rows when the status
 * is "cleared" or appends them otherwise. The first load runs the first time the tab becomes
 * visible. Later reloads from page one come from swipe-to-refresh, the reset link and the result
 * of ExceptionalListFilterActivity. Reaching the bottom of the list asks for the next page of 10,
 * with skip as the offset, while canScroll allows it.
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
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.dialog_detail_exceptional.view.*
import kotlinx.android.synthetic.main.fragment_list_exceptional.view.*

class ExceptionalListRejectedFragment : BaseFragment(), ExceptionalListContract.MyView {

    // Inflated in onCreateView; anything that reads it (callbacks, progress, empty message) must
    // run after that.
    private lateinit var rootView: View

    // Set in onAttach by casting the context, so the cast throws if the host context is not an
    // Activity.
    private lateinit var mActivity: Activity

    // Rows on screen; it is given to ExceptionalAdapter and is cleared or appended here before
    // each notifyDataSetChanged.
    private val exceptionals: ArrayList<Exceptional> = ArrayList()


    // Created on first use, so the presenter does not exist until the first request or detail
    // dialog needs it.
    private val presenter by lazy { ExceptionalListPresenter(this) }

    private var adapterExceptional: ExceptionalAdapter? = null

    // Together with isSorted, decides whether showResetFilter shows the reset link.
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false

    // Exceptional type ids chosen in the filter screen; they are sent as an "in" filter only when
    // the list is non-empty.
    private var exceptionalTypeIds : ArrayList<Int> = ArrayList()
    // The date filter is sent only when dateStart is neither null nor empty; dateEnd is passed
    // along as-is, even when null.
    private var dateStart: String? = null
    private var dateEnd: String? = null
    // Sort direction sent in the payload; resetFilter sets it back to "DESC".
    private var sortingStatus : String = "DESC"
    // Order column sent in the payload; it stays empty until the first load or a reset sets "id"
    // for approval or "created_at" otherwise.
    private var sendOrderValue : String = ""

    // Offset of the next page; refreshes set it to 0 and each response sets it to the number of
    // rows now held.
    private var skip: Int? = null
    // Gate for loading the next page: cleared when a scroll request starts and set again only
    // after a full page arrives.
    private var canScroll: Boolean = false
    // Makes the initial load in setUserVisibleHint happen once per fragment instance.
    private var hasLoadedOnce = false


    // Chooses between the approval and list requests and picks the default order column.
    private var isApproval : Boolean = false
    // When set, tapping a row hands the item back to ExceptionalActivity instead of opening the
    // detail screen.
    private var isChat : Boolean = false

    // An empty string means no username filter is sent.
    private var uNameFilter : String = ""

    // Filters built by the most recent request; passed to the detail screen so it gets the same
    // filters as the list.
    private var filterSubmission: Filters? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list_exceptional, container, false)

        // Without arguments both flags stay false, giving the non-approval, non-chat behaviour.
        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }


        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        adapterExceptional = ExceptionalAdapter(exceptionals,mActivity)
        adapterExceptional!!.setOnItemClickListener(object : ExceptionalAdapter.OnItemClickListener{

            override fun onClickItem(view: View, item: Exceptional, position: Int) {
                if(isChat){
                    (activity as ExceptionalActivity).backToRoom(item)
                }else{
                    // The detail screen gets the row position together with the current tab, sort
                    // and filter state.
                    val intent = Intent(activity, RequestDetailActivity::class.java).apply {
                        putExtra("type", "exceptional")
                        putExtra("position",position)
                        putExtra("tab","rejected")
                        putExtra("sendOrderValue",sendOrderValue)
                        putExtra("sortingStatus",sortingStatus)
                        putExtra("filterSubmission",filterSubmission)
                        putExtra("isApproval",isApproval)
                    }
                    startActivity(intent)

                }
            }

            override fun onClickEdit(view: View, item: Exceptional, position: Int) {

            }

            override fun onClickRemove(view: View, item: Exceptional, position: Int) {

            }

            override fun onClickMore(view: View, item: Exceptional, position: Int) {

            }

            override fun onClickApprove(view: View, item: Exceptional, position: Int) {

            }

            override fun onClickRevise(view: View, item: Exceptional, position: Int) {

            }

            override fun onClickReject(view: View, item: Exceptional, position: Int) {

            }

        })

        adapterExceptional!!.setOnLongClickListener(object : ExceptionalAdapter.OnItemLongClickListener{
            override fun onLongClickItem(view: View, item: Exceptional, position: Int) {

            }

        })

        rootView.recyclerView.adapter = adapterExceptional


        // Pulling to refresh drops every sort and filter choice before reloading page one, so the
        // reset link is hidden as well.
        rootView.swipeLayout.setOnRefreshListener {
            resetFilter()
            if(isApproval){
                refreshApproval("cleared")
            }else{
                refreshList("cleared")
            }
            rootView.tvTextResetAll.visibility = View.GONE

        }


        hideAddButton(rootView)

        hideMessageEmpty()



        return rootView
    }


    private fun hideAddButton(view : View){
        view.tvAddExceptional.hide()
    }

    // Restores every sort and filter field, including the approver cache lists, to its default; it
    // does not reload, so each caller follows it with a refresh.
    private fun resetFilter(){

        sortingStatus = "DESC"

        dateStart = null
        dateEnd = null

        sendOrderValue = if(isApproval) "id" else "created_at"
        isSorted = false
        isFiltered = false

        exceptionalTypeIds.clear()

        uNameFilter = ""

        exceptionalApprName.clear()
        exceptionalApprIds.clear()
    }

    // Registered from onViewCreated, where view is already set, so the safe calls find
    // inSortFilter.
    @SuppressLint("InflateParams")
    private fun sortFilterClickListener(){

        view?.inSortFilter?.setOnClickListener {

            // Sends the full current state to the filter screen so it opens with the current
            // choices, including both approver caches and the username.
            val intent = Intent(mActivity, ExceptionalListFilterActivity::class.java)
            intent.putExtra("arg_is_sorting",isSorted)
            intent.putExtra("arg_sorting_status",sortingStatus)
            intent.putExtra("arg_date_start",dateStart)
            intent.putExtra("arg_date_end",dateEnd)
            intent.putExtra("arg_is_filter",isFiltered)
            intent.putExtra("arg_type_ids",exceptionalTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_ids",exceptionalApprIds)
            intent.putStringArrayListExtra("arg_type_cache_names",exceptionalApprName)
            intent.putExtra("isApproval",isApproval)
            intent.putExtra("arg_username",uNameFilter)
            // Request code 11 is the value onActivityResult checks for before applying the
            // returned state.
            startActivityForResult(intent,11)

        }
    }

    private fun resetFilterClickListener(){
        // Same reset-and-reload as swipe-to-refresh, started from the reset link.
        view?.tvTextResetAll?.setOnClickListener {
            resetFilter()
            if(isApproval){
                refreshApproval("cleared")
            }else{
                refreshList("cleared")
            }
            view?.tvTextResetAll?.visibility = View.GONE

        }
    }

    // Shows the link while any sort or filter is active and hides it otherwise.
    private fun showResetFilter(){
        if(isFiltered || isSorted){
            view?.tvTextResetAll?.visibility = View.VISIBLE
        }else{
            view?.tvTextResetAll?.visibility = View.GONE
        }
    }

    // Approver names and ids picked in the filter screen; names are sent as an "in" filter, while
    // ids only go back to the filter screen.
    private var exceptionalApprName : ArrayList<String> = ArrayList()
    private var exceptionalApprIds : ArrayList<String> = ArrayList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or foreign result leaves all state unchanged and triggers no reload.
        if(requestCode == 11 && resultCode == Activity.RESULT_OK){


            data?.let {

                // A missing extra gives an empty direction rather than "DESC".
                sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                isSorted = it.getBooleanExtra("arg_is_sorting",false)

                // A reset from the filter screen restores the default order column; otherwise the
                // chosen column is used, or "" if none came back.
                sendOrderValue = if(it.getBooleanExtra("arg_is_reset",false)){
                    if(isApproval) "id" else "created_at"
                }else{
                    it.getStringExtra("arg_order_value") ?: ""

                }

                isFiltered = it.getBooleanExtra("arg_is_filter",false)

                dateStart = it.getStringExtra("arg_date_start")
                dateEnd = it.getStringExtra("arg_date_end")

                // Each list is replaced with the returned one, not merged; a missing extra gives
                // an empty list.
                exceptionalTypeIds = it.getIntegerArrayListExtra("arg_type_ids") ?: ArrayList()
                exceptionalApprName = it.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                exceptionalApprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()

                uNameFilter = it.getStringExtra("arg_username") ?: ""

            }

            // Any applied change reloads from page one so the rows match the new filters.
            if(isApproval){
                refreshApproval("cleared")
            }else{
                refreshList("cleared")
            }

            showResetFilter()
        }

    }


    override fun showProgress() {

        // The lookup returns null safely if the layout has no progressBar, because of the safe
        // call.
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)?.visibility = View.GONE
    }

    private fun listenTabChanged(){
        // Each FilterExceptionalEvent posted on RxBus resets all filters and reloads page one; the
        // subscription is handed to setCurrentDisposable.
        setCurrentDisposable(RxBus.listen(FilterExceptionalEvent::class.java).subscribe {

            resetFilter()
            if(isApproval){
                refreshApproval("cleared")
            }else{
                refreshList("cleared")
            }


            rootView.tvTextResetAll.visibility = View.GONE

        })
    }



    // Approver names and account ids from the latest response, written to PrefsHelperB as JSON
    // arrays.
    private val saveTypeNames = ArrayList<String>()
    private val saveTypeIds = ArrayList<String>()

    override fun onFetchListSuccess(datas: List<ExceptionalData>, approvers: List<Approvers>?, status: String) {

        // "cleared" replaces the rows; any other status, such as "scrolled", appends the page to
        // them.
        if(status == "cleared") exceptionals.clear()

        // Null approvers leave the stored prefs untouched; an empty list clears the local lists
        // but does not overwrite the prefs.
        approvers?.let {
            saveTypeNames.clear()
            saveTypeIds.clear()
            if(it.isNotEmpty()){
                it.forEach { user ->
                    saveTypeNames.add(user.u_name)
                    saveTypeIds.add(user.account_id.toString())
                }
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }

        // Each response item is mapped to an Exceptional with its own approver entries, marked
        // unselected and tagged with the current mode.
        datas.forEach {exc ->
            val arrApprover = ArrayList<ExceptionalApprover>()
            arrApprover.clear()

            for(approver in exc.approver){
                arrApprover.add(
                    ExceptionalApprover(
                        nameApprover = approver.name,
                        idApprover = approver.accountId,
                        dateApprover =  approver.approvedDate,
                        noteApprover =  approver.approvedNote,
                        statusApprover =  approver.approvedStatus))
            }

                        exceptionals.add(Exceptional(
                            excId = exc.excId.toString(),
                            nameUser = exc.uName,
                            description = exc.excDescription,
                            listApprover = arrApprover,
                            type = exc.excTypeName,
                            date = exc.excDate,
                            timeStart = exc.excStart,
                            timeEnd= exc.excEnd,
                            approvalStatus = exc.excApprovalStatus.toString(),
                            excToken = exc.excToken,
                            excStatusApproval = exc.excApprovalStatus,
                            createdAt = exc.createdAt,
                            approvedBy = exc.approvedBy,
                            approvedLevel = exc.approvedLevel,
                            locationStart = exc.excStartLocation,
                            locationEnd = exc.excEndLocation,
                            isSelected = false, isApproval = isApproval

                        ))

                        // The adapter is notified once per added row, inside the loop.
                        adapterExceptional?.notifyDataSetChanged()


        }

        // Shows the no-data text when no rows are left after this response.
        if(exceptionals.isEmpty()){
            showMesssageEmpty()
            exceptionals.clear()
            adapterExceptional?.notifyDataSetChanged()
        }

        // Stops the swipe spinner whichever action started the request.
        if (rootView.swipeLayout.isRefreshing) rootView.swipeLayout.isRefreshing = false

        // Paging stays on only while the last page returned at least 10 rows, which matches the
        // page size of "10" sent in the payload.
        if(datas.size >= 10){
            canScroll = true
        }else if(datas.size < 10){
            canScroll = false
        }
        // Example: a first page of 10 rows gives skip 10 and canScroll true; a next page of 4
        // gives skip 14 and canScroll false.
        skip = exceptionals.size

    }

    // Opens a full-screen, light-themed dialog whose content the presenter fills through
    // apiShowExceptional.
    override fun showDetailDialog(model: Exceptional) {

        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity(),android.R.style.Theme_Light)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_detail_exceptional, null)
        dialog.setView(dialogView)
        val alert: AlertDialog = dialog.create()
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)

        alert.show()

        // API 19–20 get a translucent status bar; from 19 the content is laid out behind it; from
        // 21 the translucent flag is swapped for a transparent status bar colour.
        val version = Build.VERSION.SDK_INT
        if (version in 19..20) {
            alert.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (version >= 19) {
            alert.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (version >= 21) {
            alert.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            alert.window?.statusBarColor = Color.TRANSPARENT
        }

        rootView.tvAddExceptional.hide()

        presenter.apiShowExceptional(dialogView, model)

        //back button clicked (dismiss)
        dialogView.detail_buttonBack.setOnClickListener{
            alert.dismiss()
        }

    }

    // Empties the rows and refreshes the adapter so the list shows nothing.
    override fun clearList() {
        exceptionals.clear()
        adapterExceptional?.notifyDataSetChanged()
    }

    override fun sendNotif(payload: NotifPayload) {

    }

    override fun dismissButtonDialog() {

    }

    override fun sendEmail(payload: EmailPayload) {


    }

    // Resets the offset so page one is fetched; status is handed on with the request.
    override fun refreshList(status : String) {
        skip = 0
        callApiList(status)
    }

    override fun refreshApproval(status : String) {
        skip = 0
        callApiApproval(status)
    }

    override fun showMesssageEmpty() {
        rootView.tvNoData?.visibility = View.VISIBLE
    }

    override fun hideMessageEmpty() {
        rootView.tvNoData?.visibility = View.GONE
    }

    // Builds one filter per criterion but sends only those whose field is set, so inactive
    // criteria go as null. The payload carries the token, the customer id, the status list, page
    // size "10", skip, the order column, the direction and the filters. It differs from
    // callApiList only in the presenter call.
    private fun callApiApproval(status: String){

        val exceptionalStatus = listOf("0")

        val filterExcCreatedAt = ExcDateFilter(
            "contains", listOf(dateStart,dateEnd))
        val filterTypeName = ExcTypeNameFilter("in",exceptionalTypeIds)
        val filterApprover = ExcDateFilter("in", exceptionalApprName)
        val filterUname = ExcUnameFilter("contains", uNameFilter)



        // Example: a null dateStart leaves createdAtfilter null, even when dateEnd is set.
        val createdAtfilter = if(dateStart == null || dateStart == "") null else filterExcCreatedAt
        val typeNameFilter = if(exceptionalTypeIds.isEmpty()) null else filterTypeName
        val approverFilter = if(exceptionalApprName.isEmpty()) null  else filterApprover
        val filterUNameLetter = if(uNameFilter == "") null else filterUname
        filterSubmission = Filters(createdAtfilter, typeNameFilter,approverFilter,filterUNameLetter)

        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            exceptionalStatus,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        presenter.apiApprovalRejected(payload,status)
    }

    // Builds the same payload as callApiApproval but sends it through apiListRejected.
    private fun callApiList(status: String){

        val exceptionalStatus = listOf("0")

        val filterExcCreatedAt = ExcDateFilter(
            "contains", listOf(dateStart,dateEnd))
        val filterTypeName = ExcTypeNameFilter("in",exceptionalTypeIds)
        val filterApprover = ExcDateFilter("in", exceptionalApprName)
        val filterUname = ExcUnameFilter("contains", uNameFilter)



        val createdAtfilter = if(dateStart == null || dateStart == "") null else filterExcCreatedAt
        val typeNameFilter = if(exceptionalTypeIds.isEmpty()) null else filterTypeName
        val approverFilter = if(exceptionalApprName.isEmpty()) null  else filterApprover
        val filterUNameLetter = if(uNameFilter == "") null else filterUname
        filterSubmission = Filters(createdAtfilter, typeNameFilter,approverFilter,filterUNameLetter)


        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            exceptionalStatus,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        presenter.apiListRejected(payload,status)
    }

    private fun onItemClick(){


        rootView.recyclerView?.addOnItemTouchListener(
            RecyclerItemClickListener(mActivity, rootView.recyclerView, object : RecyclerItemClickListener.OnItemClickListener {



                override fun onItemClick(view: View, position: Int) {

                    exceptionals[position]



                }

                override fun onItemLongClick(view: View?, position: Int) {

                }


            })
        )
    }

    // Once the list cannot scroll further down, it asks for the next page at offset skip. Clearing
    // canScroll first stops the repeated scroll callbacks at the bottom from sending duplicate
    // requests. onFetchListSuccess opens the gate again only after a full page.
    private fun onScrolled(){

        rootView.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener(){

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1)) {

                    if(isApproval){
                        if(canScroll){
                            canScroll = false
                            callApiApproval("scrolled")
                        }
                    }else{
                        if(canScroll){
                            canScroll = false
                            callApiList("scrolled")
                        }
                    }
                }

            }

        })
    }

    // Listeners are wired here because they look up views through view, which is set only once
    // onCreateView has returned.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onScrolled()

        sortFilterClickListener()
        resetFilterClickListener()
        showResetFilter()
    }

    // Loading waits until the fragment is visible and the hint says it is shown to the user.
    // hasLoadedOnce stops later tab switches from reloading.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisible) {
            if (isVisibleToUser) {
                if (!hasLoadedOnce) {
                    hasLoadedOnce = true
                    // first time the tab becomes visible: load the list once
                    if(isApproval){
                        // The default order column is set here because sendOrderValue starts
                        // empty.
                        sendOrderValue = "id"
                        refreshApproval("cleared")
                    }else{
                        sendOrderValue = "created_at"
                        refreshList("cleared")
                    }


                }
            }
        }
    }

}
