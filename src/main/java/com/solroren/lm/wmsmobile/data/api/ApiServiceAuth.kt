/*
 * Posts a form-encoded token to auth/me and returns the raw response body as an Observable.
 */
package com.solroren.lm.wmsmobile.data.api

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiServiceAuth {
    @FormUrlEncoded
    @POST("auth/me")
    fun getAuth(
        @Field("token") token: String?
    ): Observable<ResponseBody>
}
