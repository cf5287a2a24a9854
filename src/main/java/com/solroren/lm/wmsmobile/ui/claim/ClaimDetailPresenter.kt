/*
 * Loads a claim's detail and its revision history through ApiClient using RxJava. Network work
 * runs on the io scheduler and results arrive on the main thread. A response code of 200 passes
 * the response to the view; any other code, or an error, shows a toast. Errors are also written to
 * PrefsHelperB's error log along with the request payload, minus the token. Each subscription goes
 * into one CompositeDisposable, which onDestroy disposes.
 */
package com.solroren.lm.wmsmobile.ui.claim

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ClaimDetailPresenter(val view: ClaimDetailContract.View?): ClaimDetailContract.Presenter{

    /**
     * Only the most recent subscription is held here, because each onSubscribe overwrites it. The
     * composite keeps track of all of them.
     */
    var disposable: Disposable? = null

    private val compositeDisposable = CompositeDisposable()


    override fun apiDetail(model: Claim?, claimId: String?) {
        // When a model is given its id is used, and claimId is used only when model is null.
        val params: HashMap<String, String?> = if (model != null) {
            hashMapOf("token" to PrefsHelperB.token, "id" to model.id, "cus_id" to PrefsHelperB.cusId)
        } else {
            hashMapOf("token" to PrefsHelperB.token, "id" to claimId, "cus_id" to PrefsHelperB.cusId)
        }

        ApiClient().apiService.showClaim(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimDetailResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    compositeDisposable.add(d)
                }

                override fun onNext(t: ClaimDetailResponse) {
                    if (t.responseCode == 200) {
                        view?.fetchDetailResponse(t)
                    } else {
                        // A non-200 response still arrives through onNext, so it is shown as a
                        // toast here rather than going to onError.
                        view?.showToast("Code: ${t.responseCode} Message: ${t.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError apiDetail: "+e.message)
                    // The token key is filtered out before the parameters are serialized, so it
                    // never reaches the error log.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: claim/show / Payload : ${Gson().toJson(params.filterKeys { it != "token" })}")
                }

            })
    }

    override fun apiDetailRevision(claimId: String?) {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        // If the token, customer id or claim id is null, no request is made and the view gets no
        // callback.
        if (token != null && cusId != null && claimId != null){
            ApiClient().apiService.showClaimRevision(token, cusId, claimId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<RevisionResponse>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        compositeDisposable.add(d)
                    }

                    override fun onNext(t: RevisionResponse) {
                        if (t.response_code == 200){
                            view?.fetchRevisionResponse(t)
                        } else {
                            view?.showToast("Code: ${t.response_code} Message: ${t.message}")
                        }
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("onError apiDetail: "+e.message)
                        // The logged payload is the customer id and claim id joined into one
                        // JSON-encoded string, without the token.
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: claim/history / Payload : ${Gson().toJson("$cusId, $claimId")}")
                    }

                })
        }
    }

    override fun onDestroy() {
        // This cancels requests still in flight, so no callback reaches a destroyed view. Under
        // RxJava rules, a disposed CompositeDisposable immediately disposes anything added later,
        // so this presenter cannot be reused afterwards.
        compositeDisposable.dispose()
    }
}
