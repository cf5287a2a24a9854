package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Loads a document viewer URL into the given WebView and keeps its links inside it. The viewer
 * sometimes answers with an empty page; such a page is loaded again, at most [MAX_RETRIES] times.
 */
class PdfWebViewClient(private val context: Context, private val webView: WebView) : WebViewClient() {

    companion object {
        private const val MAX_RETRIES = 3
    }

    private var url: String? = null
    private var retries = 0

    fun loadPdfUrl(url: String) {
        this.url = url
        retries = 0
        webView.webViewClient = this
        webView.loadUrl(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(request.url.toString())
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        view.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // an empty title means the viewer returned a blank page
        val blank = view.title.isNullOrEmpty()
        if (blank && retries < MAX_RETRIES && this.url != null) {
            retries++
            view.loadUrl(this.url!!)
        }
    }
}
