/*
 * Fetches team-attendance data (departments, active employee profiles, members by department and
 * sites) and hands each result to a View callback. Each call reads the token and customer id from
 * PrefsHelperB and builds a request through a new ApiClient. The request runs on the io scheduler
 * and its result is delivered on the Android main thread. A response code of 200 goes to the
 * matching View method, while any other code or error becomes a toast. Every subscription is
 * passed to addDisposable.
 */
package com.solroren.lm.wmsmobile.ui.team

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.DepartmentPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterProfile
import com.solroren.lm.wmsmobile.data.model_payload.FilterProfileStatus
import com.solroren.lm.wmsmobile.data.model_payload.ProfileListPayload
import com.solroren.lm.wmsmobile.data.model_response.DataMemberDepartment
import com.solroren.lm.wmsmobile.data.model_response.DataProfile
import com.solroren.lm.wmsmobile.data.model_response.DepartmentData
import com.solroren.lm.wmsmobile.data.model_response.DepartmentResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberDepartmentResponse
import com.solroren.lm.wmsmobile.data.model_response.ProfileListResponse
import com.solroren.lm.wmsmobile.ui.BasePresenter
import com.solroren.lm.wmsmobile.ui.BaseView
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TeamAttendancePresenter: BasePresenter<TeamAttendancePresenter.View>() {
    /**
     * Callbacks default to empty bodies, so a screen overrides only those for the calls it makes;
     * they run on the main thread because of observeOn.
     */
    interface View: BaseView {
        fun fetchSuccessTypeTeam(types: List<DepartmentData>) {}
        fun fetchSuccessEmployee(types: List<DataProfile>){}
        fun fetchSuccessMemberDepartment(types: List<DataMemberDepartment>){}
        @Throws(JSONException::class)
        fun fetchSuccessSiteList(sites: JSONArray) {}
    }

    fun callApiDepartmentType() {
        // An empty stored customer id becomes 0 rather than failing, but non-numeric text makes
        // toInt throw before any request is sent.
        val cusId = if (PrefsHelperB.cusId != "") PrefsHelperB.cusId!!.toInt() else 0
        val token = if (PrefsHelperB.token != "") PrefsHelperB.token!! else ""
        val payload = DepartmentPayload(cusId, JSONObject(), true, 10, "department_name", 0, "ASC", token)
        val observable: Observable<DepartmentResponse> = ApiClient().apiService.getDepartment(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribeBy(
            onError = {
                view?.showToast("onError LeaveType Message: ${it.message}")
            },
            onNext = {
                if (it.response_code == 200) {
                    view?.fetchSuccessTypeTeam(it.data)
                } else {
                    view?.showToast("Response Code: ${it.response_code}, Message: ${it.message}")
                }
            }
        )
        addDisposable(disposable)
    }

    /**
     * Fetches pages recursively and delivers the whole active team once. With totalRecords 25,
     * skip 0 leads to skip 10 holding 10 profiles, then skip 20 holding 20. Since 30 < 25 is
     * false, the view gets all 25.
     */
    fun callApiEmployee(skip: Int = 0, fetched: List<DataProfile> = emptyList()) {
        // A missing token or customer id ends the call silently, with no toast; an empty customer
        // id also does nothing.
        val tok = PrefsHelperB.token ?: return
        val cus_id = PrefsHelperB.cusId ?: return
        if (cus_id != "") {
            // only active profiles (status "1")
            val profile = FilterProfile(FilterProfileStatus("in", listOf("1")))
            // The page size 10 here must equal the step added to skip in onNext, or pages would
            // overlap or be skipped.
            val payload = ProfileListPayload(cus_id.toInt(), profile, true, 10, "u_name", skip, "ASC", tok, 2, true)
            val observable: Observable<ProfileListResponse> = ApiClient().apiService.profileList(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            // Each page adds its own disposable. An error or non-200 code on any page shows a
            // toast and drops the profiles gathered so far, so fetchSuccessEmployee is not called.
            val disposable = observable.subscribeBy(
                onError = {
                    view?.showToast("onError LeaveType Message: ${it.message}")
                },
                onNext = {
                    if (it.response_code == 200) {
                        // each further page of 10 is fetched before the view gets the whole team
                        if (skip + 10 < it.totalRecords) callApiEmployee(skip + 10, fetched + it.data)
                        else view?.fetchSuccessEmployee(fetched + it.data)
                    } else {
                        view?.showToast("Response Code: ${it.response_code}, Message: ${it.message}")
                    }
                }
            )
            addDisposable(disposable)
        }
    }

    fun callApiMemberDepartment() {
        val tok = PrefsHelperB.token ?: return
        // Unlike the other calls, this one sends only the token, with no customer id or payload.
        val observable: Observable<MemberDepartmentResponse> = ApiClient().apiService.memberByDeptartment(tok)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribeBy(
            onError = {
                view?.showToast("onError LeaveType Message: ${it.message}")
            },
            onNext = {
                if (it.response_code == 200) {
                    view?.fetchSuccessMemberDepartment(it.data)
                } else {
                    view?.showToast("Response Code: ${it.response_code}, Message: ${it.message}")
                }
            }
        )
        addDisposable(disposable)
    }

    fun callApiSiteList() {
        val tok = PrefsHelperB.token ?: return
        // The raw ResponseBody is parsed by hand with org.json instead of being mapped to a
        // response model.
        val observable: Observable<ResponseBody> = ApiClient().apiService.siteList(tok)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribeBy(
            onError = {
                view?.showToast("onError callApiSiteList Message: ${it.message}")
            },
            onNext = {
                try {
                    // ResponseBody.string() consumes the stream, so the body can be read only
                    // once.
                    val stringData = it.string()
                    val jsonPayload = JSONObject(stringData)
                    // getString also returns a numeric response_code as text, which is why the
                    // check below compares against "200".
                    val status = jsonPayload.getString("response_code")
                    // The data array is read before the status is checked. A non-200 response
                    // without data therefore throws and reaches the exception toast, not the
                    // status toast.
                    val sites = jsonPayload.getJSONArray("data")
                    when (status) {
                        "200" -> view?.fetchSuccessSiteList(sites)
                        else -> view?.showToast("Response Code: $status")
                    }
                } catch (e: Exception) {
                    view?.showToast("Exception callApiSiteList Message: ${e.message}")
                }
            }
        )
        addDisposable(disposable)
    }
}
