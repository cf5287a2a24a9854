/*
 * Shows one user's profile by id. onCreate reads the "profileId" extra, and getProfileDetail sends
 * it with the stored token to the profile endpoint on an IO thread, handling the reply on the main
 * thread. A 200 reply fills the text views from the first data entry through setDataProfile. That
 * method also loads a round photo and makes it open a full-image screen. The subscription is kept
 * in disposable so onDestroy can cancel it, and failures are logged, hide the loader and show a
 * toast.
 */
package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.ProfileSinglePayload
import com.solroren.lm.wmsmobile.data.model_response.DataProfile
import com.solroren.lm.wmsmobile.data.model_response.ProfileListResponse
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_profile_detail.*

class ProfileDetailActivity: AppCompatActivity() {

    // Set in onSubscribe and disposed in onDestroy, so callbacks that touch views are cut off once
    // the activity is destroyed.
    private var disposable: Disposable? = null;
    // Must be non-null before getProfileDetail runs, because the payload unwraps it with !!.
    private var profileId: Int? = null;
    // Kept in a field so the photo click listener opens the URL that setDataProfile last loaded.
    private var urlImage: String? = null;

    private fun getProfileDetail() {
        val token = PrefsHelperB.token
        // Both values are unwrapped with !!, so a missing token or id throws here before any
        // request is sent.
        val data = ProfileSinglePayload(token!!, profileId!!);
        val restService = ApiClient().apiService
        val profileList = restService.profileSingle(data)
        // The network call runs on an IO thread, and results come back on the main thread because
        // every callback below changes views.
        profileList.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ProfileListResponse> {
                    override fun onError(t: Throwable) {
                        // The token is replaced by "***" and only the id is kept; for profileId 7
                        // the payload part logs as the JSON string "***, 7".
                        PrefsHelperB.setErrorLogs("Error: $t / Endpoint: wmsusers/show / Payload : ${Gson().toJson("***" + ", " + profileId)}");
                        loadDataProfile.visibility = View.GONE
                        Toast.makeText(this@ProfileDetailActivity, t.localizedMessage ?: t.toString(), Toast.LENGTH_SHORT).show()
                    }
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }
                    override fun onNext(t: ProfileListResponse) {
                        // The content is shown and the loader hidden for any reply, but only code
                        // 200 fills the fields, so other codes leave the text views unfilled.
                        scroll_wrapper.visibility = View.VISIBLE
                        loadDataProfile.visibility = View.GONE
                        if(t.response_code == 200) {
                            // Only the first profile in the list is used.
                            val data = t.data[0]
                            setDataProfile(data);
                        }
                    }
                    override fun onComplete() {}
                })
    }

    private fun setDataProfile(data: DataProfile) {
        tv_name.text = data.u_name
        tv_email.text = data.u_email
        tv_id.text = data.u_nip
        tv_department.text = data.department_name
        tv_position.text = data.u_position
        tv_mobile.text = data.u_mobile
        // With an empty u_image no load runs and no click listener is attached, so the photo does
        // nothing when tapped.
        if(data.u_image.isNotEmpty()){
            // Image URL not empty
            urlImage = data.u_image
            Glide.with(applicationContext)
                    .load(data.u_image)
                    .apply(RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .placeholder(R.drawable.user_profile))
                    .into(iv_profile)

            // Opens the full-size viewer with the stored URL and a localized title;
            // overridePendingTransition(0, 0) turns off the switch animation.
            iv_profile.setOnClickListener{
                val view = Intent(this, LeaveAttachmentImage::class.java)
                view.putExtra("URL_IMAGE", urlImage)
                view.putExtra("TEXT_TITLE", getString(R.string.profile_photo))
                startActivity(view)
                overridePendingTransition(0, 0);
            }
        }
    }

    // On API 19–20 the translucent status flag is used. On 19 and up the layout is drawn under the
    // status bar. On 21 and up that flag is cleared and a transparent status bar colour is used
    // instead.
    private fun setStatusBar(){
        val sdkVersion = android.os.Build.VERSION.SDK_INT
        if (sdkVersion in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkVersion >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (sdkVersion >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    // Every resource this activity loads, including the photo title string, comes from the context
    // that AppInfo returns.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar();
        setContentView(R.layout.activity_profile_detail)
        val extra = intent.extras
        if (extra != null) {
            // getInt gives 0 when extras exist without this key, so profileId stays null only when
            // there are no extras at all.
            profileId = extra.getInt("profileId")
        }
        btn_back.setOnClickListener{
            finish()
        }
        // Runs after setContentView, because the callbacks use the inflated synthetic views.
        getProfileDetail();
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a request that is still pending so its callbacks don't reach a destroyed
        // activity.
        disposable?.dispose()
    }
}
