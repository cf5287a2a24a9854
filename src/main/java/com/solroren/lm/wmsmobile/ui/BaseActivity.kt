/*
 * Supplies shared behaviour for the app's activities: a locale-wrapped context, one tracked
 * loading dialog, keyboard hiding, device and version lookups, and an update check.
 * retrofitCheckVersion fetches the server's version asynchronously and, when it differs from the
 * installed one, calls showUpdateDialog, whose buttons open the store or close the task. Rx
 * subscriptions are kept in disposable and compositeDisposable. onDestroy closes the loading
 * dialog and disposes both before the activity goes away.
 */
package com.solroren.lm.wmsmobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientLogin
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.util.Locale

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
abstract class BaseActivity : AppCompatActivity(), BaseView {

    /**
     * Built by showLoadingDialog and closed by hideLoadingDialog; dismissal keeps the reference,
     * so it is null only before the first call.
     */
    private var dialogAvi: AlertDialog? = null
    private var adVersion: AlertDialog? = null

    // disposed when the activity is destroyed
    protected var disposable: Disposable? = null

    // every subscription handed over with addDisposable, disposed with the activity
    private val compositeDisposable = CompositeDisposable()

    /**
     * Everything added here is disposed in onDestroy; once the composite is disposed, RxJava
     * disposes anything added later straight away.
     */
    fun addDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    fun currentDisposable(): Disposable? = disposable


    /**
     * Reuses the version dialog layout as a plain message box: the No label is blanked and both
     * buttons only dismiss it.
     */
    @SuppressLint("SetTextI18n")
    private fun showMessageDialog(message: String?) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_version, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        if (!isFinishing) dialog.show()
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "Here's a message"
        dialogView.findViewById<TextView>(R.id.tvMessage).text = message

        dialogView.findViewById<TextView>(R.id.tvYes).text = "OK"
        dialogView.findViewById<TextView>(R.id.tvNo).text = ""

        dialogView.findViewById<RelativeLayout>(R.id.relativeYes).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<RelativeLayout>(R.id.relativeNo).setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Wraps the base context with a Locale built from the language AppInfo stores, so this
     * activity's resources resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ContextWrapper.wrap(
                newBase,
                Locale(AppInfo.getLanguage(newBase))
            )
        )
    }


    override fun hideLoadingDialog() {
        // The null check makes this a no-op before any loading dialog has been built.
        if (dialogAvi != null && dialogAvi?.isShowing!!) {
            dialogAvi?.dismiss()
        }
    }

    /**
     * Returns null whenever READ_PHONE_STATE is not granted: it then shows a toast if a rationale
     * is due, otherwise requests the permission, and a grant only helps a later read. With the
     * permission, API 26 and up return ANDROID_ID, older devices the telephony device id with
     * leading and trailing spaces and control characters trimmed, or null if there is none.
     */
    @get:SuppressLint("HardwareIds")
    val deviceId: String?
        get() {
            var deviceId: String? = null
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, "Please allow the all permission to generate your account for login", Toast.LENGTH_SHORT).show()
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 333)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                } else {
                    val device = telephonyManager.deviceId
                    if (null != device) {
                        deviceId = device.trim { it <= ' ' }
                    }
                }
            }
            return deviceId
        }

    /**
     * ANDROID_ID, read without the phone-state permission that deviceId asks for.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId_2(): String? = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The explicit JVM name keeps this getter from clashing with the getDeviceId_2() function,
     * which would otherwise have the same JVM signature.
     */
    val deviceId_2: String?
        @JvmName("deviceId2") get() = getDeviceId_2()

    /**
     * Returns the installed versionName, or null if the package lookup fails; retrofitCheckVersion
     * compares the server version against it.
     */
    fun getVersionInfo(): String? {
        var version: String? = null
        try {
            val versionNumbers = packageManager.getPackageInfo(packageName, 0)
             version = versionNumbers.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus is null when no view has focus, and then the keyboard is left alone.
        val view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun hideUpdateDialog() {
        if (adVersion != null && adVersion?.isShowing == true) {
            adVersion?.dismiss()
        }
    }

    override fun onDestroy() {

        // The loading dialog is closed before super.onDestroy so its window does not outlive the
        // activity; then both the current subscription and the composite are disposed.
        hideLoadingDialog()
        if (disposable != null) {
            disposable!!.dispose()
        }
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Asynchronous: Retrofit on Android delivers these callbacks on the main thread, so they can
     * show toasts and dialogs directly.
     */
    fun retrofitCheckVersion() {
        val client = ApiClientLogin().getApiServiceLogin()
        val call = client.checkVersion("180")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                val toast = Toast.makeText(this@BaseActivity, "CheckVersion onFailure: ${t.message}", Toast.LENGTH_SHORT)
                toast.show()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                try {
                    // A null body, which Retrofit gives for non-2xx HTTP codes, ends the check
                    // silently.
                    if (response.body() != null) {

                        val jsonString = String(response.body()!!.bytes())
                        val jsonObject = JSONObject(jsonString)

                        // Expects response_code, message and data.version; a missing key raises
                        // JSONException, which is caught below and only printed.
                        val responseCode = jsonObject.getString("response_code")
                        val message = jsonObject.getString("message")
                        if (responseCode == "200") {
                            val jsonDataObject = jsonObject.getJSONObject("data")
                            val getVersion = jsonDataObject.getString("version")
                            // Any difference prompts an update, not only a newer server version:
                            // "1.3" against an installed "1.2" shows the dialog, "1.2" against
                            // "1.2" does nothing, and a null versionName never matches.
                            if (getVersion == getVersionInfo()) {
                            } else if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                                showUpdateDialog()
                            }
                        } else {
                            val toast = Toast.makeText(this@BaseActivity, message, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        })
    }

    /**
     * Each call closes the dialog already shown and builds a new one in dialogAvi.
     */
    override fun showLoadingDialog() {
        hideLoadingDialog()

        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        // show() is skipped while finishing, though dialogAvi is still assigned.
        if (!isFinishing) dialogAvi?.show()
        val progressBar: AVLoadingIndicatorView = dialogView.findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Not cancelable, so the user must choose a button: Yes opens the store and leaves the dialog
     * up, No closes it and ends the whole task.
     */
    fun showUpdateDialog() {

        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_version, null)
        builder.setView(dialogView)
        adVersion = builder.create()
        adVersion!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        adVersion!!.setCancelable(false)
        if (!isFinishing) adVersion?.show()


        val activity = this

        dialogView.findViewById<RelativeLayout>(R.id.relativeYes).setOnClickListener {
            val appPackageName = activity.packageName
            try {
                // When no activity handles the market scheme, ActivityNotFoundException sends the
                // user to the web store page for the same package.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        dialogView.findViewById<RelativeLayout>(R.id.relativeNo).setOnClickListener {
            activity.hideUpdateDialog()
            // finishAndRemoveTask on API 21 and up also drops the task from recents; older levels
            // only finish every activity of the affinity.
            if (Build.VERSION.SDK_INT >= 21) {
                activity.finishAndRemoveTask()
            } else if (Build.VERSION.SDK_INT >= 16) {
                activity.finishAffinity()
            } else ActivityCompat.finishAffinity(activity)
        }
    }
}
