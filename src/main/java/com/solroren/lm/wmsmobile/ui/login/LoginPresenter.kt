/*
 * Sends login-screen requests through LoginRepository and reports the results to an attached View.
 * Each call subscribes to a repository Observable and registers the subscription with
 * BasePresenter through addDisposable. Because the view is nullable, callbacks do nothing when no
 * view is attached. A successful login passes the body to the view and then asks it to set up the
 * Firebase token. Completion of apiFirebase then sends the view to the main menu, so login and
 * token saving are chained through the view.
 */
package com.solroren.lm.wmsmobile.ui.login

import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.LoginPayload
import com.solroren.lm.wmsmobile.data.model_response.RequestResetImeiResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.ui.BasePresenter
import com.solroren.lm.wmsmobile.ui.BaseView
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.ResponseBody
import org.json.JSONObject

class LoginPresenter(
    private val repository: LoginRepository
) : BasePresenter<LoginPresenter.View>() {

    /**
     * Hides the loading dialog for each emitted body; this method does not show one itself.
     */
    fun apiSendEmail(payload: EmailPayload) {
        addDisposable(
            repository.callApiSendEmail(payload).subscribeBy(
                onError = {
                },
                onNext = { responseBody ->
                    view?.hideLoadingDialog()

                }
            )
        )
    }

    /**
     * Navigation happens only in onComplete, which RxJava never calls after onError, so a failed
     * save keeps the user on the login screen.
     */
    fun apiFirebase(payload: FirebasePayload) {
        addDisposable(
            repository.callApiSaveFirebase(payload).subscribeBy(
                onError = { error ->
                    view?.hideLoadingDialog()
        error.message?.let {
            // isReset is false here; when the error has no message, no dialog appears.
            view?.dialogOK(it, false)
        }
                },
                onNext = { responseBody ->
                    view?.hideLoadingDialog()

                    val responseJson = JSONObject(responseBody.string())
                },
                onComplete = {
                    view?.gotoMainMenu()
                }
            )
        )
    }

    /**
     * Shows the loading dialog; the error path hides it before passing the throwable to the view.
     */
    fun apiLogin(payload: LoginPayload) {
        view?.showLoadingDialog()
        addDisposable(
            repository.callApiLogin(payload).subscribeBy(
                onError = { error ->
                    view?.hideLoadingDialog()
        view?.fetchLoginError(error)
                },
                onNext = { responseBody ->
                    view?.fetchLoginSuccess(responseBody)
        view?.fetchSetFirebaseToken()
                }
            )
        )
    }

    /**
     * Both outcomes hide the loading dialog before reaching the view.
     */
    fun apiRequestResetImei(email: String) {
        view?.showLoadingDialog()
        addDisposable(
            repository.callApiResetImei(email).subscribeBy(
                onError = { error ->
                    view?.hideLoadingDialog()
        view?.fetchResetError(error)
                },
                onNext = { response ->
                    view?.hideLoadingDialog()
        view?.fetchResetSuccess(response)
                }
            )
        )
    }

    /**
     * Callbacks the presenter invokes on the main thread, since every repository Observable
     * delivers there.
     */
    interface View : BaseView {
        fun fetchLoginError(throwable: Throwable)
        fun fetchLoginSuccess(responseBody: ResponseBody)
        fun fetchResetSuccess(response: RequestResetImeiResponse)
        fun fetchResetError(throwable: Throwable)
        fun fetchSetFirebaseToken()
        fun gotoMainMenu()
        fun dialogOK(message: String, isReset: Boolean)
    }


}
