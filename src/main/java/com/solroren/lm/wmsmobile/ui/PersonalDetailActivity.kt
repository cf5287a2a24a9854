/*
 * Shows the signed-in employee's profile and lets them replace the profile photo, with links to
 * password change, support, language, change log, offline records and logout. onCreate wires the
 * buttons and bottom navigation and registers a connectivity receiver. When online, cached fields
 * from the PREFS_PROFILE preferences are shown first, then replaced by the readProfile response,
 * which is written back to that cache. A new photo goes from camera or gallery through compression
 * (with EXIF rotation on older SDKs) and the crop activity to a multipart upload, and
 * onActivityResult routes each step by request code. Started with IS_PROFILE_PIC, the photo
 * chooser cannot be dismissed; the back key leaves the screen.
 */
package com.solroren.lm.wmsmobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.ui.changepassword.ChangePasswordActivity
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.ui.task.TaskProjectActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.NetworkUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.WordUtils
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView

import id.zelory.compressor.Compressor

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException

import kotlinx.android.synthetic.main.activity_personal_detail.*

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener itself, so initButtons can pass this to every button and onClick
 * can dispatch on the view id.
 */
class PersonalDetailActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * The loading dialog shown during the photo upload. showLoadingDialog replaces this reference
     * on each call, so dismissLoadingDialog only reaches the most recent one.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogLogout: AlertDialog? = null
    private var getURLImage: String? = null
    /**
     * Uri of the compressed, rotation-corrected bitmap handed to the cropper. onActivityResult
     * clears it to null at the start of every result.
     */
    private var bitmapURI: Uri? = null
    /**
     * File path read from the MediaStore DATA column for a gallery pick. It is null unless the
     * last result was a gallery pick whose row had a path.
     */
    private var selectedImagePath: String? = null
    /**
     * The camera/gallery chooser dialog. It is kept so the crop result handling can dismiss it
     * once a crop finishes or fails.
     */
    private var dialogChangePhoto: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    /**
     * True when the activity was started with IS_PROFILE_PIC. It makes the chooser non-cancelable,
     * traps the back key, and makes the OK dialog reopen the chooser. It is set to false only
     * after a successful upload.
     */
    private var isProfilePicture: Boolean = false
    /**
     * Lazy, so PrefsHelper is built with this activity as context only on first use: at logout or
     * when the upload reads the token.
     */
    private val prefs: PrefsHelper by lazy { PrefsHelper(this) }

    private var bitmap:Bitmap? = null
    /**
     * This holds only the latest subscription. getPersonal and the photo upload both overwrite it.
     * Every subscription is also added to disposables, which onDestroy disposes.
     */
    private var disposable: Disposable? = null
    /**
     * Collects every subscription made by getPersonal and the upload, so onDestroy can cancel them
     * all, even the ones the single disposable field no longer points to.
     */
    private val disposables = CompositeDisposable()

    companion object {
        val TAG = PersonalDetailActivity::class.java.simpleName

        // Request code for the runtime camera permission. onRequestPermissionsResult compares
        // against it before taking a photo.
        const val PERMISSION_CODE_CAMERA = 100
        // Request code for the change password screen. gotoSupport reuses it, so an OK result from
        // either screen makes onActivityResult finish this activity.
        const val CHANGE_PASSWORD = 9
    }

    /**
     * Hands recreating to AppInfo.changeLanguage as its callback. That callback restarts the app
     * at the login screen, so the new language is applied to a fresh task.
     */
    private fun changeLang() {
        AppInfo.changeLanguage(this) {
            recreating()
        }
    }

    /**
     * Mirrors PrefsHelperB.totalUnread onto the chat item of the bottom navigation. For example, 3
     * unread shows a badge reading 3, and 0 or less removes the badge entirely instead of showing
     * an empty one.
     */
    private fun checkChatBadge() {
        // chat Badge
        if (PrefsHelperB.totalUnread > 0) {
            val badge: BadgeDrawable = profile_navigation.getOrCreateBadge(R.id.nav_chat)
            badge.number = PrefsHelperB.totalUnread
        } else {
            profile_navigation.removeBadge(R.id.nav_chat)
        }
    }

    /**
     * Runs when the refresh button is pressed. The progress indicator replaces the refresh button
     * for 500 ms, then the same online/offline switch as checkInternetConnectionFirst runs, so
     * each tap gives visible feedback even when the check is instant.
     */
    private fun checkInternetConnection() {
        buttonLoading.visibility = View.VISIBLE
        buttonRefresh.visibility = View.GONE
        Handler().postDelayed({
            buttonLoading.visibility = View.GONE
            buttonRefresh.visibility = View.VISIBLE

            if (AppInfo.isOnline(this)) {
                relativeEnabled.visibility = View.VISIBLE
                relativeDisabled.visibility = View.GONE
                getFromPrefs()
                getPersonal()
            } else {
                relativeEnabled.visibility = View.GONE
                relativeDisabled.visibility = View.VISIBLE
            }
        },500)
    }

    // check network connection
    private fun checkInternetConnectionFirst(){
        // When online, the cached profile is shown first, so the screen is filled right away, and
        // getPersonal then overwrites it with server data. Offline, only the disabled panel is
        // visible.
        if(AppInfo.isOnline(this)){
            relativeEnabled.visibility = View.VISIBLE
            relativeDisabled.visibility = View.GONE
            getFromPrefs()
            getPersonal()
        }else{
            relativeEnabled.visibility = View.GONE
            relativeDisabled.visibility = View.VISIBLE
        }
    }

    /**
     * Requests CAMERA only if it is missing. If the request is needed, the photo is taken later
     * from onRequestPermissionsResult; otherwise takePhoto runs at once.
     */
    private fun checkPermissionCamera() {
        val requestPermission = arrayOf(Manifest.permission.CAMERA)
        if (!AppInfo.hasPermissions(this, *requestPermission)) {
            ActivityCompat.requestPermissions(this, requestPermission, PERMISSION_CODE_CAMERA)
        } else{
            takePhoto()
        }
    }

    /**
     * Used when the user presses back on the forced photo chooser. It reports RESULT_OK to the
     * caller before finishing.
     */
    private fun closeApp(){
        setResult(RESULT_OK)
        finish()
    }

    // stat MD dialog background no white
    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String) {
        // The dialog is built with a transparent window background, so only the inflated dialog_ok
        // layout shows. The 25/20 values are the view's spacing inside the dialog.
        val dialogBuilderOK = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val layoutView = layoutInflater.inflate(R.layout.dialog_ok, null)
        dialogBuilderOK.setView(layoutView, 25, 20, 25, 20)
        dialogOK = dialogBuilderOK.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Showing is skipped once the activity is finishing, since a dialog cannot be attached to
        // a window that is going away. The message and listener are still set on the view.
        if (!this.isFinishing) {
            dialogOK?.show()
        }
        layoutView.findViewById<TextView>(R.id.tvMessage).text = message
        layoutView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            // In forced photo mode, closing any message (such as an upload error) reopens the
            // chooser. A successful upload has already set isProfilePicture to false, so the
            // chooser does not return then.
            if(isProfilePicture)
                startDialogGalleryCamera()
        }

    }

    /**
     * Safe to call when no loading dialog was created or it is already closed. The upload calls it
     * from both onError and onComplete.
     */
    private fun dismissLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    /**
     * Reads the profile that getPersonal cached last time. Each field is applied only when a
     * non-empty value was stored, so fields with no cached value keep their layout text.
     */
    private fun getFromPrefs() {
        val sh = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        val photo_url = sh.getString("empPhotoUrl", "")
        val name = sh.getString("empFullName", "")
        val id = sh.getString("empId", "")
        val position = sh.getString("empPosition", "")
        val email = sh.getString("empEmail", "")
        val mobile = sh.getString("empMobile", "")

        // A stored photo URL is loaded through Glide with the same circle crop as the server
        // image.
        if (photo_url != ""){
            glideURL(photo_url)
        }
        if (name != ""){
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_name)
                ?.text = WordUtils.capitalize(name)
        }
        if (id != ""){
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_id)
                ?.text = id
        }
        if (position != ""){
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_position)
                ?.text = position
        }
        if (email != ""){
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_email)
                ?.text = email
        }
        if (mobile != ""){
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_mobile)
                ?.text = mobile
        }
    }

    /**
     * Fetches the profile with the PrefsHelperB token; the four nulls fill the remaining optional
     * parameters. The network call runs on the io scheduler and the response is handled on the
     * main thread. The token is dereferenced with !!, so this must only be called once a token is
     * set.
     */
    private fun getPersonal() {
        val apiService = ApiClient().apiService

        apiService.readProfile(
            PrefsHelperB.token!!,
            null,
            null,
            null,
            null
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                // A timeout gets its own short message, and any other failure shows the exception
                // text. Both are also written to the error log with the endpoint name.
                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        Toast.makeText(this@PersonalDetailActivity,"Timeout / Please try again",Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this@PersonalDetailActivity,"onError Profile:"+e.message,Toast.LENGTH_SHORT).show()
                    }
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: getProfile")
                }

                // The body is parsed as JSON with a response_code string. Only "200", "999" and
                // "401" are handled; any other code is silently ignored. A missing key throws
                // JSONException, which is only printed.
                override fun onNext(responseBody: ResponseBody) {
                    try {
                    val response = responseBody.string()
                    val jo = JSONObject(response)
                    val response_code = jo.getString("response_code")
                    val message = jo.getString("message")
                    when (response_code) {
                        "200" -> {
                            val jobj = jo.getJSONObject("data")
                            val user_image = jobj.getString("user_image")
                            if (user_image != null) {
                                // An empty user_image string shows the bundled default avatar
                                // rather than asking Glide to load an empty URL.
                                if (user_image.isEmpty()){
                                    this@PersonalDetailActivity.findViewById<ImageView>(R.id.iv_profile)
                                        ?.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            this@PersonalDetailActivity, R.drawable.user_profile)
                                    )
                                }else{
                                    glideURL(user_image)
                                }
                                getURLImage = user_image
                            }

                            val user_fullname = jobj.getString("user_fullname")
                            val mem_nip = jobj.getString("mem_nip")
                            val user_position = jobj.getString("user_position")
                            val user_email = jobj.getString("user_email")
                            val user_mobile = jobj.getString("user_mobile")
                            val user_phone = jobj.getString("user_phone")
                            // The server key is spelled is_outsite_allowed; it is stored below
                            // under isAllowedOutside for other screens to read.
                            val is_outside_allowed = jobj.getString("is_outsite_allowed")
                            val allow_photos_access = jobj.getString("allow_photos_access")

                            setDataProfile(
                                user_fullname,
                                mem_nip,
                                user_position,
                                user_email,
                                user_mobile,
                                user_phone
                            )

                            // Caches the fresh profile in the same PREFS_PROFILE keys that
                            // getFromPrefs reads, so the next visit shows these values before the
                            // network answers. apply writes asynchronously.
                            val sharedPreference = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
                            val editor = sharedPreference.edit()
                            editor.putString("isAllowedOutside", is_outside_allowed)
                            editor.putString("isAllowedCamera", allow_photos_access)
                            editor.putString("empPhotoUrl", user_image)
                            editor.putString("empFullName", user_fullname)
                            editor.putString("empId", mem_nip)
                            editor.putString("empPosition", user_position)
                            editor.putString("empEmail", user_email)
                            editor.putString("empMobile", user_mobile)
                            editor.putString("empPhone", user_phone)
                            editor.apply()
                        }
                        "999" -> AppInfo.showUserDeactive(this@PersonalDetailActivity)
                        "401" -> Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                    }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onComplete() {}
            })
    }

    /**
     * Shows a local image Uri (the cropped upload) as a circle. The memory cache is skipped, so a
     * reused Uri is decoded again rather than served stale from memory.
     */
    private fun glideBitmap(bitmap: Uri, ivProfile: ImageView) {
        val requestOptions = RequestOptions()
            .circleCrop()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.user_profile)
            .dontAnimate()
        Glide.with(applicationContext)
            .load(bitmap)
            .apply(requestOptions)
            .into(ivProfile)
    }

    /**
     * Loads a remote image URL into iv_profile as a circle. The default avatar is shown as the
     * placeholder while it loads.
     */
    private fun glideURL(sUrlImage: String?) {
        Glide.with(applicationContext)
            .load(sUrlImage)
            .apply(RequestOptions().circleCrop().dontAnimate().placeholder(R.drawable.user_profile))
            .into(this@PersonalDetailActivity.findViewById<ImageView>(R.id.iv_profile))
    }

    private fun gotoChangePassword(){
        startActivityForResult(Intent(this, ChangePasswordActivity::class.java), CHANGE_PASSWORD)
    }

    private fun gotoProfileView(){
        startActivity(Intent(this, ProfileViewActivity::class.java))
    }

    private fun gotoRecordOffline(){
        startActivity(Intent(this, RecordOffline::class.java))
    }

    /**
     * Started for a result under CHANGE_PASSWORD, so onActivityResult finishes this screen if
     * support returns RESULT_OK.
     */
    private fun gotoSupport(){
        startActivityForResult(Intent(this, SupportActivity::class.java), CHANGE_PASSWORD)
    }

    private fun initButtons() {
        btn_change_password.setOnClickListener(this)
        btn_back.setOnClickListener(this)
        change_photo.setOnClickListener(this)
        iv_profile.setOnClickListener(this)
        btn_need_help.setOnClickListener(this)
        btn_change_language.setOnClickListener(this)
        btn_log_out.setOnClickListener(this)
        btn_change_log.setOnClickListener(this)

        // Profile is preselected. Every branch below returns false, so the tapped item is never
        // shown as selected and the profile item stays highlighted while the other screen starts.
        profile_navigation.selectedItemId = R.id.nav_profile
        profile_navigation.setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_chat -> {
                    val intent =
                        Intent(this@PersonalDetailActivity, ChatActivity::class.java)
                    // CLEAR_TOP brings an existing instance of the target screen forward instead
                    // of stacking a copy. overridePendingTransition(0, 0) removes the switch
                    // animation so it feels like tabs.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return@OnNavigationItemSelectedListener false
                }
                R.id.nav_dashboard -> {
                    val intent =
                        Intent(this@PersonalDetailActivity, LandingPageActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return@OnNavigationItemSelectedListener false
                }
                R.id.nav_task -> {
                    val intent =
                        Intent(this@PersonalDetailActivity, TaskProjectActivity::class.java)
                    // The task screen is told it was opened from the bottom navigation.
                    intent.putExtra("isNavigation", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return@OnNavigationItemSelectedListener false
                }
                R.id.nav_profile -> return@OnNavigationItemSelectedListener false
            }
            false
        })
    }

    /**
     * Picks the flag drawable for the current language code. Codes other than in, th and en leave
     * the button background unchanged.
     */
    private fun loadFlag() {
        when (AppInfo.getLanguage(this)) {
            "in" -> btn_flag_language.setBackgroundResource(R.drawable.flag_in)
            "th" -> btn_flag_language.setBackgroundResource(R.drawable.flag_th)
            "en" -> btn_flag_language.setBackgroundResource(R.drawable.flag_en)
        }
    }

    /**
     * Clears the PrefsHelper storage and starts the login screen. CLEAR_TASK with NEW_TASK removes
     * every activity of the task, so back cannot return to a signed-in screen.
     */
    private fun logout() {
        prefs.clear()
        dialogLogout?.dismiss()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun openChangeLog() {
        val intent = Intent(this, ChangeLogActivity::class.java)
        startActivity(intent)
    }

    // stat MD dialog background no white
    @SuppressLint("RestrictedApi")
    private fun openDialogLogout() {
        // Reuses the generic dialog_delete layout with its text replaced by the logout prompt and
        // button label. Cancel just closes the dialog; the confirm button runs logout.
        val dialogBuilderDelete = AlertDialog.Builder(this)
        val layoutView =
            layoutInflater.inflate(R.layout.dialog_delete, null)
        val btnCancel = layoutView.findViewById<Button>(R.id.btn_no)
        val btnDelete = layoutView.findViewById<Button>(R.id.btn_yes)
        val dialogTitle = layoutView.findViewById<TextView>(R.id.tvMessage)
        dialogBuilderDelete.setView(layoutView, 25, 20, 25, 20)
        dialogLogout = dialogBuilderDelete.create()
        // The window background is made transparent so only the inflated layout's own background
        // shows.
        dialogLogout!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogLogout!!.show()
        dialogTitle.text = getString(R.string.alert_logout)

        btnDelete.text = getString(R.string.logout)
        btnCancel.setOnClickListener { dialogLogout!!.cancel() }
        btnDelete.setOnClickListener { logout() }
    }

    /**
     * Called after the language changes. The flag is refreshed, then the login screen starts as a
     * new task with no animation. Because the old task is cleared, every screen is rebuilt in the
     * new language.
     */
    private fun recreating() {
        loadFlag()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Uploads the cropped image as multipart field mem_image, keeping the file's own name, with
     * the PrefsHelper token as a text part. The loading dialog opens first and closes in onError
     * or onComplete. The resolved path and token are both dereferenced with !!.
     */
    private fun retrofitAddProfilePicture(bp: Uri) {

        showLoadingDialog()
        val stringPhoto = ImageUtils.getRealPathFromUri(this, bp)

        // MultipartBody.Part is used to send also the actual file name
        val files = File(stringPhoto!!)

        val memImage = MultipartBody.Part.createFormData("mem_image", files.name, NetworkUtils.requestBodyFile(files))

        val apiService = ApiClient().apiService

        apiService.addProfile(
            NetworkUtils.requestBodyString(prefs.token!!),
            memImage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    Toast.makeText(this@PersonalDetailActivity,"/member-change-photo: "+e.message,Toast.LENGTH_SHORT).show()
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: member-change-photo")
                }

                // The loading dialog is closed on both completion and error. Parse failures in
                // onNext show the generic error message, and onComplete still dismisses it.
                override fun onComplete() {
                    dismissLoadingDialog()
                }

                override fun onNext(responseBody: ResponseBody) {

                    try {
                        val response = responseBody.string()
                        val jo = JSONObject(response)
                        val response_code = jo.getString("response_code")
                        val message = jo.getString("message")

                        when (response_code) {
                            "200" -> {
                                // Success leaves forced photo mode before dialogOK runs, so
                                // closing the OK dialog does not reopen the chooser. The local
                                // cropped Uri is shown directly rather than fetching the new
                                // server URL.
                                isProfilePicture = false
                                glideBitmap(bp, this@PersonalDetailActivity.findViewById(R.id.iv_profile))
                                dialogOK("Photo Successfully uploaded")
                            }
                            else ->{
                                dialogOK(message)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        dialogOK(getString(R.string.something_wrong))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        dialogOK(getString(R.string.something_wrong))
                    }

                }
            })
    }

    /**
     * Rotates by building a new bitmap through a rotation matrix with filtering. For a 90 or 270
     * degree turn the dimensions swap; for example, a 400x300 source becomes 300x400.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Fills the text views from the server profile. An empty id, position, email or mobile is
     * shown as "-"; the name is always capitalised through WordUtils. s_phone is accepted but not
     * shown.
     */
    private fun setDataProfile(s_username: String, s_id: String, s_position: String, 
                               s_email: String, s_mobile: String, s_phone: String) {
        
        this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_name)?.text = WordUtils.capitalize(s_username)
        this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_id)?.text = s_id
        this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_email)?.text = s_email

        // Id and email were already written above and are only overwritten with "-" when empty.
        // Position and mobile are set in either branch.
        if (s_id.isEmpty()) {
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_id)?.text = "-"
        }
        if (s_position.isEmpty()) {
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_position)?.text = "-"
        } else {
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_position)?.text = s_position
        }
        if (s_email.isEmpty()) {
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_email)?.text = "-"
        }
        if (s_mobile.isEmpty()) {
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_mobile)?.text = "-"
        } else {
            this@PersonalDetailActivity.findViewById<TextView>(R.id.tv_mobile)?.text = s_mobile
        }

    }

    /**
     * Makes the content draw under the status bar. On API 19–20 this uses the translucent status
     * flag. From 21 that flag is cleared and the bar itself is made transparent. On 19 or 20 the
     * first two blocks apply; on 21+ the last two.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }

    }

    @SuppressLint("InflateParams")
    private fun showLoadingDialog() {

        // A non-cancelable dialog with a transparent window, so the user cannot dismiss it during
        // the upload. The animated indicator in the layout is started after the dialog is shown.
        val dialogBuilderAvi = AlertDialog.Builder(this)
        val layoutView = layoutInflater.inflate(R.layout.dialog_progress, null)

        dialogBuilderAvi.setView(layoutView)
        dialogAvi = dialogBuilderAvi.create()
        dialogAvi?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!this.isFinishing) {
            dialogAvi?.show()
        }

        val aviBackground = layoutView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        aviBackground.show()
    }

    // stat MD dialog background no white
    @SuppressLint("RestrictedApi")
    private fun startDialogGalleryCamera() {
        // Offers camera or gallery as the photo source. In forced mode the title asks for a
        // profile picture and the builder is non-cancelable, so touching outside does nothing.
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_change_photo, null)
        val btnCamera = dialogView.findViewById<Button>(R.id.btnCamera)
        val btnGallery = dialogView.findViewById<Button>(R.id.btnGallery)
        if(isProfilePicture){
            dialogView.findViewById<TextView>(R.id.title_detail).text = getString(R.string.please_upload_pp)
            dialogBuilder.setCancelable(false)
        }
        dialogBuilder.setView(dialogView, 25, 20, 25, 20)
        dialogChangePhoto = dialogBuilder.create()
        dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        // In forced mode the back key closes the whole screen through closeApp instead of the
        // dialog. Returning true consumes the key, so the dialog itself never handles it.
        if (isProfilePicture) dialogChangePhoto!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeApp()
                return@OnKeyListener true
            }
            false
        })

        // Camera goes through the permission check first. Gallery opens the system picker on
        // external images, and its result returns under GALLERY_PICTURE.
        btnCamera.setOnClickListener { checkPermissionCamera() }
        btnGallery.setOnClickListener {
            val pickPhoto = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(pickPhoto, AppInfo.GALLERY_PICTURE)
        }
    }

    /**
     * Asks the camera app to write a full-size image to temp.jpg in the app's external Pictures
     * directory. The file is shared through the FileProvider authority named below, and
     * onActivityResult looks for the same name.
     */
    private fun takePhoto() {
        
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Different extra keys ask for the front camera on different camera apps. Newer SDKs get
        // all three, older ones only the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        }else{
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        }

        val file = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg")

        // The read grant lets the camera app open the FileProvider Uri passed as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                applicationContext,
                "com.solroren.lm.wmsmobile_file",
                file
            )
        )
        startActivityForResult(intent, AppInfo.CAMERA_REQUEST)
    }

    /**
     * Wraps the base context with the language from AppInfo before the activity is created, so the
     * layouts and strings of this screen use that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The three image fields are reset on every result, so nothing from an earlier photo
        // reaches the cropper or upload.
        bitmap = null
        bitmapURI = null
        selectedImagePath = null

        when {
            // Request code CAMERA_REQUEST comes from takePhoto. The camera wrote its output to
            // temp.jpg in the app's external Pictures directory, and that name is searched for
            // below.
            resultCode == RESULT_OK && requestCode == AppInfo.CAMERA_REQUEST -> {

                val myDir = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())

                var file = File(myDir, "temp.jpg")
                // listFiles returns null if the directory cannot be read, and the loop would then
                // throw. If temp.jpg is not found, file keeps the default path and the exists
                // check below decides.
                val files = myDir.listFiles()
                for (listedFile in files) {
                    if (listedFile.name == "temp.jpg") {
                        file = listedFile
                        break
                    }
                }
                if (!file.exists()) {
                    Toast.makeText(baseContext, "Error while capturing image", Toast.LENGTH_LONG).show()
                    return
                }
                var bmp: Bitmap
                val path = file.absolutePath
                val actualImage = File(path)

                try {

                    // The capture is compressed to a new file. The stream on that file is opened
                    // for the EXIF reader on newer SDKs and closed once the bitmap is built.
                    val compressedImage =  Compressor(this).compressToFile(actualImage)
                    val imageStream = contentResolver.openInputStream(Uri.fromFile(compressedImage))

                    // Above API 23 the compressed file is decoded as-is. Up to API 23 the bitmap
                    // is rotated by the EXIF orientation of the original capture. For example,
                    // ORIENTATION_ROTATE_90 turns a 400x300 bitmap into 300x400; other values
                    // leave it unchanged.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                    {
                        val exif = ExifInterface(imageStream!!)
                        val orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION ,ExifInterface.ORIENTATION_UNDEFINED
                        )

                        bmp = BitmapFactory.decodeFile(compressedImage!!.absolutePath)
                    }else{
                        bmp = Compressor(this).compressToBitmap(actualImage)

                        val exif = ExifInterface(path)
                        val orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION ,
                            ExifInterface.ORIENTATION_UNDEFINED)
                        Log.d(TAG, "onActivityResult: Orientation -> $orientation")
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                bmp = rotateImage(bmp, 90F)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                bmp = rotateImage(bmp, 180F)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                bmp = rotateImage(bmp, 270F)
                            }
                        }
                    }
                    imageStream?.close()

                    // The corrected bitmap is turned back into a Uri for the cropper. Its result
                    // arrives under the cropper's request code, not CAMERA_REQUEST.
                    bitmapURI = ImageUtils.getImageUri(this, bmp)
                    CropImage.activity(bitmapURI).start(this)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Request code GALLERY_PICTURE comes from the gallery pick. The file path is taken from
            // the MediaStore DATA column. A null path ends the branch with no message.
            resultCode == RESULT_OK && requestCode == AppInfo.GALLERY_PICTURE -> if (data != null) {
                // The picked Uri is queried for its DATA column, and the first row gives the path.
                // A missing Uri or cursor throws through the !! operators.
                val selectedImageUri = data.data
                val filePathColumn =
                    arrayOf(MediaStore.MediaColumns.DATA)
                val cursor =
                    contentResolver.query(selectedImageUri!!, filePathColumn, null, null, null)
                cursor!!.moveToFirst()
                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                selectedImagePath = cursor.getString(columnIndex)
                cursor.close()

                if (selectedImagePath != null) {

                    var bm: Bitmap

                    Log.d(TAG, "onActivityResult Selected ImagePath: $selectedImagePath")

                    val uncompressedImage = File(selectedImagePath!!)

                    try {

                        // Same compression and orientation steps as the camera branch, applied to
                        // the picked file. Only IOException is caught here, so other exceptions
                        // propagate.
                        val compressedImage = Compressor(this).compressToFile(uncompressedImage)
                        val imageStream = contentResolver.openInputStream(Uri.fromFile(compressedImage))

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        {
                            val exif = ExifInterface(imageStream!!)
                            val orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION ,ExifInterface.ORIENTATION_UNDEFINED
                            )

                            bm = BitmapFactory.decodeFile(compressedImage!!.absolutePath)
                        } else{
                            bm = Compressor(this).compressToBitmap(uncompressedImage)

                            val exif = ExifInterface(selectedImagePath!!)
                            val orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION ,
                                ExifInterface.ORIENTATION_UNDEFINED)
                            Log.d(TAG, "onActivityResult: Orientation -> $orientation")
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    bm = rotateImage(bm, 90F)
                                }
                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    bm = rotateImage(bm, 180F)
                                }
                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    bm = rotateImage(bm, 270F)
                                }
                            }
                        }
                        imageStream?.close()

                        bitmapURI = ImageUtils.getImageUri(this, bm)
                        CropImage.activity(bitmapURI).start(this)

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

            } else {
                Toast.makeText(applicationContext, "Cancelled", Toast.LENGTH_SHORT).show()
            }
            // Handles the cropper's result for every result code. OK uploads the crop and closes
            // the chooser; the crop error code shows the error and closes it; any other code
            // returns silently. Only an exception in those steps falls through to the generic
            // error dialog. Null data skips all of it.
            requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> if (data != null) {
                try {
                    if (resultCode == RESULT_OK) {
                        val result = CropImage.getActivityResult(data)
                        val resultUri = result.uri

                        retrofitAddProfilePicture(resultUri)
                        if (dialogChangePhoto?.isShowing == true) {
                            dialogChangePhoto!!.dismiss()
                        }
                        return
                    } else when (resultCode) {
                        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val result = CropImage.getActivityResult(data)
                            val error = result.error
                            if (error != null) {
                                Toast.makeText(this, "Cropped error: $error", Toast.LENGTH_LONG).show()
                            }
                            if (dialogChangePhoto?.isShowing == true) {
                                dialogChangePhoto!!.dismiss()
                            }
                            return
                        }
                        else -> return
                    }
                } catch (e: Exception) {
                    // handled by the error dialog below
                }

                if (dialogChangePhoto?.isShowing == true) {
                    dialogChangePhoto!!.dismiss()
                }
                dialogOK(getString(R.string.something_wrong))
            }

            // An OK result from change password or support closes this screen too.
            resultCode == RESULT_OK && requestCode == CHANGE_PASSWORD -> {
                finish()
            }
        }

    }

    /**
     * Dispatches every click registered in initButtons. A null view or an unlisted id does
     * nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_profile -> gotoProfileView()
            R.id.change_photo -> startDialogGalleryCamera()
            R.id.btn_back -> finish()
            R.id.btn_change_password -> gotoChangePassword()
            R.id.btn_need_help -> gotoSupport()
            R.id.btn_change_language -> changeLang()
            R.id.btn_log_out -> openDialogLogout()
            R.id.btn_change_log -> openChangeLog()
        }
    }

    /**
     * setStatusBar runs before setContentView so the window flags are in place when the layout is
     * attached. Profile data is not loaded here; the connectivity receiver and the refresh button
     * trigger it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_personal_detail)

        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Registered here and unregistered in onDestroy. The two must stay paired, or the receiver
        // leaks or unregistering throws.
        registerReceiver(networkChangeReceiver, filter)

        buttonRefresh.setOnClickListener { checkInternetConnection() }
        buttonRecord.setOnClickListener { gotoRecordOffline() }

        loadFlag()
        initButtons()

        // Forced photo mode opens the chooser right away on top of the profile.
        isProfilePicture = intent.getBooleanExtra("IS_PROFILE_PIC", false)
        if(isProfilePicture) startDialogGalleryCamera()
    }

    /**
     * Disposes the last subscription and the whole set, so callbacks that touch views stop once
     * the activity is gone. Then the receiver from onCreate is removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        disposables.dispose()
        unregisterReceiver(networkChangeReceiver)
    }

    /**
     * Only the camera request is handled. Its single permission is at index 0; an empty result
     * array, as on an interrupted request, counts as denied and shows the hint.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == PERMISSION_CODE_CAMERA){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) takePhoto()
            else Toast.makeText(this, "Please allow camera permission to start record", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every connectivity broadcast reruns the online check. Each time the device is online, the
     * cached profile is shown and the profile is fetched again.
     */
    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            checkInternetConnectionFirst()
        }
    }

    /**
     * Only shows the offline panel when offline; the online panel is changed by the connectivity
     * checks. The chat badge is refreshed each time the screen returns, since other screens may
     * change the unread count.
     */
    override fun onResume() {
        super.onResume()
        if(!AppInfo.isOnline(this)){
            relativeDisabled.visibility = View.VISIBLE
        }
        // unread chat counter badge
        checkChatBadge()
    }

}
