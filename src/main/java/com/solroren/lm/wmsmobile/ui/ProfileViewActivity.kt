/*
 * Shows the signed-in user's profile photo. onCreate inflates the layout, wires the back icon and
 * calls retrofitReadProfile. That method requests the profile with the stored token on an IO
 * thread and parses the raw body as JSON on the main thread. With response_code "200", user_image
 * goes to imageThumbnail through glideURLView when it ends in a dot and three characters;
 * otherwise the default user_profile drawable is set as the background. Any other code shows the
 * server message in a snackbar. Errors show a toast and are logged with the token masked, and the
 * subscription is disposed in onDestroy.
 */
package com.solroren.lm.wmsmobile.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiService
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.SocketTimeoutException

import kotlinx.android.synthetic.main.dialog_profile_photo.*

import okhttp3.ResponseBody

import org.json.JSONObject

class ProfileViewActivity: AppCompatActivity(){

    /**
     * Filled in onSubscribe and disposed in onDestroy so a late reply can't touch views.
     */
    private var disposable: Disposable? = null;

    /**
     * Bypasses the memory cache so each call decodes again, keeps only the transformed image on
     * disk, and asks Glide to load at high priority.
     */
    private fun glideURLView(urlImage: String, imageView: ImageView) {
        Glide.with(applicationContext)
                .load(urlImage)
                .apply(
                        RequestOptions()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .priority(Priority.HIGH)
                )
                .into(imageView)

    }

    private fun retrofitReadProfile() {
        val restService: ApiService = ApiClient().apiService
        val token = PrefsHelperB.token

        // Only the token is given; the other four arguments are passed as null.
        val profileResponse = restService.readProfile(token!!, null, null, null, null)
        profileResponse.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(t: Throwable) {
                        // A timeout gets a fixed retry message, and every other error shows the
                        // throwable's own message.
                        if (t is SocketTimeoutException){
                            Toast.makeText(this@ProfileViewActivity, "Timeout / Please try again", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@ProfileViewActivity, t.message, Toast.LENGTH_SHORT).show()
                        }
                        PrefsHelperB.setErrorLogs("Error: $t / Endpoint: getProfile / Payload : ${Gson().toJson("***")}");
                    }
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }
                    override fun onNext(t: ResponseBody) {

                        // The body can be read only once, so its text is kept in data and parsed
                        // from there.
                        val data = t.string()
                        val cString = JSONObject(data)
                        // getString also turns a numeric 200 into "200", so the text comparison
                        // below works for either JSON form.
                        val responseCode = cString.getString("response_code")
                        val message = cString.getString("message")

                        if (responseCode == "200") {

                            val dataObject = cString.getJSONObject("data")
                            val userImage = dataObject.getString("user_image")
                            var dotCheck = ""
                            // A "." four characters from the end marks a URL with an image extension
                            try {
                                // For "a.jpg" (length 5) this takes index 1, giving "."; for
                                // "a.jpeg" it gives "j". Strings shorter than 4 throw, the catch
                                // leaves dotCheck empty, and the default drawable is used.
                                dotCheck = userImage.substring(userImage.length - 4, userImage.length - 3)
                            } catch (e: java.lang.Exception) {
                            }
                            try {
                                if (dotCheck == ".") {
                                    glideURLView(userImage, imageThumbnail)
                                } else {
                                    imageThumbnail.setBackgroundResource(R.drawable.user_profile)
                                }
                            } catch (e: Exception){
                                imageThumbnail.setBackgroundResource(R.drawable.user_profile)
                            }

                        } else {
                            // Shows the server's message on the root view for any code other than
                            // "200".
                            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show()
                        }
                    }
                    override fun onComplete() {}
                })
    }

    /**
     * Same rules as in the detail screen: a translucent bar on API 19–20, a layout under the bar
     * from 19, and a transparent bar colour from 21.
     */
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar();
        // Must come before retrofitReadProfile, whose callbacks use imageThumbnail and rootView
        // from this layout.
        setContentView(R.layout.dialog_profile_photo)

        iv_back.setOnClickListener{
            onBackPressed()
        }
        retrofitReadProfile()

    }

    override fun onDestroy() {
        // The subscription is disposed before super.onDestroy, so no callback runs while the
        // activity is being torn down.
        disposable?.dispose()
        super.onDestroy()
    }
}
