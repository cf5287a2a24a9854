/*
 * Gives fragments the same loading dialog, toast and keyboard helpers as the activity base, plus
 * Rx subscription tracking. Each Disposable assigned to disposable or passed to addDisposable
 * lands in myCompositeDisposable. onDestroy closes the loading dialog and disposes all of them.
 */
package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.solroren.lm.wmsmobile.R
import com.wang.avi.AVLoadingIndicatorView

import com.google.android.material.snackbar.Snackbar

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment(), BaseView {

    // the latest subscription; every one set here or added is disposed with the fragment
    var disposable: Disposable? = null
        set(value) {
            // Replacing the value does not dispose the previous subscription; it stays in the
            // composite until onDestroy.
            field = value
            value?.let { addDisposable(it) }
        }

    val myCompositeDisposable: CompositeDisposable? = CompositeDisposable()

    /**
     * Alias of disposable: reads and writes go through it, so a value set here is added to the
     * composite and disposed in onDestroy, not in onStop.
     */
    var disposeOnStop: Disposable?
        get() = disposable
        set(value) {
            disposable = value
        }

    fun addDisposable(disposable: Disposable) {
        myCompositeDisposable?.add(disposable)
    }

    fun setCurrentDisposable(disposable: Disposable) {
        this.disposable = disposable
    }

    fun disposable(): Disposable? = disposable

    fun currentDisposable(): Disposable? = disposable

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSnackBar(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }

    fun toast(message: String, duration: Int) {
        // Does nothing when the fragment has no activity; showToast behaves the same way.
        activity?.let { Toast.makeText(it, message, duration).show() }
    }

    private var dialogAvi: androidx.appcompat.app.AlertDialog? = null

    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi?.isShowing!!) {
            dialogAvi?.dismiss()
        }
    }


    override fun onDestroy() {

        hideLoadingDialog()
        if (disposable != null) {
            disposable!!.dispose()
        }
        myCompositeDisposable?.dispose()
        super.onDestroy()
    }


    override fun showLoadingDialog() {
        hideLoadingDialog()
        // The cast throws when the fragment is not attached, so this may only be called while
        // activity is non-null.
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity as Context)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        // The check is also false for a detached fragment, so no dialog is shown then.
        if (activity?.isFinishing == false) {
            dialogAvi?.show()
        }
        progressBar.show()
    }

    override fun showToast(message: String) {
        activity?.let {
            val toast = Toast.makeText(it, message, Toast.LENGTH_SHORT)
            toast.show()
        }
    }
}
