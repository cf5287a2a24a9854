/*
 * Builds the Retrofit ApiServiceLogin against the same base URL as ApiClient, but without the
 * Authorization interceptor or Stetho, so these calls carry no bearer token. Timeouts are 15
 * seconds.
 */
package com.solroren.lm.wmsmobile.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClientLogin {
    private val okHttpClient: OkHttpClient
    /**
     * Renaming the getter keeps the property from clashing with getApiServiceLogin() on the JVM.
     */
    @get:JvmName("apiServiceLogin")
    val apiServiceLogin: ApiServiceLogin

    fun getApiServiceLogin(): ApiServiceLogin = apiServiceLogin

    companion object {
        private const val BASE_URL = "https://app.service-host.example/wms-api-ktm/api/"
    }

    init {

        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(backendInterceptor)
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()

        apiServiceLogin = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiServiceLogin::class.java)
    }
}
