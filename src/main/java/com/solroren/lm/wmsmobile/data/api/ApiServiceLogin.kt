/*
 * Declares the endpoints called through ApiClientLogin, which sends no Authorization header. Every
 * method returns an RxJava2 Observable except checkVersion.
 */
package com.solroren.lm.wmsmobile.data.api

import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.LoginPayload
import com.solroren.lm.wmsmobile.data.model_response.GenerateTokenResponse
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiServiceLogin {
    /**
     * Sends token and account_id as form fields, and Gson parses the reply into
     * GenerateTokenResponse.
     */
    @FormUrlEncoded
    @POST("generate-token")
    fun generateToken(
        @Field("token") token: String,
        @Field("account_id") account_id: String
    ): Observable<GenerateTokenResponse>

    @POST("login")
    fun login(
        @Body payload: LoginPayload
    ): Observable<ResponseBody>

    /**
     * Returns a plain Call, so nothing is sent until the caller executes or enqueues it.
     */
    @FormUrlEncoded
    @POST("get-version")
    fun checkVersion(
        @Field("cus_id") cusId: String
    ): Call<ResponseBody>

    @POST("auth/setFirebaseToken")
    fun saveFirebaseToken(
        @Body payload: FirebasePayload
    ): Observable<ResponseBody>
}
