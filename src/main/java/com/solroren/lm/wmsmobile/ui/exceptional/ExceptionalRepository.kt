/*
 * Fetches the exceptional-type list from the API service, doing the network work on an IO thread
 * and delivering results on the Android main thread.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.solroren.lm.wmsmobile.data.api.ApiClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class ExceptionalRepository {

    /**
     * Each call builds a fresh ApiClient and passes params to listExceptionalType unchanged.
     */
    fun callApiExceptionalType(params: HashMap<String, String?>): Observable<ExceptionalTypeResponse> =
            ApiClient().apiService.listExceptionalType(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
}
