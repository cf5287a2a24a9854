package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment listing waiting exceptional requests; its entry fields are filled and locked from the
 * attendance recorded for the chosen date.
 */
class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    private lateinit var mActivity: Activity

    private var tvDateDialog: TextView? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var etStartLocation: EditText? = null
    private var etEndLocation: EditText? = null
    private var btnAddExceptional: Button? = null
    /**
     * Only the value "add" is checked; any other value, including the empty default, takes the
     * edit path.
     */
    private var excTagDialog: String? = ""
    /**
     * Cleared by the first attendance response either way, so only later lookups with no
     * attendance show the toast.
     */
    private var excTagFirstLoad: Boolean = true
    /**
     * Lets the edit path skip unlocking the fields on its first response that has no attendance.
     */
    private var excTagFirstLoadEdit: Boolean = true
    private var addExceptionalTypeName: String? = ""

    companion object {

        @JvmStatic
        fun newInstance() =
            ExceptionalListWaitingFragment().apply {}
    }

    // Loads the attendance for the chosen date and fills or enables the exceptional entry fields accordingly.
    private fun apiListAttendance() {
        showLoadingDialog()
        val formatter: SimpleDateFormat
        // The date label is in the app language, so it must match "dd MMMM yyyy" in that locale or
        // parse throws before any request is sent.
        formatter = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(mActivity)))
        val mDate = formatter.parse(tvDateDialog?.text.toString()) as Date
        // The request always gets English month names, whatever the display language, e.g. a day
        // rendered as "05 March" plus the year.
        val newFormat = SimpleDateFormat("dd MMMM yyyy", Locale.US)
        val finalDateString: String = newFormat.format(mDate)

        val listIdEmployee = ArrayList<String>()
        listIdEmployee.add(PrefsHelperB.accountId!!)
        // The same date is passed as both range ends, so one day is requested for one employee.
        val call =
            ApiClient().apiService.monthlyList(
                PrefsHelperB.token!!,
                finalDateString,
                finalDateString,
                listIdEmployee,
                PrefsHelperB.cusId!!
            )
        call.enqueue(object : Callback<ResponseBody> {
            // Only the loading dialog is closed; the fields keep their previous state.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideLoadingDialog()

            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideLoadingDialog()

                // With no body nothing else changes.
                if (response.body() != null) {
                    try {
                        // The body can be read only once, so it is kept as a string; it is decoded
                        // with the platform default charset.
                        val srl = String(response.body()!!.bytes())
                        val mObject = JSONObject(srl)
                        val response_code = mObject.getString("response_code")
                        // The code arrives as a string; values other than "401" and "200" are
                        // ignored without feedback.
                        if (response_code == "401") {
                            val message = mObject.getString("message")
                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show()
                        } else if (response_code == "200") {
                            val mDataArray = mObject.getJSONArray("data")
                            val mDetailArray = mObject.getJSONArray("detail")
                            // A non-empty detail array means attendance exists for the date; its
                            // times come from the first data entry.
                            if (mDetailArray.length() > 0) {
                                excTagFirstLoad = false
                                val mDataObject = mDataArray.getJSONObject(0)
                                val attDate = mDataObject.getString("time_in")
                                if (attDate.isNotEmpty()) {
                                    // Keeps only the clock part, e.g. a "yyyy-MM-dd HH:mm:ss"
                                    // value ending 08:15:00 becomes "08:15".
                                    val tanggalFix =
                                        DateUtils.parse(
                                            attDate,
                                            "yyyy-MM-dd HH:mm:ss",
                                            "HH:mm"
                                        )
                                    addEtStartTime?.setText(tanggalFix)
                                } else {
                                    addEtStartTime?.setText("")
                                }

                                val startLocation = mDataObject.getString("location_first")
                                if (startLocation.isNotEmpty()) {
                                    etStartLocation?.setText(startLocation)
                                } else {
                                    etStartLocation?.setText("")
                                }

                                // For these two types all four fields come from recorded
                                // attendance and are locked; the type name is compared ignoring
                                // case.
                                if (addExceptionalTypeName.equals("Early Leaving", true) || addExceptionalTypeName.equals("Late Coming", true)) {
                                    val endDate = mDataObject.getString("time_out")
                                    if (endDate.isNotEmpty()) {
                                        val endDateFix = DateUtils.parse(
                                                endDate,
                                                "yyyy-MM-dd HH:mm:ss",
                                                "HH:mm"
                                            )
                                        addEtEndTime?.setText(endDateFix)
                                    } else {
                                        addEtEndTime?.setText("")
                                    }

                                    val endLocation = mDataObject.getString("location_last")
                                    if (endLocation.isNotEmpty()) {
                                        etEndLocation?.setText(endLocation)
                                    } else {
                                        etEndLocation?.setText("")
                                    }

                                    setEditTextDisable(addEtStartTime, "st")
                                    setEditTextDisable(addEtEndTime, "et")
                                    setEditTextDisable(etStartLocation, "sl")
                                    setEditTextDisable(etEndLocation, "el")
                                } else {
                                    // For other types the start fields are locked only if already
                                    // filled. In add mode the end fields are unlocked; in edit
                                    // mode they keep their current state.
                                    if (excTagDialog == "add") {
                                        setEditTextAble(addEtEndTime)
                                        setEditTextAble(etEndLocation)

                                        addEtStartTime?.text?.let { startTimeText ->
                                            if (startTimeText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(addEtStartTime, "st")
                                            } else {
                                                setEditTextAble(addEtStartTime)
                                            }
                                        }

                                        etStartLocation?.text?.let { startLocationText ->
                                            if (startLocationText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(etStartLocation, "sl")
                                            } else {
                                                setEditTextAble(etStartLocation)
                                            }
                                        }
                                    } else {
                                        addEtStartTime?.text?.let { startTimeText ->
                                            if (startTimeText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(addEtStartTime, "st")
                                            } else {
                                                setEditTextAble(addEtStartTime)
                                            }
                                        }

                                        etStartLocation?.text?.let { startLocationText ->
                                            if (startLocationText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(etStartLocation, "sl")
                                            } else {
                                                setEditTextAble(etStartLocation)
                                            }
                                        }
                                    }
                                }
                                // Submission is allowed whenever attendance exists.
                                setButtonToggle(btnAddExceptional, true)
                            } else {
                                // data is still expected to hold an entry with att_date; if it is
                                // empty, getJSONObject throws and the catch below leaves the UI
                                // unchanged.
                                val mData = mDataArray.getJSONObject(0)
                                val attDate = mData.getString("att_date")
                                val fixDate =
                                    DateUtils.parse(
                                        attDate,
                                        "yyyy-MM-dd",
                                        "dd MMMM yyyy"
                                    )

                                // The first load stays silent, so opening the screen on a date
                                // without attendance shows no toast.
                                if (excTagFirstLoad) {
                                    excTagFirstLoad = false
                                } else {
                                    showToast("No attendance found for this date $fixDate")
                                }

                                // These types cannot be filed without attendance, so the fields
                                // are cleared and locked and submission is disabled.
                                if (addExceptionalTypeName.equals("Early Leaving", true) || addExceptionalTypeName.equals("Late Coming", true)) {
                                    setEditTextDisable(addEtStartTime, "st")
                                    setEditTextDisable(addEtEndTime, "et")
                                    setEditTextDisable(etStartLocation, "sl")
                                    setEditTextDisable(etEndLocation, "el")
                                    addEtStartTime?.setText("")
                                    addEtEndTime?.setText("")
                                    etStartLocation?.setText("")
                                    etEndLocation?.setText("")

                                    setButtonToggle(btnAddExceptional, false)
                                } else {
                                    if (excTagDialog == "add") {
                                        setEditTextAble(addEtStartTime)
                                        setEditTextAble(addEtEndTime)
                                        setEditTextAble(etStartLocation)
                                        setEditTextAble(etEndLocation)
                                        setButtonToggle(btnAddExceptional, true)
                                    } else {
                                        // On the first empty result in edit mode the fields keep
                                        // what was set before; later empty results unlock them for
                                        // manual entry.
                                        if (excTagFirstLoadEdit) {
                                            excTagFirstLoadEdit = false
                                        } else {
                                            setEditTextAble(addEtStartTime)
                                            setEditTextAble(addEtEndTime)
                                            setEditTextAble(etStartLocation)
                                            setEditTextAble(etEndLocation)
                                            setButtonToggle(btnAddExceptional, true)
                                        }
                                    }
                                }
                            }
                        }

                    } catch (e: IOException) {
                        // Parse and read errors are only logged; the loading dialog is already
                        // closed.
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
