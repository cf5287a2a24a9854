package com.solroren.lm.wmsmobile.data.api

import okhttp3.HttpUrl
import okhttp3.Interceptor

/**
 * The system property wms.backend (e.g. http://127.0.0.1:8080) sends every request to that server
 * instead, keeping path and query (the local backend in stubs/server); unset, URLs stay as written.
 */
val backendInterceptor = Interceptor { chain ->
    val request = chain.request()
    val backend = System.getProperty("wms.backend")?.let { HttpUrl.parse(it) }
    if (backend == null) {
        chain.proceed(request)
    } else {
        val url = request.url().newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build()
        chain.proceed(request.newBuilder().url(url).build())
    }
}
