/*
 * Shows a team's profiles in a vertical list, loaded page by page from the profile-list service
 * and narrowed by the chosen departments and account ids. A load starts the first time the page is
 * visible to the user, and again whenever the filter is applied or reset. Each load collects pages
 * of 10 rows into profilesTemp, then runs the department filter, then the employee filter, and
 * finally copies the result into profiles. That list backs both the row adapter and the detail
 * pager. Filter state goes out to TeamProfileFilterActivity as intent extras and comes back in
 * onActivityResult, and tapping a row opens a dialog whose pager starts at that row.
 */
package com.solroren.lm.wmsmobile.ui.team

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
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Profile
import com.solroren.lm.wmsmobile.data.model_payload.FilterProfile
import com.solroren.lm.wmsmobile.data.model_payload.FilterProfileStatus
import com.solroren.lm.wmsmobile.data.model_payload.ProfileListPayload
import com.solroren.lm.wmsmobile.data.model_response.DataProfile
import com.solroren.lm.wmsmobile.data.model_response.ProfileListResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.ProfileListAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The host activity must be a TeamActivity, because showResetFilter and onActivityResult cast to
 * it to update the reset control.
 */
class TeamProfileActivity: BaseFragment() {

    /**
     * Set in onAttach and used for intents, the dialog builder and both adapters, so it must be
     * assigned before onCreateView runs.
     */
    private lateinit var mActivity: Activity
    /**
     * Assigned in onCreateView; every visibility and progress helper reads it, so calling them
     * before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView : View
    private val prefs: PrefsHelper by lazy { PrefsHelper(activity as Context) }
    /**
     * The same instance is handed to ProfileListAdapter and to adapterProfile, so it is cleared
     * and refilled in place rather than replaced.
     */
    private val profiles = ArrayList<Profile>()
    private var adapter: ProfileListAdapter? = null
    /**
     * Comes from the filter screen's result and is passed to TeamActivity.hideResetFilter to show
     * or hide the reset control.
     */
    private var isFiltered: Boolean = false
    /**
     * Accumulates raw rows across pages, then is replaced by each narrowed copy the two filter
     * steps build.
     */
    private var profilesTemp: ArrayList<Profile> = ArrayList()
    private var hasLoadedOnce = false
    /**
     * The type and employee name and id lists come from the fragment arguments and are only
     * forwarded, unchanged, to the filter screen.
     */
    private var saveTypeNames: ArrayList<String> = ArrayList()
    private var saveTypeIds: ArrayList<String> = ArrayList()
    /**
     * Selected department names; an empty list means no department filter is applied.
     */
    private var fromCacheTypeNames: ArrayList<String> = ArrayList()
    private var saveEmpNames: ArrayList<String> = ArrayList()
    private var saveEmpIds: ArrayList<String> = ArrayList()
    /**
     * Selected account ids as strings; an empty list means no employee filter is applied.
     */
    private var fromCacheEmployee: ArrayList<String> = ArrayList()
    /**
     * Both search texts make a round trip through the filter screen so that it can restore what
     * was typed.
     */
    private var textDepartmentTemp: String = ""
    private var textEmployeeTemp: String = ""

    /**
     * Keeps a profile when its uDepartment equals any cached name. For example, with the cache
     * ["Ops"] and departments Ops, HR, Ops, two profiles remain. A name repeated in the cache does
     * not duplicate a profile, because opt is only checked for being non-empty. This step always
     * hands off to the employee filter, so the order is always department, then employee, then
     * publish.
     */
    private fun checkDeptCaches() {
        val temp = ArrayList<Profile>()
        if (fromCacheTypeNames.isNotEmpty()) {
            for (i in profilesTemp) {
                val opt = ArrayList<String>()
                for (j in fromCacheTypeNames) {
                    if (j == i.uDepartment) {
                        opt.add(j)
                    }
                }
                if (opt.isNotEmpty()) {
                    temp.add(i)
                }
            }
        } else {
            for (i in profilesTemp) {
                temp.add(i)
            }
        }
        profilesTemp = temp
        checkEmployeeCaches()
    }

    /**
     * Matches uAccountId.toString() against the cached strings, so account id 42 matches "42". It
     * runs on what the department step kept, so a profile must pass both filters to be shown.
     */
    private fun checkEmployeeCaches() {
        val temp = ArrayList<Profile>()
        if (fromCacheEmployee.isNotEmpty()) {
            for (i in profilesTemp) {
                val opt = ArrayList<String>()
                for (j in fromCacheEmployee) {
                    if (j == i.uAccountId.toString()) {
                        opt.add(j)
                    }
                }
                if (opt.isNotEmpty()) {
                    temp.add(i)
                }
            }
        } else {
            for (i in profilesTemp) {
                temp.add(i)
            }
        }
        profilesTemp = temp
        setProfileData()
    }

    /**
     * Checks profiles, not profilesTemp, so it only gives the right answer after setProfileData
     * has copied the rows across.
     */
    private fun checkIfEmpty(){
        if(profiles.isNotEmpty()){
            rootView.findViewById<RecyclerView>(R.id.rvTeamProfile).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
            rootView.findViewById<RecyclerView>(R.id.rvTeamProfile).visibility = View.GONE
        }
    }

    /**
     * Dismisses only the most recent dialog, which is the only one dialogProfile holds.
     */
    private fun hideProfileDialog() {
        if (dialogProfile != null && dialogProfile !!.isShowing) {
            dialogProfile !!.dismiss()
        }
    }

    @SuppressLint("InflateParams")
    private fun initFilter() {
        // The extras here must match goToFilterProfile and the keys onActivityResult reads back.
        rootView.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val intent = Intent(mActivity, TeamProfileFilterActivity::class.java)
            intent.putExtra("arg_is_filter", isFiltered)
            intent.putExtra("arg_type_names", saveTypeNames)
            intent.putExtra("arg_type_ids", saveTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
            intent.putExtra("arg_type_names_emp", saveEmpNames)
            intent.putExtra("arg_type_ids_emp", saveEmpIds)
            intent.putStringArrayListExtra("arg_type_cache_names_emp", fromCacheEmployee)
            intent.putExtra("arg_text_search_1", textDepartmentTemp)
            intent.putExtra("arg_text_search_2", textEmployeeTemp)
            startActivityForResult(intent, TEAM_FILTER_PROFILE)
        }
        // After resetting, the reset link hides itself until a later filter result shows it again.
        rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Replaces the selections and reloads from skip 0, rather than filtering the current rows,
     * which are already narrowed.
     */
    private fun reloadFilter(caches : ArrayList<String>, cachesEmp : ArrayList<String>) {
        fromCacheTypeNames = caches
        fromCacheEmployee = cachesEmp
        retrofitProfileList()
    }

    /**
     * Clears every selection and both search texts, so the reload shows the whole team.
     */
    private fun resetFilter() {
        fromCacheTypeNames = ArrayList()
        fromCacheEmployee = ArrayList()
        textDepartmentTemp = ""
        textEmployeeTemp = ""
        retrofitProfileList()
    }

    /**
     * Both lists are cleared and the adapter is notified before the first page's request, so stale
     * rows are never shown while loading. Filtering always runs on a fresh response, because
     * profilesTemp has already been narrowed by the previous filter.
     */
    private fun retrofitProfileList(skip: Int = 0) {
        if (skip == 0) {
            // Disposing the previous subscription stops an earlier page chain from appending rows
            // to the lists just cleared.
            profileRequest?.dispose()
            profiles.clear()
            profilesTemp.clear()
            adapter?.notifyDataSetChanged()
        }
        // The no-data view is hidden while a page loads, and checkIfEmpty decides it again
        // afterwards.
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        showProgress()
        // The request asks for status "in" with option "1", 10 rows from skip, sorted by u_name
        // ascending. Each further page is asked for until totalRecords are fetched.
        val option = listOf("1")
        val status = FilterProfileStatus("in",option)
        val model = FilterProfile(status)
        val limit = 10
        val order = "u_name"
        val sort = "ASC"
        // A missing customer id or token throws at the !! before any request is sent, and a
        // non-numeric customer id throws NumberFormatException.
        val cusId = PrefsHelperB.getCusId()!!.toInt()
        val token = PrefsHelperB.getToken()!!
        val acl = 2
        val store = true
        val filter = true
        val mPayloadProfile = ProfileListPayload(cusId,model,filter,limit,order,skip,sort,token,acl,store)
        ApiClient().getApiService().profileList(mPayloadProfile)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<ProfileListResponse> {
                override fun onError(e: Throwable) {
                    hideProgress()
                    // token is masked so it never ends up in the stored error log
                    val logPayload = ProfileListPayload(cusId,model,filter,limit,order,skip,sort,"***",acl,store)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: wmsusers/index / Payload : ${Gson().toJson(logPayload)}")
                    e.printStackTrace()
                    checkIfEmpty()
                }

                override fun onSubscribe(d: Disposable) {
                    // Only the latest page's subscription is kept here for cancelling, while each
                    // one is also registered through addDisposable.
                    profileRequest = d
                    addDisposable(d)
                }

                override fun onNext(response: ProfileListResponse) {
                    hideProgress()
                    // When the code is 200 but the data is empty, no filter step runs and the
                    // empty list is published directly, which shows the no-data view.
                    if (response.response_code == 200) {
                        if(response.data.isNotEmpty()) {
                            // Each DataProfile becomes a Profile. department_name and account_id
                            // become uDepartment and uAccountId, the two fields the filters match
                            // on.
                            for (data: DataProfile in response.data) {
                                val profile = Profile()
                                profile.uName = data.u_name
                                profile.uEmail = data.u_email
                                profile.uNip = data.u_nip
                                profile.uDepartment = data.department_name
                                profile.uPosition = data.u_position
                                profile.uMobile = data.u_mobile
                                profile.uImage = data.u_image
                                profile.uId = data.u_id
                                profile.uAccountId = data.account_id
                                profilesTemp.add(profile)
                            }
                            // The filters run once the last page is in, on the whole team.
                            if (skip + limit < response.totalRecords) retrofitProfileList(skip + limit) else checkDeptCaches()
                        } else {
                            setProfileData()
                        }
                    } else {
                        // On a non-200 code only the message is shown, and neither the list nor
                        // the no-data view is updated.
                        Snackbar.make(rootView, response.message, Snackbar.LENGTH_LONG).show()
                    }
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Copies into the shared profiles instance so that both adapters see the new rows, then
     * notifies the list adapter and toggles the empty view.
     */
    private fun setProfileData() {
        profiles.clear()
        if (profilesTemp.isNotEmpty()) {
            for (data: Profile in profilesTemp) {
                profiles.add(data)
            }
        }
        adapter?.notifyDataSetChanged()
        checkIfEmpty()
    }

    /**
     * A single pager adapter is reused by every dialog; setRecyclerView gives it the current
     * profiles each time.
     */
    private val adapterProfile = TeamProfileAdapter()
    private fun setRecyclerView(item: Profile, v: View?, position: Int) {
        if (v != null) {
            // Turning off clipping and keeping 3 offscreen pages lets neighbouring profiles be
            // built and drawn beside the current page.
            v.findViewById<ViewPager2>(R.id.vp_profile).clipToPadding = false
            v.findViewById<ViewPager2>(R.id.vp_profile).clipChildren = false
            v.findViewById<ViewPager2>(R.id.vp_profile).offscreenPageLimit = 3
            v.findViewById<ViewPager2>(R.id.vp_profile).adapter = adapterProfile
            adapterProfile.setList(profiles)
            // Jumps straight to the tapped row's index without animation; this works because the
            // pager lists the same profiles as the row list.
            v.findViewById<ViewPager2>(R.id.vp_profile).setCurrentItem(position, false)
        }
    }

    @SuppressLint("InflateParams")
    private fun showProfileDialog(item: Profile?, position: Int) {
        if (item != null) {
            // The dialog is built fresh on each tap, given a transparent window background so that
            // the layout draws its own frame, and kept in dialogProfile so onDestroy can dismiss
            // it.
            val builder: AlertDialog.Builder = AlertDialog.Builder(mActivity)
            val v = layoutInflater.inflate(R.layout.dialog_profile, null)
            setRecyclerView(item,v,position)
            builder.setView(v)
            dialogProfile = builder.create()
            dialogProfile?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogProfile?.setCancelable(true)
            dialogProfile?.show()
        }
    }

    private fun showResetFilter() {
        (activity as TeamActivity).hideResetFilter(isFiltered)
    }

    /**
     * Public entry point for the host activity; it sends the same extras as the in-page filter
     * button.
     */
    fun goToFilterProfile() {
        val intent = Intent(mActivity, TeamProfileFilterActivity::class.java)
        intent.putExtra("arg_is_filter", isFiltered)
        intent.putExtra("arg_type_names", saveTypeNames)
        intent.putExtra("arg_type_ids", saveTypeIds)
        intent.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
        intent.putExtra("arg_type_names_emp", saveEmpNames)
        intent.putExtra("arg_type_ids_emp", saveEmpIds)
        intent.putStringArrayListExtra("arg_type_cache_names_emp", fromCacheEmployee)
        intent.putExtra("arg_text_search_1", textDepartmentTemp)
        intent.putExtra("arg_text_search_2", textEmployeeTemp)
        startActivityForResult(intent, TEAM_FILTER_PROFILE)
    }

    override fun hideProgress() {
        // The progress view is looked up and null-checked on each call, so a layout without it is
        // skipped quietly.
        if (rootView.findViewById<AVLoadingIndicatorView>(
                R.id.progressBar
            ) != null) {
            rootView.findViewById<AVLoadingIndicatorView>(
                R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Acts only on request code TEAM_FILTER_PROFILE with RESULT_OK. When filtered is true but
     * either cache list extra is missing, nothing reloads and setIsFilter is not called. When
     * filtered is false, everything is reset and reloaded. In every RESULT_OK case,
     * showResetFilter then runs with the new isFiltered.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TEAM_FILTER_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    isFiltered = data.getBooleanExtra("arg_is_filter",false)
                    textDepartmentTemp = data.getStringExtra("arg_text_search_1") ?: ""
                    textEmployeeTemp = data.getStringExtra("arg_text_search_2") ?: ""
                    if (isFiltered) {
                        val mTypeName = data.getStringArrayListExtra("arg_type_cache_names")
                        val mTypeNameEmp = data.getStringArrayListExtra("arg_type_cache_names_emp")
                        if (mTypeName != null && mTypeNameEmp != null) {
                            reloadFilter(mTypeName,mTypeNameEmp)
                            (activity as TeamActivity).setIsFilter(2)
                        }
                    } else {
                        resetFilter()
                    }
                }
                showResetFilter()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    /**
     * If any arguments are present, all four list keys must be in them, because each read uses !!.
     * The click listener indexes profiles by the tapped position, which lines up with the rows
     * because the list adapter renders that same list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.activity_team_profile, container, false)
        val argument = arguments
        if (argument != null) {
            saveTypeNames = argument.getStringArrayList("arg_type_names")!!
            saveTypeIds = argument.getStringArrayList("arg_type_ids")!!
            saveEmpNames = argument.getStringArrayList("arg_type_names_emp")!!
            saveEmpIds = argument.getStringArrayList("arg_type_ids_emp")!!
        }
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
        rootView.findViewById<RecyclerView>(R.id.rvTeamProfile).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.rvTeamProfile).addOnItemTouchListener(RecyclerItemClickListener(mActivity, rootView.findViewById<RecyclerView>(R.id.rvTeamProfile), object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val item: Profile = profiles[position]
                showProfileDialog(item, position)
            }
            override fun onItemLongClick(view: View?, position: Int) {
            }
        }))
        adapter = ProfileListAdapter(profiles, mActivity)
        rootView.findViewById<RecyclerView>(R.id.rvTeamProfile).adapter = adapter
        return rootView
    }

    override fun onDestroy() {
        // The dialog is dismissed before the base teardown, then the base disposable is disposed
        // if one was set.
        hideProfileDialog()
        super.onDestroy()
        if (disposable != null) {
            disposable !!.dispose()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has assigned rootView, which the filter listeners look up.
        initFilter()
    }

    /**
     * Public hook for the host activity to clear the filter and reload.
     */
    fun resetFilterProfile() {
        resetFilter()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            retrofitProfileList()
        }
    }

    override fun showProgress() {
        // Mirrors hideProgress, with the same null check on the progress view.
        if (rootView.findViewById<AVLoadingIndicatorView>(
                R.id.progressBar
            ) != null) {
            rootView.findViewById<AVLoadingIndicatorView>(
                R.id.progressBar
            ).visibility = View.VISIBLE
        }
    }

    override fun dismissButtonDialog() {

    }

    /**
     * Holds the most recently shown profile dialog, or null before the first tap.
     */
    private var dialogProfile: AlertDialog? = null
    private var profileRequest: Disposable? = null

    companion object {
        /**
         * Request code for the filter screen, checked again in onActivityResult.
         */
        private const val TEAM_FILTER_PROFILE = 13
        private val TAG = TeamProfileActivity::class.java.simpleName
    }
}
