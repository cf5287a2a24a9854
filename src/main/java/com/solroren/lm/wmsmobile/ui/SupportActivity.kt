/*
 * Sends a support request built from a subject and a message, then passes on the e-mails that the
 * reply names. A tap on Send runs validate; only if it passes does sendSupport post the form. On a
 * 200 reply, sendSupport starts one sendEmail per entry and shows dialogOK with isSent true, and
 * confirming that dialog ends the screen with RESULT_OK. Any other reply or an error keeps the
 * screen open so the user can try again. Subscriptions from the support call are collected in
 * disposables, which are disposed in onDestroy.
 */
package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_response.SupportResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_support.*
import okhttp3.ResponseBody

/**
 * Need help: sends a subject and a message to support (support-add), then mails each address the
 * reply names (send-mail). Opened from the personal detail screen, which closes on RESULT_OK.
 */
class SupportActivity : AppCompatActivity() {

    /**
     * Holds the support-add subscription so that onDestroy can dispose it if the request is still
     * in flight when the screen closes.
     */
    private val disposables = CompositeDisposable()
    private var dialogOK: AlertDialog? = null

    /**
     * Wraps the context in the app's chosen language before any resources are read, so the layout
     * and strings follow that setting.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        iv_back.setOnClickListener { finish() }
        buttonSend.setOnClickListener { if (validate()) sendSupport() }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * Checks both fields, not stopping at the first failure, so an empty subject and an empty
     * message get their error marks in the same tap. Text that is only spaces counts as empty.
     */
    private fun validate(): Boolean {
        var valid = true
        if (etSubject.text.toString().trim().isEmpty()) {
            etSubject.error = "subject is required"
            valid = false
        }
        if (etMessage.text.toString().trim().isEmpty()) {
            etMessage.error = "message is required"
            valid = false
        }
        return valid
    }

    /**
     * The subject and message are trimmed the same way validate checks them, so what passed
     * validation is what gets sent. The token comes from PrefsHelperB and may be null.
     */
    private fun getParamsFeedback(): HashMap<String, String?> {
        val params = HashMap<String, String?>()
        params["token"] = PrefsHelperB.token
        params["subject"] = etSubject.text.toString().trim()
        params["message"] = etMessage.text.toString().trim()
        params["platform"] = "android"
        params["app_version"] = "2.6.5"
        return params
    }

    private fun sendSupport() {
        // Disabled until a reply or an error arrives, so repeated taps cannot post the same
        // request twice; both onNext and onError turn it back on.
        buttonSend.isEnabled = false
        ApiClient().getApiService().feedback(getParamsFeedback())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SupportResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(t: SupportResponse) {
                    buttonSend.isEnabled = true
                    if (t.response_code == 200) {
                        // the support team is told by e-mail, one mail per address the server names
                        t.email.forEach { sendEmail(it) }
                        dialogOK(t.message, true)
                    } else {
                        // Any code other than 200 shows the server's message, and that dialog
                        // leaves the screen open.
                        dialogOK(t.message, false)
                    }
                }

                override fun onError(e: Throwable) {
                    buttonSend.isEnabled = true
                    // A network or parse failure shows a snackbar and also writes the endpoint
                    // name to the stored error logs.
                    Snackbar.make(rootView, "Please try again ${e.message}", Snackbar.LENGTH_LONG).show()
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: support-add")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Fire-and-forget: a success is ignored and a failure is only logged, so the support
     * confirmation does not wait on these mails.
     */
    private fun sendEmail(email: com.solroren.lm.wmsmobile.data.model_response.EmailSupport) {
        ApiClientEmail().getApiServiceEmail().sendEmailSupport(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: ResponseBody) {}

                override fun onError(e: Throwable) {
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail")
                }

                override fun onComplete() {}
            })
    }

    /**
     * The dialog cannot be cancelled, so the user must press its button. Only when isSent is true
     * does that press set RESULT_OK and finish; otherwise it only closes the dialog.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message: String, isSent: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        view.findViewById<TextView>(R.id.tvMessage).text = message
        builder.setView(view, 25, 20, 25, 20)
        dialogOK = builder.create()
        dialogOK!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK!!.setCancelable(false)
        dialogOK!!.show()
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK!!.dismiss()
            if (isSent) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
