/*
 * Builds the Retrofit ApiServiceGolang for a separate API base path and attaches the stored bearer
 * token to every request. Unlike ApiClient, it uses 15-second timeouts and has no Stetho network
 * interceptor, so its traffic does not appear in Stetho.
 */
package com.solroren.lm.wmsmobile.data.api

import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClientGolang {
    private val okHttpClient: OkHttpClient
    @get:JvmName("apiServiceGolang")
    val apiServiceGolang: ApiServiceGolang

    fun getApiServiceGolang(): ApiServiceGolang = apiServiceGolang

    private val headerAuthorizationInterceptor =
        Interceptor { chain: Interceptor.Chain ->
            val now = "Bearer ${PrefsHelperB.authorization}"
            val request: Request = chain.request()
            val headers = request.headers().newBuilder().add("Authorization", now).build()
            val newRequest: Request = request.newBuilder().headers(headers).build()
            chain.proceed(newRequest)
        }

    companion object {
        private const val BASE_URL = "https://app.service-host.example/api-golang/"
    }

    /**
     * headerAuthorizationInterceptor is declared above this block, so it is already initialized
     * when added here.
     */
    init {
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(backendInterceptor)
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(headerAuthorizationInterceptor)
            .build()

        apiServiceGolang = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(ApiServiceGolang::class.java)
    }


}
