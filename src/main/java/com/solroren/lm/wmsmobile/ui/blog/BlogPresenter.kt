/*
 * Sends four blog requests through the service from ApiClientGolang, each subscribed on the io
 * scheduler and delivered on the Android main thread, and passes each response to the matching
 * view callback. Every subscription's Disposable is added to one CompositeDisposable and also
 * overwrites the `disposable` field, so that field only ever holds the latest request. On failure
 * each request shows a toast and stores an error line in PrefsHelperB with its endpoint and its
 * payload as JSON. onDestroy cancels everything and drops the view, and because every callback
 * uses `view?`, late results then reach nothing.
 */
package com.solroren.lm.wmsmobile.ui.blog

import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.BlogDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogListPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogLogStorePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogCategoryResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogListResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BlogPresenter(var view: BlogContract.View?) : BlogContract.Presenter {
    /**
     * Holds only the most recently subscribed request, because each onSubscribe replaces it;
     * earlier requests are reachable only through `disposables`.
     */
    var disposable: Disposable? = null
    /**
     * Collects the Disposable of every request so onDestroy can cancel all calls still in flight;
     * clear() disposes them but leaves the container usable for later adds.
     */
    private val disposables = CompositeDisposable()

    override fun getBlogCategory() {
        // A new client is built on every call; the presenter keeps no service instance between
        // requests.
        val apiServiceGolang = ApiClientGolang().getApiServiceGolang()
        apiServiceGolang.getBlogCategory().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BlogCategoryResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(t: BlogCategoryResponse) {
                    view?.resolveGetBlogCategory(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getBlogCategory: ${e.message}")
                    // This request has no payload, so the log line records the Gson JSON of an
                    // empty string instead.
                    PrefsHelperB.setErrorLogs("Error: ${e} / Endpoint: blog/category / Payload : ${Gson().toJson("")}")
                }

                override fun onComplete() {

                }

            })
    }

    override fun getBlogDetail(payload: BlogDetailPayload) {
        // Progress is shown before the request starts; onNext closes it with dismissProgress and
        // onError with dismissErrorProgress, so each path closes it once.
        view?.showProgress()
        val apiServiceGolang = ApiClientGolang().getApiServiceGolang()
        apiServiceGolang.getBlogDetail(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BlogDetailResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(t: BlogDetailResponse) {
                    view?.dismissProgress()
                    view?.resolveGetBlogDetail(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissErrorProgress()
                    view?.showToast("onError getBlogDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: ${e} / Endpoint: blog/detail / Payload : ${Gson().toJson(payload)}")
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * `tag` is not sent to the server; it is passed back unchanged to resolveGetBlogList so the
     * view can tell which list request a response belongs to. This method shows no progress
     * itself, yet both callbacks dismiss it.
     */
    override fun getBlogList(payload: BlogListPayload, tag: String) {
        val apiServiceGolang = ApiClientGolang().getApiServiceGolang()
        apiServiceGolang.getBlogList(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BlogListResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(t: BlogListResponse) {
                    view?.dismissProgress()
                    view?.resolveGetBlogList(t, tag)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getBlogList: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: ${e} / Endpoint: blog/index / Payload : ${Gson().toJson(payload)}")
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Shows and dismisses no progress; a failure only produces a toast and an error log entry.
     */
    override fun logStoreBlog(payload: BlogLogStorePayload) {
        val apiServiceGolang = ApiClientGolang().getApiServiceGolang()
        apiServiceGolang.logStoreBlog(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveLogStoreBlog(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError logStoreBlog: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: ${e} / Endpoint: blog/log-store / Payload : ${Gson().toJson(payload)}")
                }

                override fun onComplete() {
                }

            })
    }

    /**
     * Disposing the field and then clearing the composite cancels every request, since each one
     * was added to `disposables`; nulling the view turns any callback still pending into a no-op.
     */
    override fun onDestroy() {
        disposable?.dispose()
        disposables.clear()
        view = null
    }
}
