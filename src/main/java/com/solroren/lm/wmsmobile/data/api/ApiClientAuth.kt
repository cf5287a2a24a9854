/*
 * Builds the Retrofit ApiServiceAuth with the same interceptors and 20-second timeouts as
 * ApiClient. Its base URL is one level higher, without the api/ segment.
 */
package com.solroren.lm.wmsmobile.data.api

import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.facebook.stetho.okhttp3.StethoInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClientAuth {
    private val okHttpClient: OkHttpClient
    @get:JvmName("apiServiceAuth")
    val apiServiceAuth: ApiServiceAuth

    fun getApiServiceAuth(): ApiServiceAuth = apiServiceAuth

    private val headerAuthorizationInterceptor =
        Interceptor { chain: Interceptor.Chain ->
            val now = "Bearer " + PrefsHelperB.authorization
            val request: Request = chain.request()
            val headers = request.headers().newBuilder().add("Authorization", now).build()
            val newRequest: Request = request.newBuilder().headers(headers).build()
            chain.proceed(newRequest)
        }

    companion object {
        /**
         * Retrofit requires the trailing slash, and relative paths such as auth/me resolve to
         * .../wms-api-ktm/auth/me.
         */
        private const val BASE_URL = "https://app.service-host.example/wms-api-ktm/"
    }

    /**
     * The interceptor property above is initialized before this block because Kotlin runs
     * initializers in declaration order; reordering them would pass null to addInterceptor.
     */
    init {

        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(backendInterceptor)
            .readTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .addNetworkInterceptor(StethoInterceptor())
            .addInterceptor(headerAuthorizationInterceptor)
            .build()

        apiServiceAuth = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiServiceAuth::class.java)
    }
}
