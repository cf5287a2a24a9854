/*
 * Shows a swipeable pager of request details for one request type: exceptional, leave, overtime,
 * overtime requisition, business trip or claim. It opens on the item the caller tapped in a list.
 * The intent extras set the type, tab, filter, sort fields and approval mode, and initExtras turns
 * them into a three-item window around the tapped item, requested from the matching presenter with
 * status "cleared". The callback whose parameter type matches the returned rows stores them in
 * that type's data list and, for "cleared", builds the pager. Swiping onto the first or last page
 * requests one more item with status "scrolled", and the NEXT or PREV tagging decides whether that
 * item is appended or inserted in front.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model.ClaimApprover
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalApprover
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.OvertimeApprover
import com.solroren.lm.wmsmobile.data.model_payload.ClaimApprovalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterClaims
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_payload.Filters
import com.solroren.lm.wmsmobile.data.model_payload.FiltersOvtRequisition
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.FilterBusinessTrips
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BitData
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveListType
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeData
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripContract
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripPresenter
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimContract
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimPresenter
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListContract
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListPresenter
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveContract
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListPresenter
import com.solroren.lm.wmsmobile.ui.overtime.list.OvertimeContract
import com.solroren.lm.wmsmobile.ui.overtime.list.OvertimePresenter
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionContract
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionDetailFragment
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionPresenter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import kotlinx.android.synthetic.main.activity_request_detail.*

class RequestDetailActivity : AppCompatActivity(), ExceptionalListContract.MyView,
    LeaveContract.MyView, OvertimeContract.View, ClaimContract.View,
    OvtRequisitionContract.View, BusinessTripContract.View{

    // There is one backing list per request type, and only the list matching reqType is filled.
    // Its order follows fragmentList and the adapter pages.
    private var dataExceptional = arrayListOf<Exceptional>()
    private var dataLeave = arrayListOf<Leave>()
    private var dataOvt = arrayListOf<Overtime>()
    private var dataClaim = arrayListOf<Claim>()
    private var dataOvtRequisition = arrayListOf<DataOvtRequisition>()
    private var dataBusinessTrip = arrayListOf<BitData>()

    // reqType selects the branch in every when below. Any value other than the five named ones is
    // handled as a claim.
    private var reqType : String? = null
    // This is the one-based position of the tapped item in the caller's list, that is, the
    // "position" extra plus one.
    private var reqPosition : Int? = null

    private var viewPager2Adapter : RequestDetailPagerAdapter? = null
    // Holds the same fragments, in the same order, as the adapter, so its size tells
    // onPageChangeFetch which page is the last one.
    private val fragmentList = arrayListOf<Fragment>()

    private var sortingStatus: String? = null
    private var sendOrderValue: String? = null
    // limit is 3 for the first window, and onPageChangeFetch sets it to 1 before every page fetch.
    // skip holds the offset where the first window starts.
    private var limit: Int? = null
    private var skip: Int? = null
    // Only one of these tab filters is read for a given type. tabIndexString serves exceptional,
    // leave, overtime and claim, tabIndexInt serves overtime requisitions and tabIndexAny serves
    // business trips.
    private var tabIndexString : List<String>? = null
    private var tabIndexInt : List<Int>? = null
    private var tabIndexAny : Any? = null

    // counterNext is added to reqPosition to get the offset of the next item to fetch, and
    // counterPrev minus 3 gives the offset of the previous one. Each NEXT or PREV result moves its
    // counter by one, so the following fetch asks for the neighbour beyond it.
    private var counterNext = 0
    private var counterPrev = 0
    private var isApproval: Boolean = false
    // Records whether the pending "scrolled" fetch was for the NEXT or the PREV side. The
    // callbacks read it when the response arrives.
    private var tagging: String? = null
    // Set when a page fetch starts. It is cleared by the list callbacks, hideProgress and
    // showToast, so a swipe while a fetch is pending does not start a second one.
    private var isFetching = false

    private var filterExceptional : Filters? = null
    private var filterLeave : FilterLeaves? = null
    private var filterOvt : FilterOvertimes? = null
    private var filterClaim : FilterClaims? = null
    // Only the claim branch sets this, and the claim list payload reads it with false as the
    // fallback.
    private var isVerification: Boolean? =null
    private var filterOvtRequisition : FiltersOvtRequisition? = null
    private var filterBusinessTrip : FilterBusinessTrips? = null

    // Each presenter is created lazily, so normally only the one for the opened type is built.
    // onDestroy touches all six.
    private val presenter by lazy { ExceptionalListPresenter(this) }
    private val presenterLeave by lazy { LeaveListPresenter(this)}
    private val presenterOvt by lazy { OvertimePresenter(this)}
    private val presenterClaim by lazy {ClaimPresenter(this)}
    private val presenterOvtRequisition by lazy {OvtRequisitionPresenter(this)}
    private val presenterBusinessTrip by lazy {BusinessTripPresenter(this)}

    // initExtras must run before initButtons, because the title is chosen from the reqType that
    // initExtras reads.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_detail)

        initExtras()
        initButtons()
    }

    private fun initButtons() {
        this.detail_buttonBack.setOnClickListener {
            finish()
        }
        // Unknown or missing types get the claim title, matching the claim fallback in initExtras.
        this.tv_detail_title.text = when (reqType) {
            "exceptional" -> getString(R.string.detail_timesheet)
            "leave" -> getString(R.string.detail_leave)
            "overtime" -> getString(R.string.detail_title_overtime)
            "ovt_requisition" -> getString(R.string.detail_title_overtime_requisition)
            "business_trip" -> getString(R.string.detail_title_business_trip)
            else -> getString(R.string.claim_detail)
        }
    }

    // Reads the extras and starts the first fetch. For example, "position" 4 gives reqPosition 5,
    // skip 3 and limit 3, so the items at offsets 3, 4 and 5 are loaded, with the tapped one in
    // the middle.
    private fun initExtras() {
        reqType= this?.intent?.extras?.getString("type")

        // A missing "position" key reads as 0 through Bundle.getInt, which gives reqPosition 1.
        reqPosition = (this?.intent?.extras?.getInt("position")?.plus(1))
        // When the tapped item is first, the window holds it and the next two items, so the next
        // unloaded item lies two past reqPosition; otherwise it lies one past. For example,
        // reqPosition 1 loads offsets 0 to 2 and the next fetch uses 1 + 2 = 3, while reqPosition
        // 5 loads 3 to 5 and the next fetch uses 5 + 1 = 6.
        counterNext = when(reqPosition){
            1 -> 2
            else -> 1
        }

        // For reqPosition 5 the first previous fetch uses offset 5 - 3 = 2, the item just before
        // the window.
        this.reqPosition?.let { counterPrev = it }
        sortingStatus= this?.intent?.extras?.getString("sortingStatus")
        sendOrderValue = this?.intent?.extras?.getString("sendOrderValue")
        // A missing flag means the user's own requests are shown rather than the approval list.
        isApproval= this.intent?.extras?.getBoolean("isApproval")?:false
        limit = 3
        // The tapped item's zero-based offset is reqPosition - 1, so the window starts one item
        // earlier. The first item has no predecessor, so its window starts at 0.
        skip = when (this.reqPosition!=1){
            true-> this.reqPosition?.minus(2)
            false -> 0
        }

        // Status codes sent as the tab filter, as strings, for exceptional, leave, overtime and
        // claim requests; the own claim "waiting" tab also lists drafts (5). Any tab other than
        // "rejected" or "waiting" maps to "3".
        this.tabIndexString = when(this?.intent?.extras?.getString("tab")){
            "rejected"->{
                listOf("0")
            }
            "waiting" ->{
                // In approval mode the waiting tab asks only for status 2, while the user's own
                // list also covers 1 and 4.
                when(isApproval){
                    true ->{
                        listOf("2")
                    }
                    false->{
                        if (reqType == "claim") listOf("1","2","4","5") else listOf("1","2","4")
                    }
                }
            }
            else -> {
                listOf("3")
            }
        }
        // Every branch reads the filter under the same "filterSubmission" key. Leave reads it as
        // Serializable and casts it; the others read it as Parcelable.
        when(reqType){
            "exceptional"->{
                this.filterExceptional = this?.intent?.extras?.getParcelable("filterSubmission")
                // Status "cleared" makes the callback only fill the data list and then build the
                // pager from it.
                getExceptionals(this.skip!!, "cleared")
            }
            "leave" ->{
                this.filterLeave =
                    this?.intent?.extras?.getSerializable("filterSubmission") as FilterLeaves
                getLeaves(this.skip!!, "cleared")
            }
            "ovt_requisition" ->{
                // Overtime requisitions use integer status codes, and their approval waiting tab
                // asks for 1 instead of the 2 used by the string tabs.
                this.tabIndexInt = when(this?.intent?.extras?.getString("tab")){
                    "rejected"->{
                        listOf(0)
                    }
                    "waiting" ->{
                        when(isApproval){
                            true ->{
                                listOf(1)
                            }
                            false->{
                                listOf(1,2,4)
                            }
                        }
                    }
                    else -> {
                        listOf(3)
                    }
                }
                this.filterOvtRequisition = this.intent?.extras?.getParcelable("filterSubmission")
                // This fetch reads tabIndexInt, so tabIndexInt has to be assigned before the call.
                getOvertimeRequisitions(this.skip!!, "cleared")
            }
            "overtime" ->{
                this.filterOvt = this.intent?.extras?.getParcelable("filterSubmission")
                getOvertimes(this.skip!!, "cleared")
            }
            "business_trip"->{
                // The field is typed Any because the rejected tab in approval mode sends a bare 0,
                // while every other case sends a list.
                this.tabIndexAny = when(this?.intent?.extras?.getString("tab")){
                    "rejected"->{
                        if (!isApproval){
                            listOf(0)
                        }else{
                            0
                        }
                    }
                    "waiting"->{
                        when(isApproval){
                            true -> {
                                listOf(2)
                            }
                            false ->{
                                listOf(1,2,4)
                            }
                        }
                    }
                    else -> {
                        listOf(3)
                    }
                }

                this.filterBusinessTrip = this?.intent?.extras?.getParcelable("filterSubmission")
                // getBusinessTrips forces tabIndexAny and the sort fields to be non-null, so they
                // must already be set at this point.
                getBusinessTrips(this.skip!!, "cleared")
            }
            else -> {
                // Only claims read "isVerification".
                this.isVerification = this?.intent?.extras?.getBoolean("isVerification")
                this.filterClaim =this.intent?.extras?.getParcelable("filterSubmission")
                getClaims(this.skip!!, "cleared")

            }
        }
    }

    // Builds the requisition payload from the shared window fields and the given skip. The status
    // argument is passed through to the presenter unchanged.
    private fun getOvertimeRequisitions(skip: Int, status: String) {
        // The approval mode is sent as a number: 1 for approval, 2 for the user's own list.
        val mIsApproval = when (isApproval) {
            true -> 1
            false -> 2
        }

        val payload = OvtRequisitionListPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            this.filterOvtRequisition,
            this.tabIndexInt?.toMutableList(),
            this.limit,
            skip,
            this.sortingStatus,
            this.sendOrderValue,
            mIsApproval
        )
        // The "cleared" or "scrolled" status passed here is the one fetchIndexResponse later
        // switches on.
        this.presenterOvtRequisition.getOvtRequisitionIndex(payload, status)
    }

    // Both modes use the same payload; only the presenter method differs.
    private fun getOvertimes(skip: Int, status: String) {
        val payload = OvertimeListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            this.tabIndexString,
            this.limit,
            skip,
            this.sendOrderValue,
            this.sortingStatus,
            this.filterOvt
        )
        when (isApproval) {
            false -> this.presenterOvt.apiListWaiting(payload, status)
            true -> this.presenterOvt.apiApprovalWaiting(payload, status)
        }
    }

    // The user's own claims and approval claims use different payload classes. The own-list
    // payload also carries the verification flag and takes the tab list as a new mutable list.
    private fun getClaims(skip: Int, status: String) {

        when(isApproval){
            false -> {
                val payload = ClaimListPayload(
                    PrefsHelperB.cusId,
                    this.filterClaim,
                    this.tabIndexString?.toMutableList(),
                    this.limit,
                    this.sendOrderValue,
                    skip,
                    this.sortingStatus,
                    PrefsHelperB.token,
                    this.isVerification?:false
                )
                this.presenterClaim.apiListWaiting(payload, status)
            }
            true ->{
                val payload = ClaimApprovalPayload(
                    PrefsHelperB.cusId,
                    this.filterClaim,
                    this.tabIndexString,
                    this.limit,
                    this.sendOrderValue,
                    skip,
                    this.sortingStatus,
                    PrefsHelperB.token
                )

                this.presenterClaim.apiApprovalWaiting(payload, status)

            }
        }
    }

    private fun getLeaves(skip: Int, status: String) {
        val payload = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            this.tabIndexString,
            this.limit,
            skip,
            this.sendOrderValue,
            this.sortingStatus,
            this.filterLeave
        )
        when (isApproval) {
            false -> this.presenterLeave.apiListWaiting(payload, status)
            true -> this.presenterLeave.apiApprovalWaiting(payload, status)
        }
    }

    // The limit is passed as text here, for example "3" for the first window and "1" for page
    // fetches.
    private fun getExceptionals(skip: Int, status: String) {
        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            this.tabIndexString,
            this.limit.toString(),
            skip,
            this.sendOrderValue,
            this.sortingStatus,
            this.filterExceptional
        )

        when(isApproval){
            false -> {
                this.presenter.apiListWaiting(payload, status)
            }
            true ->{
                this.presenter.apiApprovalWaiting(payload, status)
            }
        }
    }

    // Both branches build the same payload, with false as the fourth argument, and differ only in
    // calling apiList or apiApproval.
    private fun getBusinessTrips(skip: Int, status: String) {
        when(isApproval){
            false -> {
                val payload = BusinessTripListPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    this.filterBusinessTrip,
                    this.tabIndexAny!!,
                    false,
                    this.limit!!,
                    this.sendOrderValue!!,
                    skip,
                    this.sortingStatus!!,
                    PrefsHelperB.token!!
                )
                this.presenterBusinessTrip.apiList(payload, status)
            }
            true ->{
                val payload = BusinessTripListPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    this.filterBusinessTrip,
                    this.tabIndexAny!!,
                    false,
                    this.limit!!,
                    this.sendOrderValue!!,
                    skip,
                    this.sortingStatus!!,
                    PrefsHelperB.token!!
                )
                this.presenterBusinessTrip.apiApproval(payload, status)
            }
        }
    }

    // Called from the "cleared" callbacks after the first window is stored. It builds the
    // fragments, hands them to a new adapter, registers the page listener and opens the tapped
    // item.
    private fun initViewPager() {
        requestFragment()
        // ViewPager2 keeps up to 50 pages alive on each side of the current one, so pages added by
        // paging are not recreated when the user swipes back.
        this.request_view_pager.offscreenPageLimit = 50
        this.viewPager2Adapter = RequestDetailPagerAdapter(this)

        this.request_view_pager.adapter = this.viewPager2Adapter
        fragmentList.forEach {
            this.viewPager2Adapter?.add(it)
        }

        // Every page selection goes through onPageChangeFetch, which acts only on the first and
        // last pages.
        this.request_view_pager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                onPageChangeFetch(position)
            }
        })
        // The tapped item sits at page 1, the middle of the window, unless it is the list's first
        // item, which sits at page 0.
        this.request_view_pager.setCurrentItem(when(reqPosition){1->0
        else->1}, false)
    }

    // Fetches one neighbour when the user lands on an edge page. With reqPosition 5, counterNext 1
    // and counterPrev 5, the last page asks for offset 6 and page 0 asks for offset 2. After one
    // result on each side, the next requests use 7 and 1.
    private fun onPageChangeFetch(position: Int) {
        // A swipe during a pending fetch is dropped, and that edge page is not fetched again until
        // it is selected again.
        if (isFetching) return
        val skipNext = reqPosition?.plus(counterNext)
        val skipPrev = counterPrev.minus(3)
        // From here on, every request asks for a single item.
        this.limit = 1
        // The last-page branch is checked first, so with only one page just NEXT fetches happen.
        when (position + 1) {
            fragmentList.size -> {
                this.tagging = "NEXT"
                this.isFetching = true
                when(reqType) {
                    "exceptional"->{
                        getExceptionals(skipNext!!, "scrolled")
                    }
                    "leave"->{
                        getLeaves(skipNext!!, "scrolled")
                    }
                    "ovt_requisition"->{
                        getOvertimeRequisitions(skipNext!!, "scrolled")
                    }
                    "overtime" ->{
                        getOvertimes(skipNext!!, "scrolled")
                    }
                    "business_trip"->{
                        getBusinessTrips(skipNext!!, "scrolled")
                    }
                    else->{
                        getClaims(skipNext!!, "scrolled")
                    }
                }
            }
            1 -> {
                // An offset below 0 means the list's first item is already shown, so no previous
                // fetch starts.
                if (skipPrev >= 0) {
                    this.tagging = "PREV"
                    this.isFetching = true
                    when(reqType) {
                        "exceptional"->{
                            getExceptionals(skipPrev, "scrolled")
                        }
                        "leave"->{
                            getLeaves(skipPrev, "scrolled")
                        }
                        "ovt_requisition"->{
                            getOvertimeRequisitions(skipPrev, "scrolled")
                        }
                        "overtime" ->{
                            getOvertimes(skipPrev, "scrolled")
                        }
                        "business_trip"->{
                            getBusinessTrips(skipPrev, "scrolled")
                        }
                        else->{
                            getClaims(skipPrev, "scrolled")
                        }
                    }
                }
            }
            else -> { /* Do Nothing */ }
        }
    }

    // Builds one fragment per stored item, in the data list's order, passing the item's id under a
    // key specific to the type. Claims and business trips also get the approval flag. isFirst is
    // true only for the item whose zero-based index equals reqPosition.
    private fun requestFragment() {
        when(reqType){
            "exceptional"->{
                this.dataExceptional.forEachIndexed { i, dataExceptional ->
                    val fragment_ex = ExceptionalDetailFragment().apply {
                        val args = Bundle().apply {
                            putString("excId", dataExceptional.excId)
                            putBoolean("isFirst", reqPosition == i)
                        }
                        this.arguments = args
                    }
                    this@RequestDetailActivity.fragmentList.add(fragment_ex)
                }
            }
            "leave"->{
                this.dataLeave.forEachIndexed { i, dataLeave ->
                    val fragment_lv = LeaveDetailFragment().apply {
                        val args = Bundle().apply {
                            putString("leaveId", dataLeave.leaveId)
                            putBoolean("isFirst", reqPosition == i)
                        }
                        this.arguments = args
                    }
                    this@RequestDetailActivity.fragmentList.add(fragment_lv)
                }
            }
            "ovt_requisition"->{
                this.dataOvtRequisition.forEachIndexed { i, dataOvtRequisition ->
                    val fragment_ovt_requisition = OvtRequisitionDetailFragment().apply {
                        val args = Bundle().apply {
                            putInt("ovtReqId", dataOvtRequisition.id)
                            putBoolean("isFirst", reqPosition == i)
                        }
                        this.arguments = args
                    }
                    this@RequestDetailActivity.fragmentList.add(fragment_ovt_requisition)
                }
            }
            "overtime" ->{
                this.dataOvt.forEachIndexed { i, dataOvt ->
                    val fragment_ovt = OvertimeDetailFragment().apply {
                        val args = Bundle().apply {
                            putString("ovtId", dataOvt.id)
                            putBoolean("isFirst", reqPosition == i)
                        }
                        this.arguments = args
                    }
                    this@RequestDetailActivity.fragmentList.add(fragment_ovt)
                }
            }
            "business_trip" ->{
                this.dataBusinessTrip.forEachIndexed { i, data ->
                    val fragment_bit = BusinessTripDetailFragment().apply {
                        val args = Bundle().apply {
                            putInt("bitId", data.id)
                            putBoolean("isApproval", isApproval)
                            putBoolean("isFirst", reqPosition == i)
                        }
                        this.arguments = args
                    }
                    this@RequestDetailActivity.fragmentList.add(fragment_bit)
                }
            }
            else -> {
                this.dataClaim.forEachIndexed { i, dataClaim ->
                    val fragment_claim = ClaimDetailFragment().apply {
                        val args = Bundle().apply {
                            putString("claimId", dataClaim.id)
                            putBoolean("isApproval", isApproval)
                            putBoolean("isFirst", reqPosition == i)
                        }
                        this.arguments = args
                    }
                    this@RequestDetailActivity.fragmentList.add(fragment_claim)
                }
            }
        }
    }


    // Reading each lazy presenter here creates any that was never used, just before its onDestroy
    // is called.
    override fun onDestroy() {
        super.onDestroy()
        this.presenter.onDestroy()
        this.presenterClaim.onDestroy()
        this.presenterLeave.onDestroy()
        this.presenterOvt.onDestroy()
        this.presenterOvtRequisition.onDestroy()
        this.presenterBusinessTrip.onDestroy()
    }

    // With "cleared", every item is appended to the data list and then the pager is built. With
    // "scrolled", each item becomes a new page, at the end for NEXT or at the front for PREV. An
    // empty response only clears isFetching, so an empty first window builds no pager.
    override fun fetchIndexResponse(data: List<DataOvtRequisition>, status: String) {
        this.isFetching = false
        if (data.isNotEmpty()) {
            data.forEach {  dataOvtRequisition->
                this@RequestDetailActivity.apply {

                    when (status) {
                        "scrolled" -> {
                            when (tagging) {
                                "NEXT" -> {
                                    // Moves the next offset one further, so the following NEXT
                                    // fetch asks for the item after this one.
                                    this.counterNext++
                                    this.dataOvtRequisition.add(dataOvtRequisition)
                                    val fragment = OvtRequisitionDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putInt("ovtReqId", dataOvtRequisition.id)
                                            putBoolean("isFirst", true)
                                        }
                                        this.arguments = args
                                    }
                                    this.fragmentList.add(fragment)

                                    // The adapter gets the same fragment instance as fragmentList,
                                    // so the page count and fragmentList.size stay equal.
                                    this.viewPager2Adapter?.add(fragment)
                                }
                                "PREV" -> {
                                    // Moves the previous offset one back, so the following PREV
                                    // fetch asks for the item before this one.
                                    this.counterPrev--
                                    this.dataOvtRequisition.add(0, dataOvtRequisition)
                                    // The new page is inserted at index 0 of the adapter and of
                                    // fragmentList, so every existing page shifts right by one.
                                    this.viewPager2Adapter?.addIndex(
                                        0, OvtRequisitionDetailFragment().apply {
                                            val args = Bundle().apply {
                                                putInt("ovtReqId", dataOvtRequisition.id)
                                                putBoolean("isFirst", true)
                                            }
                                            this.arguments = args
                                        }.also { this@RequestDetailActivity.fragmentList.add(0, it) })
                                    // After the insert, the page that was on screen sits at index
                                    // 1, and selecting it without animation keeps the user on the
                                    // same item.
                                    this.request_view_pager.setCurrentItem(1, false)
                                }
                                else -> { }
                            }

                        }
                        else -> {
                            this.dataOvtRequisition.add(dataOvtRequisition)

                        }
                    }
                }
            }

            when (status) {
                "cleared" -> {
                    this.initViewPager()
                }
                else -> { /* Do Nothing */ }
            }
        }
    }

    // Converts each overtime row into an Overtime with its own approver list, then stores and
    // pages it the same way as the requisition callback. A null reason becomes an empty string,
    // and the status is passed as text.
    override fun onFetchListSuccessOvt(
        data: List<OvertimeData>,
        approvers: List<Approvers>?,
        status: String
    ) {
        this.isFetching = false
        if (data.isNotEmpty()) {
            data.forEach { overtimeData ->
                val approvers = arrayListOf<OvertimeApprover>()
                approvers.clear()

                if (overtimeData.approver.isNotEmpty()){
                    overtimeData.approver.forEach {
                        approvers.add(
                            OvertimeApprover(
                                it.name,
                                it.accountId,
                                it.approvedDate,
                                it.approvedStatus,
                                it.approvedNote
                            )
                        )
                    }
                }

                // The "Overtime" label and the final false are the same for every item. isApproval
                // is copied from the screen's mode.
                val overtime = Overtime(
                    overtimeData.otId.toString(), overtimeData.otToken, overtimeData.uName,
                    overtimeData.otReason ?:"", approvers, "Overtime", overtimeData.otDate,
                    overtimeData.otStartTime, overtimeData.otEndTime, overtimeData.otStatus.toString(),
                    overtimeData.duration, overtimeData.createdAt, overtimeData.approvedBy, overtimeData.approvedLevel,
                    isApproval, false)

                this@RequestDetailActivity.apply {

                    when (status) {
                        "scrolled" -> {
                            when (tagging) {
                                "NEXT" -> {
                                    this.counterNext++
                                    this.dataOvt.add(overtime)
                                    val fragment = OvertimeDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putString("ovtId", overtime.id)
                                            putBoolean("isFirst", true)
                                        }
                                        this.arguments = args
                                    }
                                    this.fragmentList.add(fragment)

                                    this.viewPager2Adapter?.add(fragment)
                                }
                                "PREV" -> {
                                    this.counterPrev--
                                    this.dataOvt.add(0, overtime)
                                    this.viewPager2Adapter?.addIndex(
                                        0, OvertimeDetailFragment().apply {
                                            val args = Bundle().apply {
                                                putString("ovtId", overtime.id)
                                                putBoolean("isFirst", true)
                                            }
                                            this.arguments = args
                                        }.also { this@RequestDetailActivity.fragmentList.add(0, it) })
                                    // Keeps the user on the item they were viewing, which moved
                                    // from index 0 to 1.
                                    this.request_view_pager.setCurrentItem(1, false)
                                }
                                else -> { }
                            }

                        }
                        else -> {
                            this.dataOvt.add(overtime)

                        }
                    }
                }
            }

            when (status) {
                "cleared" -> {
                    this.initViewPager()
                }
                else -> { /* Do Nothing */ }
            }
        }
    }

    // Converts leave rows into Leave items. type lists the leave types with their attachment rule
    // and sets whether an attachment is required.
    override fun onFetchSuccessList(
        datas: List<LeaveData>,
        approvers: List<Approvers>?,
        type: List<LeaveListType>?,
        status: String
    ) {
        this.isFetching = false
        if (datas.isNotEmpty()) {
            datas?.forEach { data ->
                val Approvers: ArrayList<LeaveApprover> = arrayListOf<LeaveApprover>()
                Approvers.clear()

                if (data.approver.isNotEmpty()){
                    data.approver.forEach {
                        Approvers.add(LeaveApprover(
                            it.name,
                            it.accountId,
                            it.approvedDate,
                            it.approvedStatus,
                            it.approvedNote
                        ))
                    }
                }

                // For example, start and end of "08:00" give "08:00", while "08:00" and "12:00"
                // give "08:00 - 12:00".
                val mLeaveDayTime =
                    if (data.leaveStartTime == data.leaveEndTime) data.leaveStartTime
                    else "${data.leaveStartTime} - ${data.leaveEndTime}"

                val mLeave =
                    Leave(
                        data.leaveId.toString(),
                        data.leaveBy,
                        data.name,
                        data.duration.toString(),
                        data.leaveDesc?:"",
                        Approvers,
                        data.leaveDate,
                        data.leaveType,
                        data.leaveTypeId,
                        data.leaveDayType,
                        mLeaveDayTime,
                        data.leaveStartTime,
                        data.leaveEndTime,
                        data.leaveToken,
                        data.leaveStatus,
                        data.status?:"",
                        data.approvedBy,
                        data.approvedLevel,
                        data.leaveDocFile ?:"",
                        data.fileUrl ?:"",
                        when(type){
                            null-> false
                            else->{
                                // The flag comes from the leave type whose type equals the row's
                                // leaveType. If several match, the last one wins, and no match or
                                // a null type list gives false.
                                var require : Boolean = false
                                type.forEach {listType->
                                    if (listType.type == data.leaveType){
                                        require = listType.required_attachment == "Y"
                                    }
                                }
                                require
                            }
                        },
                        isApproval,
                        false
                    )

                this@RequestDetailActivity.apply {
                    when (status) {
                        "scrolled" -> {
                            when (tagging) {
                                "NEXT" -> {
                                    this.counterNext++
                                    this.dataLeave.add(mLeave)
                                    val fragment = LeaveDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putString("leaveId", mLeave.leaveId)
                                            putBoolean("isFirst", true)
                                        }
                                        this.arguments = args
                                    }
                                    this.fragmentList.add(fragment)
                                    this.viewPager2Adapter?.add(fragment)
                                }
                                "PREV" -> {
                                    this.counterPrev--
                                    this.dataLeave.add(0, mLeave)
                                    this.viewPager2Adapter?.addIndex(
                                        0, LeaveDetailFragment().apply {
                                            val args = Bundle().apply {
                                                putString("leaveId", mLeave.leaveId)
                                                putBoolean("isFirst", true)
                                            }
                                            this.arguments = args
                                        }.also { this@RequestDetailActivity.fragmentList.add(0, it) })
                                    // Keeps the user on the leave they were viewing after the
                                    // insert at index 0.
                                    this.request_view_pager.setCurrentItem(1, false)
                                }
                                else -> { }
                            }
                        }
                        else -> {
                            this.dataLeave.add(mLeave)
                        }
                    }
                }

            }

            // Only the first window builds the pager; "scrolled" results were already added as
            // pages above.
            if (status == "cleared"){
                this.initViewPager()
            }

        }

    }

    // Calls the contract's default implementation first, then converts and stores the exceptional
    // rows like the other callbacks.
    override fun onFetchListSuccess(
        datas: List<ExceptionalData>,
        approvers: List<Approvers>?,
        status: String
    ) {
        super<ExceptionalListContract.MyView>.onFetchListSuccess(datas, approvers, status)
        this.isFetching = false
        if (datas.isNotEmpty()){
            datas.forEach { ex->
                val approvers = arrayListOf<ExceptionalApprover>()
                approvers.clear()

                // There is no emptiness check here, so an empty approver list just gives an empty
                // converted list.
                ex.approver.forEach {
                    approvers.add(
                        ExceptionalApprover(
                            it.name,
                            it.accountId,
                            it.approvedDate,
                            it.approvedStatus,
                            it.approvedNote
                    ))
                }

                // The approval status goes in twice, once as text and once as returned.
                val exceptional =
                    Exceptional(ex.excId.toString(), ex.uName,
                        ex.excDescription, approvers, ex.excTypeName, ex.excDate, ex.excStart, ex.excEnd,
                        ex.excApprovalStatus.toString(), ex.excToken, ex.excApprovalStatus, ex.createdAt,
                        ex.approvedBy, ex.approvedLevel, isApproval, false,
                        ex.excStartLocation, ex.excEndLocation
                    )

                this@RequestDetailActivity.apply {

                    when(status){
                        "scrolled" ->{
                            // This when has no else branch, so a tagging other than NEXT or PREV
                            // adds nothing.
                            when(tagging){
                                "NEXT"->{
                                    this.counterNext++
                                    this.dataExceptional.add(exceptional)
                                    val fragment = ExceptionalDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putString("excId", exceptional.excId)
                                            putBoolean("isFirst", true)
                                        }
                                        this.arguments= args
                                    }
                                    this.fragmentList.add(fragment)
                                    this.viewPager2Adapter?.add(fragment)
                                }
                                "PREV"->{
                                    this.counterPrev--
                                    this.dataExceptional.add(0, exceptional)
                                    this.viewPager2Adapter?.addIndex(0, ExceptionalDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putString("excId", exceptional.excId)
                                            putBoolean("isFirst", true)
                                        }
                                        this.arguments= args
                                    }.also { this@RequestDetailActivity.fragmentList.add(0, it) })
                                    // Keeps the user on the exceptional request they were viewing
                                    // after the insert at index 0.
                                    this.request_view_pager.setCurrentItem(1, false)
                                }
                            }


                        }
                        else->{
                            this.dataExceptional.add(exceptional)

                        }
                    }



                }

            }


            when(status){
                "cleared"->{
                    this@RequestDetailActivity.initViewPager()
                }
                else-> { }
            }

        }

    }

    // Converts claim rows. The padding below gives every claim at least three approvers.
    override fun fetchDataList(data: List<ClaimData>,approvers: List<Approvers>?, status: String) {
        this.isFetching = false
        if (data.isNotEmpty()){
            data.forEach { claimData ->
                val approvers : ArrayList<ClaimApprover> = arrayListOf<ClaimApprover>()
                approvers.clear()

                if (claimData.approvers.isNotEmpty()){
                    claimData.approvers.forEach {
                        approvers.add(
                            ClaimApprover(
                            it.name,
                            it.accountId,
                            it.approvedDate,
                            it.approvedStatus,
                            it.approvedNote
                        ))
                    }
                    // Pad the approver list to three entries
                    when(approvers.size){
                        // One approver gets two placeholders and two get one. Three or more are
                        // left as they are.
                        1 -> {
                            for (i in 0..1){
                                approvers.add(ClaimApprover("-", 0, "-", 1, "-"))
                            }
                        }
                        2 ->{
                            approvers.add(ClaimApprover("-", 0, "-", 1, "-"))
                        }
                    }

                }else{
                    // No approvers at all gives three placeholder entries.
                    for (i in 0..2){
                        approvers.add(ClaimApprover("-", 0, "-", 1, "-"))
                    }
                }



                // The sixth argument is always an empty list and the last two flags are false. A
                // null claimToken becomes an empty string.
                val claim  =
                    Claim(claimData.id.toString(), claimData.claimToken?:"", claimData.uName, approvers,
                        claimData.verifyData, emptyList(), claimData.claimDate,
                        claimData.claimCode, claimData.approvalStatus, claimData.currency,
                        claimData.totalAmountIDR,claimData.totalAmountUSD, claimData.approvedBy,
                        claimData.approvedLevel, claimData.claimVerified, isApproval, false, false)


                this@RequestDetailActivity.apply {

                    when(status){
                        "scrolled" ->{
                            when(tagging){
                                "NEXT"->{
                                    this.counterNext++
                                    this.dataClaim.add(claim)
                                    val fragment = ClaimDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putString("claimId",claim.id)
                                            putBoolean("isApproval",isApproval)
                                            putBoolean("isFirst",true)
                                        }
                                        this.arguments= args
                                    }
                                    this.fragmentList.add(fragment)
                                    this.viewPager2Adapter?.add(fragment)
                                }
                                "PREV"->{
                                    this.counterPrev--
                                    this.dataClaim.add(0, claim)
                                    this.viewPager2Adapter?.addIndex(0, ClaimDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putString("claimId",claim.id)
                                            putBoolean("isApproval",isApproval)
                                            putBoolean("isFirst",true)
                                        }
                                        this.arguments= args
                                    }.also { this@RequestDetailActivity.fragmentList.add(0, it) })
                                    // Keeps the user on the claim they were viewing after the
                                    // insert at index 0.
                                    this.request_view_pager.setCurrentItem(1, false)
                                }
                            }


                        }
                        else->{
                            this.dataClaim.add(claim)


                        }
                    }



                }

            }


            when(status){
                "cleared"->{
                    this@RequestDetailActivity.initViewPager()
                }
                else-> { }
            }

        }
    }

    // Business trip rows are stored as they come, without conversion. Paging follows the other
    // callbacks, and the approval flag is passed into each fragment's arguments.
    override fun resolveApiList(response: BusinessTripListResponse, status: String) {
        this.isFetching = false
        if (response.data.isNotEmpty()){
            response.data.forEach { bit->
                this@RequestDetailActivity.apply {

                    when(status){
                        "scrolled" ->{
                            when(tagging){
                                "NEXT"->{
                                    this.counterNext++
                                    this.dataBusinessTrip.add(bit)
                                    val fragment = BusinessTripDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putInt("bitId",bit.id)
                                            putBoolean("isApproval",isApproval)
                                            putBoolean("isFirst",true)
                                        }
                                        this.arguments= args
                                    }
                                    this.fragmentList.add(fragment)
                                    this.viewPager2Adapter?.add(fragment)
                                }
                                "PREV"->{
                                    this.counterPrev--
                                    this.dataBusinessTrip.add(0, bit)
                                    this.viewPager2Adapter?.addIndex(0, BusinessTripDetailFragment().apply {
                                        val args = Bundle().apply {
                                            putInt("bitId",bit.id)
                                            putBoolean("isApproval",isApproval)
                                            putBoolean("isFirst",true)
                                        }
                                        this.arguments= args
                                    }.also { this@RequestDetailActivity.fragmentList.add(0, it) })
                                    // Keeps the user on the trip they were viewing after the
                                    // insert at index 0.
                                    this.request_view_pager.setCurrentItem(1, false)
                                }
                            }

                        }
                        else->{
                            this.dataBusinessTrip.add(bit)

                        }
                    }



                }

            }


            when(status){
                "cleared"->{
                    this@RequestDetailActivity.initViewPager()
                }
                else-> { }
            }

        }
    }

    // Contract callbacks this screen does not use
    override fun callApiApproval(status: String) {}

    override fun callApiList() {}

    override fun callApiList(status: String) {}

    override fun clearList() {}

    override fun dismissBottom() {}

    override fun dismissFirstClick() {}

    override fun finishActivityAdd() {}

    override fun hideAddDialog() {}

    override fun hideDeleteDialog() {}

    override fun hideDialogApprove() {}

    override fun hideDialogDelete() {}

    override fun hideDialogReject() {}

    override fun hideDialogRevise() {}

    override fun hideEditDialog() {}

    override fun hideLoadingDialog() {}

    override fun hideMessageEmpty() {}

    // The list presenters hide their progress once a request has ended, with or without data.
    override fun hideProgress() {
        this.isFetching = false
    }

    override fun openImageDialog(url: String) {}

    override fun refreshApproval(status: String) {}

    override fun refreshList() {}

    override fun refreshList(status: String) {}

    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {}

    override fun sendEmail(payload: EmailPayload) {}

    override fun sendNotif(payload: NotifPayload) {}

    override fun showLoadingDialog() {}

    override fun showMesssageEmpty() {}

    override fun showProgress() {}

    // A failed business trip request only reports through a toast.
    override fun showToast(message: String) {
        this.isFetching = false
    }
}
