/*
 * Sends a change-password request with Retrofit and turns the reply into view updates.
 * retrofitChangePassword shows progress, builds the body from the stored token and the view's old
 * and new text, and enqueues the call; both callbacks hide progress first. A JSON reply whose
 * response_code is "200" clears the fields and opens the success dialog, while any other code
 * shows the server's message.
 */
package com.solroren.lm.wmsmobile.ui.changepassword

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class ChangePasswordPresenter(val view: ChangePasswordContract.View) :
    ChangePasswordContract.Presenter {

    companion object {
        val TAG = ChangePasswordPresenter::class.java.simpleName
    }

    /**
     * Only the token and the old and new passwords are sent; the confirm field stays on the
     * device.
     */
    private fun getParamsChange(): HashMap<String, String?> {
        val params = HashMap<String, String?>()
        params["token"] = PrefsHelperB.token
        params["oldPassword"] = view.getTextOld()
        params["newPassword"] = view.getTextNew()
        return params
    }

    override fun retrofitChangePassword() {
        view.showProgress()
        ApiClient().getApiService().changePassword(getParamsChange())
            .enqueue(object : Callback<ResponseBody> {
                // Network or conversion failure: the throwable's message is appended to the retry
                // prompt.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    view.hideProgress()
                    view.showSnackbarLong("Please try again ${t.message}")
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    view.hideProgress()
                    // Retrofit leaves the body null for non-2xx HTTP statuses, so those replies
                    // end silently after progress is hidden.
                    if (response.body() != null) {
                        try {
                            val res = String(response.body()!!.bytes())
                            val jsonObj = JSONObject(res)
                            // message is read before response_code, so a reply missing either key
                            // throws JSONException, which is only logged, and the user then sees
                            // no feedback.
                            val message = jsonObj.getString("message")

                            val code = jsonObj.getString("response_code")
                            if (code == "200") { // The request succeeded
                                view.emptyETNew()
                                view.emptyETConfirm()
                                view.dialogSuccess()
                            } else {
                                view.showSnackbarLong(message)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

            })

    }
}
