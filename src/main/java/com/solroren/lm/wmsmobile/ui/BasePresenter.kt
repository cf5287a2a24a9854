/*
 * Holds the attached view and the presenter's Rx subscriptions. detachView drops the view and
 * disposes the composite, after which RxJava disposes any later addDisposable at once. onDestroy
 * only clears the view.
 */
package com.solroren.lm.wmsmobile.ui

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BasePresenter<V> {
    protected var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    protected var view: V? = null
    fun attachView(view: V) {
        this.view = view
    }

    fun addDisposable(disposable: Disposable) {
        compositeDisposable?.add(disposable)
    }

    fun detachView() {
        view = null
        compositeDisposable?.dispose()
    }

    open fun onDestroy() {
        view = null
    }
}
