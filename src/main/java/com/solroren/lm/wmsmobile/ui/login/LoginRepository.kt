/*
 * Wraps four network calls as Observables for LoginPresenter. Each method builds a fresh client,
 * subscribes on the IO scheduler and delivers on the Android main thread, so subscribers can
 * update views directly.
 */
package com.solroren.lm.wmsmobile.ui.login

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.api.ApiClientLogin
import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.LoginPayload
import com.solroren.lm.wmsmobile.data.model_response.RequestResetImeiResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class LoginRepository {

    /**
     * Uses the separate email client; the raw response body is returned unparsed.
     */
    fun callApiSendEmail(payload: EmailPayload): Observable<ResponseBody>{
        return ApiClientEmail()
            .apiServiceEmail
            .sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Shares the login client with callApiLogin but builds its own instance.
     */
    fun callApiSaveFirebase(payload: FirebasePayload): Observable<ResponseBody> {
        return ApiClientLogin()
            .apiServiceLogin
            .saveFirebaseToken(
                payload
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns the raw body, leaving the caller to parse the login result.
     */
    fun callApiLogin(payload: LoginPayload): Observable<ResponseBody> {
        return ApiClientLogin()
            .apiServiceLogin
            .login(
                payload
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only this call goes through the general ApiClient and returns a typed
     * RequestResetImeiResponse.
     */
    fun callApiResetImei(email: String): Observable<RequestResetImeiResponse> {
        return ApiClient()
            .apiService.requestResetImei(
            email
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
