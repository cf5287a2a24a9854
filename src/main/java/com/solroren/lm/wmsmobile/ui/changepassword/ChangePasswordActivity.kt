/*
 * Screen where the user types old, new and confirm passwords. On submit it hides the keyboard and
 * checks that new and confirm match and are not empty, then asks ChangePasswordPresenter to send
 * the change. The presenter calls back through the View contract to show or hide a progress
 * dialog, clear fields, show a snackbar or open the success dialog. That dialog's button finishes
 * the activity with RESULT_OK.
 */
package com.solroren.lm.wmsmobile.ui.changepassword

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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.snackbar.Snackbar
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : AppCompatActivity(),
    ChangePasswordContract.View {

    // Replaced on every showProgress call, so hideProgress dismisses only the most recent dialog.
    private lateinit var dialogAvi: AlertDialog
    private var password: String? = null
    // Created with this activity at construction; it reads the fields only when the submit button
    // starts a request.
    private val presenter = ChangePasswordPresenter(this)

    private var dialogSuccess : AlertDialog? = null

    // Builds a fresh non-cancelable dialog with a transparent background around the loading
    // indicator. Showing is skipped if the activity is already finishing, but the indicator still
    // starts.
    override fun showProgress() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        alertDialogBuilder.setView(dialogView)
        dialogAvi = alertDialogBuilder.create()
        dialogAvi.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi.setCancelable(false)
        if (!this.isFinishing) {
            dialogAvi.show()
        }
        val progressBar = dialogView.findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView
        progressBar.show()
    }

    override fun hideProgress() {
        dialogAvi.dismiss()
    }

    // setView with spacing values is a restricted AppCompat API, hence the lint suppression; the
    // spacing is 25 left and right, 20 top and bottom.
    @SuppressLint("RestrictedApi")
    override fun dialogSuccess() {
        val builder =
            androidx.appcompat.app.AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_success_change_password, null)
        builder.setView(view, 25, 20, 25, 20)
        dialogSuccess = builder.create()
        dialogSuccess!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogSuccess!!.show()
        val btnYes = view.findViewById<Button>(R.id.btn_yes)

        // Closing the success dialog also ends the screen and reports RESULT_OK to whoever started
        // it.
        btnYes.setOnClickListener {
            dialogSuccess!!.dismiss()
            setResult(RESULT_OK);
            finish()

        }
    }

    override fun dismissButtonDialog() {

    }

    override fun emptyETNew() {
        etNew.setText("")
    }

    override fun emptyETConfirm() {
        etConfirm.setText("")
    }


    override fun showSnackbarLong(message: String) {
        val snackBar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
        snackBar.show()
    }

    override fun getTextOld(): String {
        return etOld.text.toString()
    }

    override fun getTextNew(): String {
        return etNew.text.toString()
    }

    // Not part of the contract; only the local match check reads the confirm field.
    private fun getTextConfirm(): String {
        return etConfirm.text.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_change_password)

        iv_back.setOnClickListener {
            finish()
        }
        submitNewPassword()
    }

    override fun attachBaseContext(newBase: Context) {
        val context = AppInfo.getBaseContextLanguage(newBase)
        super.attachBaseContext(context)
    }

    // Lets the layout draw behind the status bar. KitKat versions get the translucent flag, KitKat
    // and later get a stable fullscreen layout, and from Lollipop the translucent flag is dropped
    // in favour of a transparent status bar colour.
    private fun setStatusBar() {
        //check build version for show statusbar
        val currentApiVersion = Build.VERSION.SDK_INT

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT && currentApiVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            val decor = this.window.decorView
            decor.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }

    }

    private fun submitNewPassword() {
        val button = findViewById<Button>(R.id.buttonSubmit)
        button.setOnClickListener {
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard from whichever view holds focus; with no focused view there
                // is nothing to hide.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            if (getTextNew() == getTextConfirm()) {
                // Here the two texts are already equal, so this catches both being empty; the old
                // password field is not checked locally.
                if (getTextNew().length == 0 || getTextConfirm().length == 0) {
                    showSnackbarLong("Make sure no empty form")
                } else {
                    password = getTextNew()
                    presenter.retrofitChangePassword()
                }
            } else {
                showSnackbarLong("Your password doesn't match")
            }
        }
    }
}
