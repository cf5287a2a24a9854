/*
 * Builds the Retrofit ApiServiceEmail for the mail service, with 15-second read and connect
 * timeouts, Gson bodies and RxJava2 Observables.
 */
package com.solroren.lm.wmsmobile.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * No Authorization or Stetho interceptor, so requests carry no Authorization header and do not appear in Stetho.
 */
class ApiClientEmail {
    private val okHttpClient: OkHttpClient
    /**
     * Renaming the getter avoids a JVM signature clash with getApiServiceEmail().
     */
    @get:JvmName("apiServiceEmail")
    val apiServiceEmail: ApiServiceEmail

    fun getApiServiceEmail(): ApiServiceEmail = apiServiceEmail

    companion object {
        /**
         * Endpoint paths resolve under v1/, so send-mail becomes .../mail-api/api/v1/send-mail.
         */
        private const val BASE_URL = "https://mail-service.example/mail-api/api/v1/"
    }

    init {

        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(backendInterceptor)
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()

        apiServiceEmail = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiServiceEmail::class.java)
    }
}
