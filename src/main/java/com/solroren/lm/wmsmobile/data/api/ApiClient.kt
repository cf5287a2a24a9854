/*
 * Builds the Retrofit ApiService that sends a bearer token to the main WMS API. The constructor
 * creates one OkHttp client with 20-second timeouts and wraps it in a Retrofit instance with Gson
 * and RxJava2, so each new ApiClient has its own client.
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

class ApiClient {
    private val okHttpClient: OkHttpClient
    /**
     * JvmName renames the property getter so it does not clash on the JVM with the explicit
     * getApiService() below, which returns the same instance.
     */
    @get:JvmName("apiService")
    val apiService: ApiService

    fun getApiService(): ApiService = apiService

    private val headerAuthorizationInterceptor =
        Interceptor { chain: Interceptor.Chain ->
            val now = "Bearer ${PrefsHelperB.authorization}"
            val request: Request = chain.request()
            val headers = request.headers().newBuilder().add("Authorization", now).build()
            val newRequest: Request = request.newBuilder().headers(headers).build()
            chain.proceed(newRequest)
        }

    companion object {
        private const val BASE_URL = "https://app.service-host.example/wms-api-ktm/api/"
    }

    /**
     * Properties and init blocks run in declaration order, so headerAuthorizationInterceptor is
     * already set here; moving this block above it would hand null to addInterceptor.
     */
    init {

        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(backendInterceptor)
            .readTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .addNetworkInterceptor(StethoInterceptor())
            .addInterceptor(headerAuthorizationInterceptor)
            .build()

        apiService = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiService::class.java)
    }
}
