package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.ui.adapter.DueSoonAdapter
import com.solroren.lm.wmsmobile.utilities.WordUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is its own click listener for the views registered in setInitButton.
 */
class LandingPageActivity : BaseActivity(), View.OnClickListener {

    private var tvName: TextView? = null
    private var tvId: TextView? = null
    private var tvPosition: TextView? = null
    private var tvEmail: TextView? = null
    private var tvMobile: TextView? = null
    private var tvPhone: TextView? = null

    /**
     * Marks whether dialogDeactive is showing; setCheckinStatus checks and clears it.
     */
    private var isDialogDeactive = false
    private var dialogDeactive: AlertDialog? = null

    private var dueSoonAdapter: DueSoonAdapter? = null
    /**
     * Backing list handed to dueSoonAdapter; it is refilled in place rather than replaced.
     */
    private val dueSoonLists = ArrayList<DataDueSoon>()

    @SuppressLint("SimpleDateFormat")
    private fun setCheckinStatus(jsonObject: JSONObject) {
        val first_half: String
        val second_half: String
        // Every key read here must be present, because getString throws JSONException on a missing
        // key and the whole update stops.
        val timeFirst = jsonObject.getString("time_first")
        val location1 = jsonObject.getString("location_first")
        val timeLast = jsonObject.getString("time_last")
        val location2 = jsonObject.getString("location_last")
        val remark1 = jsonObject.getString("remark_first")
        val remark2 = jsonObject.getString("remark_last")
        val url1 = jsonObject.getString("images_first")
        val url2 = jsonObject.getString("images_last")
        val date = jsonObject.getString("is_date")
        first_half = jsonObject.getString("first_half")
        second_half = jsonObject.getString("second_half")

        // Times arrive with a dot separator and are shown with a colon, so "08.00" becomes
        // "08:00"; an empty string stays empty and shows the placeholder below.
        val time1 = timeFirst.replace(".", ":")
        val time2 = timeLast.replace(".", ":")

        var sdf = SimpleDateFormat("HH.mm")
        try {
            SimpleDateFormat("HH.mm").parse("08.00")
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (time1.length > 0) {
            try {
                val dt1 = sdf.parse(timeFirst)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // a half marked "A" is shown in red
        if (time1.length > 0) {
            if (first_half == "A") {
                findViewById<TextView>(R.id.tvFirstTime).setTextColor(Color.RED)
            } else {
                findViewById<TextView>(R.id.tvFirstTime).setTextColor(ContextCompat.getColor(this, R.color.black))
            }
            findViewById<TextView>(R.id.tvFirstTime).text = time1
        } else {
            findViewById<TextView>(R.id.tvFirstTime).text = "--:--"
        }
        sdf = SimpleDateFormat("HH.mm")
        try {
            SimpleDateFormat("HH.mm").parse("17.00")
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (time2.length > 0) {
            try {
                val dt2 = sdf.parse(timeLast)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        if (time2.length > 0) {
            // When the last time equals the first, the last slot shows "--:--" rather than
            // repeating the same value.
            if (time2 == time1) {
                findViewById<TextView>(R.id.tvLastTime).text = "--:--"
            } else {
                if (second_half == "A") {
                    findViewById<TextView>(R.id.tvLastTime).setTextColor(Color.RED)
                } else {
                    findViewById<TextView>(R.id.tvLastTime).setTextColor(ContextCompat.getColor(this, R.color.black))
                }
                findViewById<TextView>(R.id.tvLastTime).text = time2
            }
        } else {
            findViewById<TextView>(R.id.tvLastTime).text = "--:--"
        }

        if (location1.length > 0) {
            if (location2.length > 0) {
                if (remark1.length > 0) {

                }
            }
        }
        if (remark2.length > 0) {

        }

        // The stored times are the colon form, not the raw dotted values; apply() writes in the
        // background.
        val prefsImg = this.getSharedPreferences("PREFS_STATUS1", Context.MODE_PRIVATE)
        val editorImg1 = prefsImg.edit()
        editorImg1.putString("url1", url1)
        editorImg1.putString("url2", url2)
        editorImg1.putString("time1", time1)
        editorImg1.putString("time2", time2)
        editorImg1.putString("remark1", remark1)
        editorImg1.putString("remark2", remark2)
        editorImg1.putString("location1", location1)
        editorImg1.putString("location2", location2)
        editorImg1.putString("date", date)
        editorImg1.apply()

        if (url1 != null) {
            if (url1.length > 0) {
            }
        }

        if (url2 != null) {
            if (url2.length > 0) {
            }
        }

        // dismiss the deactivation dialog, if it was showing, and reload the page
        if (isDialogDeactive) {
            if (dialogDeactive != null) dialogDeactive!!.dismiss()
            isDialogDeactive = false

            refreshPage()
        }

    }

    /**
     * A null shift leaves the shift wrapper in whatever visibility it already had.
     */
    private fun setCurrentShift(obj: JSONObject?) {
        if (obj != null) {
            val shiftCode = obj.getString("shift_code")
            // Keeps the first five characters, so "08:00:00" shows as "08:00"; shorter strings are
            // kept whole.
            val start = obj.getString("start").take(5)
            val end = obj.getString("end").take(5)

            findViewById<LinearLayout>(R.id.shiftCodeWrapper).visibility = View.VISIBLE
            findViewById<TextView>(R.id.shiftCodeText).text = shiftCode
            findViewById<TextView>(R.id.shiftCodeStartEnd).text = "$start - $end"
        }
    }

    private fun setDataProfile(
        s_username: String,

        s_id: String,

        s_position: String,

        s_email: String,

        s_mobile: String,

        s_phone: String
    ) {

        tvName?.text = WordUtils.capitalize(s_username)
        tvId?.text = s_id
        tvEmail?.text = s_email

        // Empty profile fields show "-" instead of a blank; id and email are set first and then
        // overwritten here.
        if (s_id.isEmpty())
            tvId?.text = "-"

        if (s_position.isEmpty()) {
            tvPosition?.text = "-"

        } else {
            tvPosition?.text = s_position

        }

        if (s_email.isEmpty())
            tvEmail?.text = "-"

        if (s_mobile.isEmpty())
            tvMobile?.text = "-"
        else
            tvMobile?.text = s_mobile

        if (s_phone.isEmpty())
            tvPhone?.text = "-"
        else
            tvPhone?.text = s_phone

    }

    private fun setDueSoon(t: GetDueSoonResponse) {
        if (t.response_code == 200) {
            if (t.data.isNotEmpty()) {
                // Cleared before refilling so repeated responses do not duplicate entries.
                dueSoonLists.clear()
                findViewById<LinearLayout>(R.id.wrapper_task_due_soon).visibility = View.VISIBLE
                t.data.forEach {
                    dueSoonLists.add(it)
                }
                dueSoonAdapter?.setList(dueSoonLists)
            } else {
                findViewById<LinearLayout>(R.id.wrapper_task_due_soon).visibility = View.GONE
                dueSoonAdapter?.setList(dueSoonLists)
            }
        } else {
            // A non-200 response hides the section and leaves the current list and adapter
            // untouched.
            findViewById<LinearLayout>(R.id.wrapper_task_due_soon).visibility = View.GONE
            showToast("response getDueSoon: ${t.response_code}")
        }
    }

    private fun setInitButton() {
        findViewById<ImageView>(R.id.iv_profile).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.history_wrapper).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.record_wrapper).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.approvalBtn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnCheckIn).setOnClickListener(this)

        // Runs after all click listeners are attached.
        isAllowModuleCheck()

    }

    private fun  setListSite(listsite : JSONArray) {
        SaveListOffice(listsite, this).execute()
    }
}
