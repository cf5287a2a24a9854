/*
 * Shows a team's attendance rows for a date range in a list, lets the user narrow them with a
 * separate filter screen, and opens a per-day detail view for a tapped row. onCreateView reads the
 * filter option lists from the fragment arguments, sets up the list, works out today's date and
 * sends the team attendance request. The response is parsed into monthliesTemp and then filtered
 * by department, then employee, then attendance type. The result is copied into monthlies, the
 * list the adapter shows. The filter screen's result either reloads with the chosen day and
 * selections or resets to today, and the host activity must be TeamActivity because that path
 * casts to it.
 */
package com.solroren.lm.wmsmobile.ui.team

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Monthly
import com.solroren.lm.wmsmobile.data.model.Record
import com.solroren.lm.wmsmobile.data.model_payload.AttendanceTeamPayload
import com.solroren.lm.wmsmobile.data.model_response.MemberSelectResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.CardAttendanceAdapter
import com.solroren.lm.wmsmobile.ui.attendance.AttendanceRecordAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.text.Charsets

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A fragment whose fields hold both the query state (date range and filter selections) and the
 * lists of the data pipeline; every reload goes through retrofitListAttendance, which reads that
 * state at call time.
 */
class TeamAttendanceActivity : BaseFragment() {

    private lateinit var rootView: View
    /**
     * Set in onAttach and used as the context for the list, toasts and dialogs, so it must not be
     * read before the fragment is attached.
     */
    private lateinit var mActivity: Activity

    /**
     * Becomes true when the filter screen returns with a filter applied; it is sent back to that
     * screen and passed to the host to decide whether the reset control shows.
     */
    private var isFiltered = false
    private var hasLoadedOnce = true
    private var adapter: AttendanceRecordAdapter? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Start date in yyyy-MM-dd, sent as the first entry of the request's date list; null means
     * retrofitListAttendance falls back to today's getDateNow.
     */
    private var firstDay: String? = null
    private var lastDay: String? = null

    private var date: String? = null
    /**
     * Together with tokenPerday and date, these are the parameters of the per-day record request,
     * captured when a row is tapped.
     */
    private var accountIdPerday: String? = null
    private var tokenPerday: String? = null
    private var dateTag: String? = null
    private var dateTake: String? = null

    private var dialogOK: AlertDialog? = null
    private var dialogPreview: AlertDialog? = null
    private var dialogFilter: androidx.appcompat.app.AlertDialog? = null
    /**
     * The team list call in flight, kept so a newer reload can cancel it before starting its own.
     */
    private var listCall: Call<ResponseBody>? = null

    /**
     * getDateLast and getDateNow are both set by setInitialDate to today's date in yyyy-MM-dd and
     * serve as defaults and reset values for the range.
     */
    private var getDateLast: String? = null
    private var getDateNow:String? = null

    /**
     * End date of the range, sent as the second entry of the request's date list.
     */
    private var realLastDay: String? = null
    private var formattedRealNumber: String? = null

    private val prefs: PrefsHelper by lazy { PrefsHelper(activity as Context) }

    /**
     * monthliesTemp is the working list: it is filled from the response and then replaced by each
     * filter step. monthlies is the instance handed to the adapter, and the code only clears and
     * refills it, then notifies the adapter.
     */
    private var monthliesTemp = ArrayList<Monthly>()
    private var monthlies = ArrayList<Monthly>()
    /**
     * Shared with the CardAttendanceAdapter of the preview dialog; retrofitListRecordPerday clears
     * and refills it for each opened day.
     */
    private val records: ArrayList<Record> = ArrayList()
    private val listResource = ArrayList<String>()

    /**
     * The saveType, saveEmp and saveSite name and id lists come from the fragment arguments and
     * are forwarded unchanged to the filter screen as its option lists.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()
    /**
     * The fromCache lists are the selections returned by the filter screen: department names here,
     * employee account ids below, and site ids that are sent as integers in the request.
     */
    private var fromCacheTypeNames = ArrayList<String>()

    private var saveEmpNames = ArrayList<String>()
    private var saveEmpIds = ArrayList<String>()
    private var fromCacheEmployee = ArrayList<String>()

    private var saveSiteNames = ArrayList<String>()
    private var saveSiteIds = ArrayList<String>()
    private var fromCacheSite = ArrayList<String>()

    /**
     * Search texts that make a round trip to the filter screen so it can show them again; this
     * fragment does not filter on them.
     */
    private var textDepartmentTemp = ""
    private var textEmployeeTemp = ""
    private var textSiteTemp = ""

    /**
     * An empty value means no type filter; "LATE" and "NO RECORD" pick subsets in checkTypeCaches.
     */
    private var fromCacheAtdType = ""

    override fun dismissButtonDialog() {
        TODO("not implemented")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context of a fragment hosted by an activity is that activity, so this cast holds for
        // normal hosting.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.activity_team_attendance, container, false)

        // The non-null assertions mean that when arguments exist, all six list keys must be
        // present, or a NullPointerException is thrown here.
        if (arguments != null) {
            saveTypeNames = arguments!!.getStringArrayList("arg_type_names")!!
            saveTypeIds = arguments!!.getStringArrayList("arg_type_ids")!!

            saveEmpNames = arguments!!.getStringArrayList("arg_type_names_mem")!!
            saveEmpIds = arguments!!.getStringArrayList("arg_type_ids_mem")!!

            saveSiteNames = arguments!!.getStringArrayList("arg_site_name")!!
            saveSiteIds = arguments!!.getStringArrayList("arg_site_ids")!!
        }

        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        rootView.findViewById<RecyclerView>(R.id.rvTeam).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.rvTeam).addOnItemTouchListener(
            RecyclerItemClickListener(
                mActivity,
                rootView.findViewById<RecyclerView>(R.id.rvTeam),
                object: RecyclerItemClickListener.OnItemClickListener {
                    // position indexes monthlies, the filtered list the adapter shows, so the
                    // tapped row and the data read here match.
                    override fun onItemClick(view: View, position: Int) {

                        val data = monthlies[position]

                        accountIdPerday = data.attAccount
                        tokenPerday = data.attIdToken

                        val attDate = data.attDate
                        // The date is held in display form here and converted back to yyyy-MM-dd
                        // in startDialogPreviewSwipe before the record request uses it.
                        date = if(attDate != null){
                            DateUtils.parse(attDate, "yyyy-MM-dd", "EEE, dd MMM yyyy")
                        } else {
                            "-"
                        }

                        // An empty timeIn marks a day without a clock-in; rows built by the loader
                        // always have a non-null timeIn because JSONObject.getString never returns
                        // null.
                        if (data.timeIn!!.isEmpty()) {

                            // status holds the member's name, which the loader takes from
                            // att_mem_name, so the message names the member and the day.
                            val message = getString(R.string.no_attendance_record) + " for ${data.status} on ${DateUtils.parse(attDate, "yyyy-MM-dd", "dd MMM yyyy")}"
                            dialogOK(message)

                        } else {
                            startDialogPreviewSwipe()
                        }
                    }

                    override fun onItemLongClick(view: View?, position: Int) {}
                })
        )

        // The adapter is built once over monthlies; later loads change the list's contents and
        // call notifyDataSetChanged instead of creating a new adapter.
        adapter = AttendanceRecordAdapter(monthlies, mActivity)
        rootView.findViewById<RecyclerView>(R.id.rvTeam).adapter = adapter

        // setInitialDate must run first, so that getDateNow and getDateLast exist when the request
        // falls back to them.
        setInitialDate()
        retrofitListAttendance()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView's body, after rootView has been returned and the
        // view is in place.
        initFilter()
    }

    /**
     * Sends the current dates, selections, search texts and option lists so the filter screen can
     * show the present state; the start date falls back to today when firstDay is unset.
     */
    fun goToFilterAttendance() {
        val intent = Intent(mActivity, TeamAttendanceFilterActivity::class.java)
        val dateStart = firstDay
        if(dateStart == null) {
            intent.putExtra("arg_date_start", getDateNow)
        } else {
            intent.putExtra("arg_date_start", dateStart)
        }
        intent.putExtra("arg_is_filter", isFiltered)
        intent.putExtra("arg_type_names", saveTypeNames)
        intent.putExtra("arg_type_ids", saveTypeIds)
        intent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)

        intent.putExtra("arg_type_names_mem", saveEmpNames)
        intent.putExtra("arg_type_ids_mem", saveEmpIds)

        intent.putExtra("arg_text_search_1", textDepartmentTemp)
        intent.putExtra("arg_text_search_2", textEmployeeTemp)
        intent.putExtra("arg_text_search_3", textSiteTemp)

        intent.putExtra("arg_atd_type", fromCacheAtdType)

        intent.putStringArrayListExtra("arg_type_cache_names_mem", fromCacheEmployee)

        intent.putExtra("arg_site_name", saveSiteNames)
        intent.putExtra("arg_site_ids", saveSiteIds)
        intent.putStringArrayListExtra("arg_site_cache_name", fromCacheSite)
        // The result comes back to onActivityResult, which matches this same request code.
        startActivityForResult(intent, TEAM_FILTER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed result from the filter screen is handled; a cancelled screen leaves the
        // current list and filters unchanged.
        if (requestCode == TEAM_FILTER && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                isFiltered = data.getBooleanExtra("arg_is_filter", false)
                // The search texts are stored whether or not a filter was applied, so the next
                // visit to the filter screen shows them again.
                textDepartmentTemp = data.getStringExtra("arg_text_search_1").orEmpty()
                textEmployeeTemp = data.getStringExtra("arg_text_search_2").orEmpty()
                textSiteTemp = data.getStringExtra("arg_text_search_3").orEmpty()
                if (isFiltered) {
                    // Lists missing from the result become empty lists inside reloadFilter, which
                    // means no filter on that field.
                    reloadFilter(
                        data.getStringExtra("arg_date_start"),
                        data.getStringArrayListExtra("arg_type_cache_names"),
                        data.getStringArrayListExtra("arg_type_cache_names_mem"),
                        data.getStringArrayListExtra("arg_site_cache_name"),
                        data.getStringExtra("arg_atd_type").orEmpty()
                    )
                    (activity as TeamActivity).setIsFilter(View.VISIBLE)
                } else {
                    resetFilter()
                }
            }
            // Runs after either branch, and also when data is null, so the host's reset control
            // always matches the current isFiltered.
            showResetFilter()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
        }
    }

    /**
     * Switches between the list and the no-data panel based on monthlies alone, the list actually
     * shown.
     */
    private fun checkIfEmpty(){
        if(monthlies.isNotEmpty()){
            rootView.findViewById<RecyclerView>(R.id.rvTeam).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
            rootView.findViewById<RecyclerView>(R.id.rvTeam).visibility = View.GONE
        }
    }

    /**
     * Suppressed because AlertDialog.Builder.setView with padding values is marked as restricted
     * in appcompat.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String?){

        val ctx = context
        // context is null once the fragment is detached; then no dialog is shown.
        if(ctx != null) {
            val dialogBuilder = AlertDialog.Builder(ctx, R.style.ActionThemeDialog)
            val view = layoutInflater.inflate(R.layout.dialog_ok, null)
            dialogBuilder.setView(view, 25, 20, 25, 20)

            dialogOK = dialogBuilder.create()
            dialogOK?.run {
                window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )
            }
            dialogOK?.show()

            // The message and button are set after show(); this works because the inflated view is
            // the dialog's own content.
            view.findViewById<TextView>(R.id.tvMessage).text = message
            view.findViewById<Button>(R.id.btn_yes).setOnClickListener { dialogOK?.dismiss() }
        }

    }

    /**
     * Returns the period label's current text; setInitialDate compares it with the literal "null"
     * to decide whether to fill it.
     */
    private fun getDatePeriode(): String {
        return rootView.findViewById<TextView>(R.id.tvDatePeriode).text.toString()
    }

    private fun getDatePeriode2(): String {
        return rootView.findViewById<TextView>(R.id.tvDatePeriode2).text.toString()
    }

    /**
     * Built from the state captured on row tap; it is called again in the error path so the logged
     * payload matches the one sent.
     */
    private fun getParamRecord(): HashMap<String, String?> {
        val param = hashMapOf(
                "token" to tokenPerday,
                "account_id" to accountIdPerday,
                "date_time" to date
        )
        Log.d(TAG, "getParamRecord $param")
        return param
    }

    @SuppressLint("InflateParams")
    private fun initFilter(){
        // The sort/filter control opens the filter screen; the reset control clears everything and
        // then hides itself.
        rootView.findViewById<View>(R.id.inSortFilter).setOnClickListener { goToFilterAttendance() }
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Sets both start and end to dateTemp, so a filtered load covers one day: a returned start
     * date gives a range with that date as both its first and last entry.
     */
    private fun reloadFilter(dateTemp: String?, filterEmp: ArrayList<String>?, filterEmp2: ArrayList<String>?, filterEmp3: ArrayList<String>?, typeTemp: String) {

        firstDay = dateTemp
        realLastDay = dateTemp
        fromCacheTypeNames = filterEmp ?: arrayListOf()
        fromCacheEmployee = filterEmp2 ?: arrayListOf()
        fromCacheSite = filterEmp3 ?: arrayListOf()
        fromCacheAtdType = typeTemp

        retrofitListAttendance()

    }

    /**
     * Restores today's range, clears every selection, search text and type, then reloads.
     */
    private fun resetFilter() {

        firstDay = getDateNow
        realLastDay = getDateLast
        fromCacheTypeNames = arrayListOf()
        fromCacheEmployee = arrayListOf()
        fromCacheSite = arrayListOf()

        textDepartmentTemp = ""
        textEmployeeTemp = ""
        textSiteTemp = ""

        fromCacheAtdType = ""

        retrofitListAttendance()
    }

    /**
     * Public entry point so the host can clear this fragment's filters.
     */
    fun resetFilterAttendance() {
        resetFilter()
    }

    // The fragment's own view may not exist yet (e.g. while onCreateView runs), so this is a no-op then.
    override fun showProgress() {
        view?.findViewById<AVLoadingIndicatorView>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    /**
     * Uses the same view guard as showProgress, so it is a no-op before the view exists.
     */
    override fun hideProgress() {
        view?.findViewById<AVLoadingIndicatorView>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * Anchored on the fragment's root layout with id rootViewTeamAtd, which must be present in the
     * inflated layout.
     */
    fun showSnackShort(message: String){
        Snackbar.make(rootView.findViewById<LinearLayout>(R.id.rootViewTeamAtd), message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Clears both lists and notifies the adapter before the request, so rows from the previous
     * load disappear while the new one runs.
     */
    private fun retrofitListAttendance() {

        monthlies.clear()
        monthliesTemp.clear()
        adapter?.notifyDataSetChanged()
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE

        // Unset range ends fall back to today's values from setInitialDate.
        if(firstDay == null){
            firstDay = getDateNow
        }

        if(realLastDay == null){
            realLastDay = getDateLast
        }

        showProgress()

        // Site selections are strings and each must be a decimal integer; toInt throws
        // NumberFormatException otherwise.
        val temp = arrayListOf<Int>()
        if(fromCacheSite.isNotEmpty()){
            for(s in fromCacheSite){
                temp.add(s.toInt())
            }
        }

        // listOfNotNull drops a null end, so the date list has two entries when both ends are set
        // and fewer otherwise.
        val payload = AttendanceTeamPayload(
            PrefsHelperB.token,
            listOfNotNull(firstDay, realLastDay),
            emptyList(),
            PrefsHelperB.cusId,
            true,
            "mobile",
            temp
        )
        // Cancelling the previous call means that only the latest reload fills the lists, even
        // when filters change quickly.
        listCall?.cancel()
        listCall = ApiClient().apiService.monthlyListTeam(
           payload
        )
        listCall!!.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Retrofit reports a cancelled call through onFailure; returning early keeps the
                // newer request's progress indicator and shows no error toast.
                if (call.isCanceled) return
                hideProgress()
                Toast.makeText(mActivity, t.message, Toast.LENGTH_SHORT).show()
                Log.d(TAG, "onFailure: ${t.cause}")
            }

            override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
            ) {
                hideProgress()
                // A null body, as with a non-success HTTP status, leaves the list cleared with
                // only the progress indicator hidden.
                if (response.body() != null) {
                    try {

                        // The body can be read only once, so it is decoded to text a single time
                        // here.
                        val bodyBytes = response.body()!!.bytes()
                        val bodyText = String(bodyBytes, Charsets.UTF_8)
                        val jObjData = JSONObject(bodyText)
                        val responseCode = jObjData.getString("response_code")
                        // The status lives in the JSON as a string; codes other than "401" and
                        // "200" leave the list empty without a message.
                        if(responseCode == "401"){

                            val message =  jObjData.getString("message")
                            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()

                        }else if(responseCode == "200"){

                            val jArrayData = jObjData.getJSONArray("data")
                            val sizeMonthly = jArrayData.length()

                            // Each getString throws JSONException when a key is missing, which
                            // ends the loop and goes to the handler below.
                            if (sizeMonthly > 0) {
                                (0 until sizeMonthly).forEach {
                                    val jObjectItem = jArrayData.getJSONObject(it)
                                    val attIdToken = jObjectItem.getString("att_id_token")
                                    val attDepartment = jObjectItem.getString("department_name")
                                    val attDate = jObjectItem.getString("att_date")
                                    val attDay = jObjectItem.getString("att_day")
                                    val timeIn = jObjectItem.getString("time_in")
                                    val timeOut = jObjectItem.getString("time_out")
                                    val locationFirst = jObjectItem.getString("location_first")
                                    val locationLast = jObjectItem.getString("location_last")
                                    val totalWorkingHour = jObjectItem.getString("total_working_hour")
                                    val timezoneFirst = jObjectItem.getString("timezone_first")
                                    val timezoneLast = jObjectItem.getString("timezone_last")
                                    val remarkFirst = jObjectItem.getString("remark_first")
                                    val remarkLast = jObjectItem.getString("remark_last")
                                    val imagesFirst = jObjectItem.getString("images_first")
                                    val imagesLast = jObjectItem.getString("images_last")
                                    val status = jObjectItem.getString("status")
                                    val attAccountName = jObjectItem.getString("att_mem_name")
                                    val attAccountId = jObjectItem.getString("att_account_id")
                                    val firstHalf = jObjectItem.getString("first_half")
                                    val lateHour = jObjectItem.getString("late_hour")
                                    val monthlies = Monthly()
                                    monthlies.attIdToken = attIdToken
                                    monthlies.attDepartment = attDepartment
                                    monthlies.timezoneFirst = timezoneFirst
                                    monthlies.timezoneLast = timezoneLast
                                    monthlies.attDate = attDate
                                    monthlies.attDay = attDay
                                    monthlies.timeIn = timeIn
                                    monthlies.timeOut = timeOut
                                    monthlies.locationFirst = locationFirst
                                    monthlies.locationLast = locationLast
                                    monthlies.totalWorkingHour = totalWorkingHour
                                    monthlies.remarkFirst = remarkFirst
                                    monthlies.remarkLast = remarkLast
                                    monthlies.imageFirst = imagesFirst
                                    monthlies.imageLast = imagesLast
                                    // The row's status is given the member's name, which is what
                                    // the row-click message shows; isTeam marks the row as a team
                                    // entry for the adapter.
                                    monthlies.status = attAccountName
                                    monthlies.isTeam = true
                                    monthlies.attAccount = attAccountId
                                    monthlies.firstHalf = firstHalf
                                    monthlies.lateHour = lateHour
                                    monthliesTemp.add(monthlies)
                                }
                            }

                            // Starts the fixed filter chain: department, then employee, then type,
                            // ending in setAttendanceData.
                            checkDeptCaches()

                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                        checkIfEmpty()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        checkIfEmpty()
                    }
                }
            }
        })
    }

    /**
     * Keeps rows by type: with three rows where only one has a non-empty lateHour, "LATE" leaves
     * that one row, "NO RECORD" keeps rows whose timeIn is empty, and any other non-empty value
     * keeps all rows.
     */
    private fun checkTypeCaches() {

        if(fromCacheAtdType != "") {

            var monthliesChangeSorter = ArrayList<Monthly>()
            when (fromCacheAtdType) {
                "LATE" -> {

                    monthliesTemp.forEach {
                        if (it.lateHour != "") {
                            monthliesChangeSorter.add(it)
                        }
                    }

                }
                "NO RECORD" -> {

                    monthliesTemp.forEach {
                        if (it.timeIn == "") {
                            monthliesChangeSorter.add(it)
                        }
                    }

                }
                else -> {
                    monthliesChangeSorter = monthliesTemp
                }
            }
            monthliesTemp = monthliesChangeSorter
            setAttendanceData()

        } else {
            setAttendanceData()
        }
    }

    /**
     * Keeps a row when its attAccount equals any selected id; each row is tested once, so
     * duplicate ids in the selection do not duplicate rows.
     */
    private fun checkEmployeeCaches() {

        if(fromCacheEmployee.isNotEmpty()){

            val monthliesChangeEmp = ArrayList<Monthly>()
            monthliesTemp.forEach {
                if(fromCacheEmployee.filter { accountId -> accountId == it.attAccount }.isNotEmpty()){
                    monthliesChangeEmp.add(it)
                }
            }
            monthliesTemp = monthliesChangeEmp
            checkTypeCaches()

        } else {
            checkTypeCaches()
        }
    }

    /**
     * Keeps a row when its department name equals any selected name; an empty selection passes
     * every row on to the employee filter.
     */
    private fun checkDeptCaches() {

        if(fromCacheTypeNames.isNotEmpty()){

            val monthliesChangeDepartment = ArrayList<Monthly>()
            monthliesTemp.forEach {
                if(fromCacheTypeNames.filter { department -> department == it.attDepartment }.isNotEmpty()){
                    monthliesChangeDepartment.add(it)
                }
            }
            monthliesTemp = monthliesChangeDepartment
            checkEmployeeCaches()

        } else {
            checkEmployeeCaches()
        }
    }

    /**
     * Collects every returned account id into listResource and then reloads the attendance list
     * when data is non-empty; the non-null assertions require the token and customer id to be set.
     */
    private fun retrofitListMember() {
        ApiClient().apiService.memberSelect(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!,
            true,
            true
        ).subscribeOn(Schedulers.io()).
        observeOn(AndroidSchedulers.mainThread()).subscribe(object: Observer<MemberSelectResponse>{
            override fun onError(e: Throwable) {
                // The error log shows the token as asterisks and includes only the customer id.
                val error = "Error: $e / Endpoint: member-selectbox / Payload : ${
                    Gson().toJson("***, " + PrefsHelperB.cusId)
                }"
                PrefsHelperB.errorLogs = error
            }

            override fun onComplete() {

            }

            override fun onSubscribe(d: Disposable) {
                // Registers the subscription with the base fragment so onDestroy can dispose it
                // through currentDisposable().
                setCurrentDisposable(d)
            }

            override fun onNext(response: MemberSelectResponse) {
               if(response.response_code == 200){
                   if(response.data.isNotEmpty()){
                       response.data.forEach {
                           listResource.add(it.account_id.toString())
                       }
                       retrofitListAttendance()
                   }
               }
            }
        })
    }

    /**
     * Loads one member's records for the tapped day into records and shows them in the preview's
     * card list; on errors or empty results it closes the preview and shows a snackbar.
     */
    private fun retrofitListRecordPerday(
            recycler: RecyclerView,
            cardAttendanceAdapter: CardAttendanceAdapter,
            atdProgress: AVLoadingIndicatorView
    ) {
        // Clears the previous day's cards at once, before the new request returns.
        records.clear()
        cardAttendanceAdapter.notifyDataSetChanged()
        ApiClient().apiService.listRecord(
                getParamRecord()
        )
                .subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody>{
                    override fun onError(e: Throwable) {
                        atdProgress.hide()
                        dialogPreview?.dismiss()
                        dialogPreview = null
                        e.message?.let {
                            showSnackShort(it)
                        }
                        val error = "Error: $e / Endpoint: attendance/history / Payload : ${
                            Gson().toJson(getParamRecord())
                        }"
                        PrefsHelperB.errorLogs = error
                    }

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        setCurrentDisposable(d)
                    }

                    override fun onNext(t: ResponseBody) {
                        atdProgress.hide()

                        // string() consumes the body, so the text is kept in a local and used from
                        // there.
                        val responseText = t.string()
                        Log.d(TAG, responseText)

                        try {
                        val jObjData = JSONObject(responseText)
                        // The value is ignored, but getString throws when "message" is missing,
                        // which sends the response to the JSONException handler.
                        jObjData.getString("message")
                        val responseCode = jObjData.getString("response_code")
                        var messageDetail = ""
                        // A missing message_detail leaves it empty, so a non-200 response without
                        // it shows an empty snackbar.
                        try {
                            messageDetail = jObjData.getString("message_detail")
                        } catch (e: Exception){
                            // message_detail is optional
                        }

                        if (responseCode == "200") {
                            val jObjectData = jObjData.getJSONObject("data")

                            val arrayCard = jObjectData.getJSONArray("detail")

                            if (arrayCard.length() > 0) {
                                // One datetime from the data object is stamped on every record of
                                // the day.
                                val dateApi = jObjectData.getString("datetime")
                                (0 until arrayCard.length()).forEach {
                                    val jObjectItem = arrayCard.getJSONObject(it)
                                    val recordImage = jObjectItem.getString("images")
                                    val recordTime = jObjectItem.getString("hour")
                                    val recordLocation = jObjectItem.getString("location")
                                    val recordRemark = jObjectItem.getString("remark")
                                    val recordCategory = jObjectItem.getString("category")
                                    val recordAttachment = jObjectItem.getString("attachment")
                                    val recordAccountId = jObjectItem.getString("account_id")
                                    val data = Record()
                                    data.recordImage = recordImage
                                    data.recordDate = dateApi
                                    data.recordTime = recordTime
                                    data.recordLocation = recordLocation
                                    data.recordRemark = recordRemark
                                    data.recordAttachment = recordAttachment
                                    data.category = recordCategory
                                    // Marks records that belong to the logged-in account by
                                    // comparing the item's account_id with the stored one.
                                    data.isSelf = recordAccountId == PrefsHelperB.accountId
                                    records.add(data)
                                    recycler.adapter = cardAttendanceAdapter
                                }
                            } else {
                                // Clearing the reference after dismissing means onDestroy has
                                // nothing left to dismiss for this dialog.
                                dialogPreview?.dismiss()
                                dialogPreview = null
                                showSnackShort("No attendance detail found")
                            }

                        } else {
                            dialogPreview?.dismiss()
                            dialogPreview = null
                            showSnackShort(messageDetail)
                        }
                        } catch (e: JSONException) {
                            dialogPreview?.dismiss()
                            dialogPreview = null
                            e.message?.let {
                                showSnackShort(it)
                            }
                        }

                    }
                })
    }

    /**
     * Copies the filtered rows into the adapter's list instance, then updates the list and the
     * no-data panel.
     */
    private fun setAttendanceData(){

        monthlies.clear()
        if(monthliesTemp.isNotEmpty()){
            monthliesTemp.forEach {
                monthlies.add(it)
            }
        }
        adapter?.notifyDataSetChanged()
        checkIfEmpty()

    }

    /**
     * Fills the two period labels and sets getDateNow and getDateLast, both to today, as the
     * default range.
     */
    @SuppressLint("SimpleDateFormat")
    private fun setInitialDate(){

        val myCalendar = Calendar.getInstance()
        val minimum = myCalendar.getActualMinimum(Calendar.DAY_OF_MONTH).toString()
        val currentDay = myCalendar.get(Calendar.DAY_OF_MONTH)
        val maximum = myCalendar.getActualMaximum(Calendar.DAY_OF_MONTH).toString()
        val monthNow = myCalendar.get(Calendar.MONTH) + 1
        // Only the month is zero-padded; on day 5 the string ends in "-5", which SimpleDateFormat
        // still parses, and formatting turns it back into "05".
        val currentMonth = if (monthNow <10) "0$monthNow" else monthNow.toString()
        val currentYear = myCalendar.get(Calendar.YEAR).toString()

        val inFormat = SimpleDateFormat("yyyy-MM-dd")
        val outFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())

        val firstDateNow = "$currentYear-$currentMonth-$currentDay"
        val inFirst = inFormat.parse(firstDateNow)
        val outFirst = outFormat.format(inFirst)

        // A label is filled only when its text is the literal "null", so a label already showing a
        // date keeps it.
        if(getDatePeriode() == "null"){
            rootView.findViewById<TextView>(R.id.tvDatePeriode).text = outFirst
        }

        val dateNow = "$currentYear-$currentMonth-$currentDay"
        val inEnd = inFormat.parse(dateNow)
        val outEnd = outFormat.format(inEnd)
        if(getDatePeriode2() == "null"){
            rootView.findViewById<TextView>(R.id.tvDatePeriode2).text = outEnd
        }

        // getDateLast and getDateNow come from the same day string, so the default range starts
        // and ends today.
        getDateLast = inFormat.format(inEnd)
        Log.d(TAG, "setInitialDate: Last $getDateLast")

        getDateNow = inFormat.format(inFirst)
        Log.d(TAG, "setInitialDate: First $getDateNow")

    }

    /**
     * Passes isFiltered to the host, which decides whether the reset control is visible.
     */
    private fun showResetFilter() {
        (activity as TeamActivity).hideResetFilter(isFiltered)
    }

    /**
     * Dismisses open dialogs before the fragment goes away, so no dialog window outlives it, and
     * then disposes the tracked subscription.
     */
    override fun onDestroy() {
        dialogPreview?.dismiss()
        dialogOK?.dismiss()
        super.onDestroy()
        if (currentDisposable() != null) {
            currentDisposable()!!.dispose()
        }
    }

    @SuppressLint("InflateParams")
    private fun startDialogPreviewSwipe() {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_preview3, null)
        builder.setView(view)
        dialogPreview = builder.create()

        val d = ColorDrawable(Color.TRANSPARENT)
        // The transparent InsetDrawable gives the dialog a 20-pixel transparent margin on each
        // side.
        val inset = InsetDrawable(d, 20)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialogPreview!!.window!!.setBackgroundDrawable(inset)
        }
        dialogPreview?.show()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)

        // The adapter shares records with retrofitListRecordPerday, so the cards appear once that
        // request fills the list.
        val cardAttendanceAdapter = CardAttendanceAdapter(records, mActivity)
        cardAttendanceAdapter.setOnItemClickListener(object : CardAttendanceAdapter.OnItemClickListener{
            override fun onClickAttachment(view: View, item: Record, position: Int) {
                Log.d(TAG, item.toString())
                // Downloads the record's attachment, with the tapped view passed along as the
                // anchor.
                FileUtils.downloadFile(mActivity, view, item.recordAttachment)
            }

            override fun onClickShare(view: View, item: Record, position: Int) {
                // The share text joins the date, time, location and remark with spaces, and the
                // image reference is passed separately.
                val message = "${item.recordDate} ${item.recordTime} ${item.recordLocation} ${item.recordRemark}"
                val recordImage = item.recordImage.toString()
                AppInfo.openShareOption(mActivity, message, recordImage)
            }
        })
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = cardAttendanceAdapter

        // Converts the display date set on row tap back to yyyy-MM-dd, the format getParamRecord
        // sends.
        date = if(date != null){
            DateUtils.parse(date!!, "EEE, dd MMM yyyy", "yyyy-MM-dd")
        } else {
            "-"
        }

        retrofitListRecordPerday(view.findViewById(R.id.recyclerView), cardAttendanceAdapter, view.findViewById(R.id.atdProgress))

    }

    companion object {
        private const val MAX_YEAR = 2099
        private const val MIN_YEAR = 1994
        /**
         * Request code that links goToFilterAttendance to its result in onActivityResult.
         */
        private const val TEAM_FILTER = 11
        private val TAG = TeamAttendanceActivity::class.java.simpleName
        private val Months = arrayOf(
            "January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"
        )
    }

}
