package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.data.model.OfficeSite
import com.solroren.lm.wmsmobile.data.model_payload.AddExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcData
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.AttachmentExceptional
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.Lazy

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    private var tvDateDialog: TextView? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var addEtDescription: EditText? = null
    private var etStartLocation: EditText? = null
    private var etEndLocation: EditText? = null
    private var rvAddExcept: RecyclerView? = null
    private var rvEditExcept: RecyclerView? = null

    private var addExceptionalTypeName: String? = null
    private var addExceptionalTypeID: Int? = null
    private var isFirstClick = false
    private var sendLatStart: Double? = null
    private var sendLngStart: Double? = null
    private var sendLatEnd: Double? = null
    private var sendLngEnd: Double? = null

    private var offices: ArrayList<OfficeSite>? = null

    private lateinit var presenterDelegate: Lazy<ExceptionalListPresenter>

    private lateinit var attachmentAdd: ArrayList<AttachmentAnnouncement>
    private lateinit var attchAddAdapter: TaskAttchAdapter
    private lateinit var attachmentAddToSubmit: ArrayList<String>
    private lateinit var attachmentEdit: ArrayList<AttachmentAnnouncement>
    private lateinit var attchEditAdapter: TaskAttchAdapter
    private lateinit var attachmentDelete: ArrayList<AttachmentExceptional>
    private lateinit var attachmentTemp: List<AttachmentExceptional>
    private var isCounter = 0

    lateinit var mActivity: Activity


    private fun dialogEditOnClick(view: View) {

        view.findViewById<LinearLayout>(R.id.edit_exc_relativeDate).setOnClickListener {
            showDateDialog()
        }

        // setup start & end time button
        view.findViewById<EditText>(R.id.edit_exc_etStartTime).setOnClickListener {
            // The "start" and "end" keys tell the shared picker which time field to fill.
            showTimePickerBottom("start")
        }

        view.findViewById<EditText>(R.id.edit_exc_etEndTime).setOnClickListener {
            showTimePickerBottom("end")
        }

        view.findViewById<Button>(R.id.rl_update_exceptional).setOnClickListener {
            if (validateEdit(view)) {
                // Only a press made while isFirstClick is true submits; it is cleared before any
                // upload starts so repeated taps during the request do not send the update twice.
                if (isFirstClick) {
                    if (sendLatStart != null && sendLngStart != null && sendLatEnd != null && sendLngEnd != null) {
                        isFirstClick = false
                        // The counter and the list of uploaded names are reset here so results
                        // from an earlier attempt do not carry into this submission.
                        isCounter = 0
                        attachmentAddToSubmit.clear()
                        showLoadingDialog()
                        // With no new attachments the update goes out at once; otherwise every
                        // file in attachmentAdd is uploaded first, tagged "edit".
                        if (attachmentAdd.isNotEmpty()) {
                            attachmentAdd.forEach {
                                apiUpload(File(it.url), "edit")
                            }
                        } else {
                            apiUpdateExceptional()
                        }
                    } else {
                        // Only the first missing coordinate is reported, checked in the order
                        // start latitude, start longitude, end latitude, end longitude.
                        if (sendLatStart == null) Toast.makeText(
                            mActivity, "Latitude Start Location is null, please try again", Toast.LENGTH_SHORT
                        ).show()
                        else if (sendLngStart == null) Toast.makeText(
                            mActivity, "Longitude Start Location is null, please try again", Toast.LENGTH_SHORT
                        ).show()
                        else if (sendLatEnd == null) Toast.makeText(
                            mActivity, "Latitude End Location is null, please try again", Toast.LENGTH_SHORT
                        ).show()
                        else if (sendLngEnd == null) Toast.makeText(
                            mActivity, "Longitude End Location is null, please try again", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // The same "start"/"end" keys select which location and coordinate pair the bottom sheet
        // sets.
        view.findViewById<EditText>(R.id.edit_exc_etStartLocation).setOnClickListener { bottomSheetLocation("start") }

        view.findViewById<EditText>(R.id.edit_exc_etEndLocation).setOnClickListener { bottomSheetLocation("end") }
    }

    /**
     * The anonymous TypeToken subclass keeps the full generic type, so Gson builds ExceptionalType
     * elements instead of plain maps.
     */
    private fun <T> fromJson(gson: Gson, json: String): ArrayList<ExceptionalType> = gson.fromJson<ArrayList<ExceptionalType>>(
        json,
        object : TypeToken<ArrayList<ExceptionalType>>() {}.type
    )

    @SuppressLint("SimpleDateFormat")
    private fun getExcDataJSONObject(): AddExceptionalPayload {

        val locale = Locale(AppInfo.getLanguage(mActivity))
        // The date label holds a spelled-out month name in the app language, so it must be parsed
        // with that same locale before being rewritten as yyyy-MM-dd.
        val parseDate = SimpleDateFormat("dd MMMM yyyy", locale).parse(tvDateDialog?.text.toString())
        val date = SimpleDateFormat("yyyy-MM-dd").format(parseDate)
        // Times are accepted without padding and padded for the payload, e.g. "9:5" becomes
        // "09:05".
        val timeStart = DateUtils.parse(addEtStartTime?.text.toString(), "H:m", "HH:mm")
        val timeEnd = DateUtils.parse(addEtEndTime?.text.toString(), "H:m", "HH:mm")

        // The payload always carries exactly one ExcData entry, built from the current form fields
        // and the attachment names collected by the uploads.
        val formItems = ArrayList<ExcData>()
        with(formItems) {
            formItems.add(
                ExcData(
                    attachmentAddToSubmit, date, addEtDescription?.text.toString().trim(), timeEnd, etStartLocation?.text.toString().trim()
                    , etEndLocation?.text.toString().trim(), timeStart, addExceptionalTypeID, addExceptionalTypeName, sendLatStart, sendLngStart, sendLatEnd, sendLngEnd
                )
            )
        }
        return AddExceptionalPayload(PrefsHelperB.cusId?.toInt(), formItems, PrefsHelperB.token)
    }


    private fun getOffices() {
        // Cleared first so a reload replaces the list instead of appending duplicates; offices
        // must already be non-null.
        offices!!.clear()
        val mCursor = SqlDatabaseOpenHelper(activity!!.applicationContext, null).allOffice!!
        // An empty cursor leaves offices empty.
        if (mCursor.count > 0) {
            with(mCursor) {
                moveToFirst()
                offices!!.add(
                    OfficeSite(
                        getString(getColumnIndex("office_site"))
                        , getString(getColumnIndex("office_lat"))
                        , getString(getColumnIndex("office_long"))
                        , getString(getColumnIndex("office_radius"))
                        , getString(getColumnIndex("office_id"))
                        , false, false
                    )
                )
            }
            // The cursor is already on the first row, so moveToNext continues from the second row.
            while (mCursor.moveToNext()) {
                offices!!.add(
                    OfficeSite(
                        mCursor.getString(mCursor.getColumnIndex("office_site"))
                        , mCursor.getString(mCursor.getColumnIndex("office_lat"))
                        , mCursor.getString(mCursor.getColumnIndex("office_long"))
                        , mCursor.getString(mCursor.getColumnIndex("office_radius"))
                        , mCursor.getString(mCursor.getColumnIndex("office_id"))
                        , false, false
                    )
                )
            }
            mCursor.close()
        }
    }

    private fun getPresenter(): ExceptionalListPresenter = presenterDelegate.value

    private fun hideMultipleButtons() {
        // Brings back the sort and filter bar and hides the approval bar; requires the fragment
        // view to exist.
        getView()!!.findViewById<View>(R.id.inSortFilter).visibility = View.VISIBLE
        getView()!!.findViewById<LinearLayout>(R.id.approvalSelected).visibility = View.GONE
    }


    /**
     * All three lists are emptied so a new add form never shows or deletes attachments left from a
     * previous dialog.
     */
    private fun initAttachmentRv() {
        attachmentAdd.clear()
        attachmentEdit.clear()
        attachmentDelete.clear()

        rvAddExcept?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvAddExcept?.adapter = attchAddAdapter
        attchAddAdapter.setList(attachmentAdd)
        attchAddAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                // After removal checkAttachment refreshes the list state for the add form.
                attachmentAdd.remove(item)
                checkAttachment()
            }

        })
        checkAttachment()
    }



    private fun initAttachmentRvEdit() {
        // Same reset as the add form, but the edit adapter is bound to attachmentEdit.
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()

        rvEditExcept?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvEditExcept?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                attachmentEdit.remove(item)
                // attachments already stored on the server are queued for deletion, new ones are just dropped
                val attachService = attachmentTemp.firstOrNull { it.file_name == item.file_name_real }
                // Matching is by file name only; when names repeat, the first server attachment
                // with that name is queued.
                if (attachService != null) {
                    attachmentDelete.add(attachService)
                } else {
                    // New attachments in the edit form are also held in attachmentAdd, so dropping
                    // one here keeps it from being uploaded on update.
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }

        })
        checkAttachmentEdit()
    }

    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag: String) {
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener { view ->
            initButtonsLambda77(v, this, tag, view)
        }

        // map button
        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener { view ->
            initButtonsLambda78(this, v, view)
        }
        //fav button
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener { view ->
            initButtonsLambda79(this, v, view)
        }
        //gradient search button
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener { view ->
            initButtonsLambda80(this, v, view)
        }
        //move button
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener { view ->
            initButtonsLambda81(this, v, view)
        }
    }
}
