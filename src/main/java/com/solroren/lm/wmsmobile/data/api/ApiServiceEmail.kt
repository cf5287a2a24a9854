/*
 * Declares the mail endpoint called through ApiClientEmail, with raw response bodies delivered as
 * Observables.
 */
package com.solroren.lm.wmsmobile.data.api

import com.solroren.lm.wmsmobile.data.model_response.EmailSupport
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiServiceEmail {
    @POST("send-mail")
    fun sendEmail(
        @Body body: EmailPayload
    ): Observable<ResponseBody>

    /**
     * Same send-mail endpoint as sendEmail; only the JSON body type differs.
     */
    @POST("send-mail")
    fun sendEmailSupport(
        @Body body: EmailSupport
    ): Observable<ResponseBody>
}
