/*
 * Runs the screen where a user enters an email to ask for a password reset. The send button checks
 * that the field is not empty. It then swaps the button for a loading indicator and posts a
 * ForgotPasswordPayload through the API service on an IO thread, handling the reply on the main
 * thread. The server's messageDetail, or the error text, is shown in a dialog whose OK button
 * closes the activity. The subscription is kept so onDestroy can dispose it if a request was ever
 * made.
 */
package com.solroren.lm.wmsmobile.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.ForgotPasswordPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : AppCompatActivity() {

    // Holds the most recently built message dialog so the OK button's listener can dismiss it.
    private var dialogOK: AlertDialog? = null
    // Set in onSubscribe, so it stays uninitialized until the first send; onDestroy relies on
    // that.
    private lateinit var disposable: Disposable

    // Covers the padded setView overload used below, which appcompat marks as restricted.
    @SuppressLint("RestrictedApi")
    private fun dialogOK(ket: String) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view: View = layoutInflater.inflate(R.layout.dialog_ok, null)
        builder.setView(view, 25, 20, 25, 20)
        dialogOK = builder.create()

        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        dialogOK!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK!!.show()

        val tvKet = view.findViewById<TextView>(R.id.tvMessage)
        val btnOk = view.findViewById<Button>(R.id.btn_yes)
        tvKet.text = ket
        // Because OK both dismisses and finishes, every outcome, success or error, ends this
        // screen.
        btnOk.setOnClickListener {
            dialogOK!!.dismiss()
            finish()
        }
    }

    // Reverses onSendLoading; exactly one of the two buttons is visible at a time.
    private fun doneSendLoading() {
        buttonLoading.visibility = View.GONE
        buttonSend.visibility = View.VISIBLE
    }

    private fun getTextEmail(): String {
        return etEmailForgot.text.toString()
    }

    private fun initButtons() {
        back_fp.setOnClickListener {
            finish()
        }
        buttonSend.setOnClickListener {
            sending()
        }
    }

    private fun onSendLoading() {
        buttonSend.visibility = View.GONE
        buttonLoading.visibility = View.VISIBLE
    }

    // The two string constants are sent unchanged with every request; only the email varies.
    private fun sendForgotPassword() {
        onSendLoading()
        val restClient = ApiClient()
        restClient.apiService.forgotPassword(
            ForgotPasswordPayload(
                "Workforce Management Systems",
                getTextEmail(),
                "wms"
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {

                // Nothing to do here, because onNext and onError already restore the button.
                override fun onComplete() {}

                override fun onNext(it: CommonResponse) {
                    doneSendLoading()
                    dialogOK(it.messageDetail!!)
                }

                override fun onError(e: Throwable) {
                    doneSendLoading()
                    // Falls back to toString when the throwable has no message, so the dialog
                    // never gets null text.
                    dialogOK(e.message ?: e.toString())
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }
            })
    }

    // Entry point for the send button; the request is skipped entirely when validation fails.
    private fun sending() {
        if (validateEmail()) {
            sendForgotPassword()
        }
    }

    private fun setStatusBar() {
        // On API 19 and 20 only, the status bar is made translucent with the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // Lets the layout extend beneath the status bar on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //make fully Android Transparent Status bar
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        // On API 21 and later, the translucent flag is cleared first because statusBarColor is
        // ignored while FLAG_TRANSLUCENT_STATUS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun validateEmail(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard before checking so the field error is visible; a null focus just
        // passes a null token.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

        var valid = true

        // Only emptiness is checked, so an input of "  " passes and is sent as is.
        if (getTextEmail().isEmpty()) {
            etEmailForgot.error = "email is required"
            valid = false
        }

        return valid
    }

    override fun attachBaseContext(newBase: Context) {
        // Resources for this activity come from whatever context AppInfo.getBaseContextLanguage
        // returns.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before the content view is attached.
        setStatusBar()
        setContentView(R.layout.activity_forgot_password)
        initButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check prevents an exception when the screen closes without any send.
        if (::disposable.isInitialized) {
            disposable.dispose()
        }
    }
}
