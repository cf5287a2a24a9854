package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.data.model.OfficeSite
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcTypeNameFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.Filters
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.LocationAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    private var adapterExceptionalType: ExceptionalTypeAdapter? = null

    private var skip: Int? = null
    private var filterSubmission: Filters? = null

    private var addExceptionalTypeName: String? = null
    private var addExceptionalTypeID: Int? = null

    private var dateStart: String? = null
    private var dateEnd: String? = null

    private var excTagDialog: String? = null
    private var sendLatStart: Double? = null
    private var sendLngStart: Double? = null
    private var sendLatEnd: Double? = null
    private var sendLngEnd: Double? = null
    private var sendAddressStart: String? = null
    private var sendAddressEnd: String? = null
    private var locationNameStart: String? = null
    private var locationNameEnd: String? = null
    private var isCounter: Int = 0

    private var etStartLocation: EditText? = null
    private var etEndLocation: EditText? = null

    private var rvAddExcept: RecyclerView? = null
    private var rvEditExcept: RecyclerView? = null

    internal lateinit var mActivity: Activity

    private lateinit var exceptionalTypes: ArrayList<ExceptionalType>
    private lateinit var attachmentAdd: ArrayList<AttachmentAnnouncement>
    private lateinit var attachmentAddToSubmit: ArrayList<String>
    private lateinit var attchAddAdapter: TaskAttchAdapter

    private lateinit var attachmentEdit: ArrayList<AttachmentAnnouncement>
    private lateinit var attchEditAdapter: TaskAttchAdapter

    private lateinit var exceptionalTypeIds: ArrayList<Int>
    private lateinit var sortingStatus: String
    private lateinit var sendOrderValue: String
    private lateinit var uNameFilter: String

    private lateinit var exceptionalApprName: ArrayList<String>

    private lateinit var multiExceptional: ArrayList<Exceptional>

    private var offices: ArrayList<OfficeSite>? = null
    internal lateinit var locationAdapter: LocationAdapter

    private var isFirstClick: Boolean = false

    private lateinit var whichLocation: String

    private lateinit var bottomSheetDialog: BottomSheetDialog

    @SuppressLint("InflateParams")
    private fun bottomSheetLocation(which: String) {
        // The click listener and the search watcher read this field when they fire, so they act on
        // the side of the sheet opened most recently.
        whichLocation = which
        // The layout is inflated with no parent because the sheet supplies the container.
        val view = mActivity.layoutInflater.inflate(R.layout.dialog_location, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(true)



        view.findViewById<RecyclerView>(R.id.rv_location).layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_location).adapter = locationAdapter


        // The "select from map" row is added at the front only when it is not already first,
        // because offices keeps this row between openings of the sheet. A null or empty list gets
        // no map row.
        if (offices != null && offices!!.isNotEmpty() && offices!![0].officeSite != mActivity.getString(
                R.string.select_from_map
            )
        ) {
            offices!!.add(
                0,
                OfficeSite(
                    this.activity?.getString(R.string.select_from_map),
                    "",
                    "",
                    "",
                    "",
                    false,
                    true
                )
            )
        }

        if (whichLocation == "start") {
            // The name saved for the side being edited is passed along so the earlier choice shows
            // as selected.
            locationAdapter?.setList(offices!!, locationNameStart)
        } else {locationAdapter?.setList(offices!!, locationNameEnd)}

        locationAdapter?.notifyDataSetChanged()


        locationAdapter.setOnItemClickListener(object : LocationAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: OfficeSite, position: Int) {
                if (item.officeSite == mActivity.getString(R.string.select_from_map)) {

                    selectFromMap()

                } else {

                    // Offices with a null name are ignored. Coordinates are parsed from text, so a
                    // non-numeric officeLat or officeLong throws NumberFormatException.
                    item.officeSite?.let { itemOffice ->
                        if (whichLocation == "start") {
                            sendLatStart = item.officeLat.toDouble()
                            sendLngStart = item.officeLong.toDouble()
                            sendAddressStart = itemOffice
                            if (sendAddressStart != null && sendAddressStart != "") {
                                setLocationText(sendAddressStart!!)//PUT ADDRESS
                            }
                        } else {
                            sendLatEnd = item.officeLat.toDouble()
                            sendLngEnd = item.officeLong.toDouble()
                            sendAddressEnd = itemOffice
                            if (sendAddressEnd != null && sendAddressEnd != "") {
                                setLocationText(sendAddressEnd!!)//PUT ADDRESS
                            }
                        }

                    }

                }
            }
        })

        view.findViewById<RecyclerView>(R.id.rv_location).scrollToPosition(locationAdapter?.positionSelected!!)


        view.findViewById<EditText>(R.id.search_text)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Narrows the location list to the offices whose name contains the typed text
                override fun afterTextChanged(s: Editable?) {
                    // An empty query matches every office, including the map row. The match
                    // ignores case, and a new list is built each time, so offices itself is never
                    // reduced.
                    val query = s?.toString().orEmpty()
                    val filtered = ArrayList(offices.orEmpty().filter {
                        it.officeSite?.contains(query, true) == true
                    })
                    locationAdapter.setList(
                        filtered,
                        if (whichLocation == "start") locationNameStart else locationNameEnd
                    )
                    // The filtered list can be shorter than the old scroll position, so the view
                    // goes back to the top.
                    view.findViewById<RecyclerView>(R.id.rv_location).scrollToPosition(0)
                }
            })

    }



    /**
     * The approval query covers leave type "2" only, in pages of 10 starting at skip.
     */
    private fun callApiApproval(status: String) {
        val leaveType = listOf("2")
        val dateFilter = ExcDateFilter("contains", listOf(dateStart, dateEnd))
        val typeNameFilter = ExcTypeNameFilter("in", exceptionalTypeIds)
        // Status names use the same ExcDateFilter shape with the "in" operator.
        val statusFilter = ExcDateFilter("in", exceptionalApprName)
        val uNameF = ExcUnameFilter("contains", uNameFilter)

        // A filter is sent only when it has a value, and unused ones go to Filters as null. The
        // date filter depends on dateStart alone, so dateEnd may be null inside it.
        val filterDate = if (dateStart.isNullOrEmpty()) null else dateFilter
        val filterTypeName = if (exceptionalTypeIds.isEmpty()) null else typeNameFilter
        val filterStatus = if (exceptionalApprName.isEmpty()) null else statusFilter
        val filterUName = if (uNameFilter == "") null else uNameF

        filterSubmission = Filters(filterDate,filterTypeName,filterStatus,filterUName)

        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            leaveType,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        getPresenter().apiApprovalWaiting(payload,status)
    }

    private fun callApiList(status: String) {
        // The list query covers leave types 1, 2 and 4, with the same paging and filter rules as
        // callApiApproval.
        val leaveType = listOf("1", "2","4")
        val dateFilter = ExcDateFilter("contains", listOf(dateStart, dateEnd))
        val typeNameFilter = ExcTypeNameFilter("in", exceptionalTypeIds)
        val statusFilter = ExcDateFilter("in", exceptionalApprName)
        val uNameF = ExcUnameFilter("contains", uNameFilter)

        val filterDate = if (dateStart.isNullOrEmpty()) null else dateFilter
        val filterTypeName = if (exceptionalTypeIds.isEmpty()) null else typeNameFilter
        val filterStatus = if (exceptionalApprName.isEmpty()) null else statusFilter
        val filterUName = if (uNameFilter == "") null else uNameF

        filterSubmission = Filters(filterDate,filterTypeName,filterStatus,filterUName)

        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            leaveType,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        getPresenter().apiListWaiting(payload, status)
    }

    /**
     * The adapter gets the list even when it is empty, so old rows are cleared while the view is
     * hidden.
     */
    private fun checkAttachment() {
        if (attachmentAdd.size > 0) {
            rvAddExcept?.visibility = View.VISIBLE
        } else {
            rvAddExcept?.visibility = View.GONE
        }
        attchAddAdapter.setList(attachmentAdd)
    }


    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditExcept?.visibility = View.VISIBLE
        } else {
            rvEditExcept?.visibility = View.GONE
        }

        attchEditAdapter.setList(attachmentEdit)
    }


    /**
     * This returns only the top-level MIME type, for example "a.jpg" gives "image/jpeg" and then
     * "image". It returns null when no MIME type is known for the extension.
     */
    private fun checkFileType(url: String): String? {
        val ext = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType =
            if (ext != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
        var type: String? = null
        if (mimeType != null) {
            type = mimeType.substringBefore("/")
        }
        return type
    }


    /**
     * Submission goes ahead only once isCounter reaches the number of attachments. A tag other
     * than "add" or "edit" does nothing.
     */
    private fun checkIsDone(tag: String) {
        if (isCounter == attachmentAdd.size) {
            if (tag == "add") {
                apiAddExceptional()
            } else if (tag == "edit") {
                apiUpdateExceptional()

            }
        }
    }


    /**
     * Types are read from the JSON cached under "timesheet_type". With no cache, they are fetched
     * instead: apiListType for add, apiListInitType with the wanted value for edit.
     */
    private fun checkListType(v: View, value: String, tag: String) {

        excTagDialog = tag

        val sp: SharedPreferences? =
            context?.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val gson = Gson()
        val jsonType = sp!!.getString("timesheet_type", "")

        jsonType.toString()
        if (!jsonType.equals("")) {

            exceptionalTypes.clear()
            val obj: ArrayList<ExceptionalType> =
                gson.fromJson(jsonType!!, object : TypeToken<ArrayList<ExceptionalType>>() {}.type)
            for (i in obj) {

                // The type whose name equals value is marked as selected and becomes the chosen
                // type. Every entry with that name triggers apiListAttendance, so duplicate names
                // call it more than once.
                val lists = if (i.excTypeName == value) {

                    ExceptionalType(i.excTypeId, i.excTypeName, i.excTypeStatus, true)
                } else {
                    ExceptionalType(i.excTypeId, i.excTypeName, i.excTypeStatus, false)

                }

                exceptionalTypes.add(lists)

                if (i.excTypeName == value) {
                    addExceptionalTypeID = i.excTypeId.toInt()
                    addExceptionalTypeName = i.excTypeName
                    apiListAttendance()
                }
            }

            adapterExceptionalType?.notifyDataSetChanged()
            // Any tag other than "add" is handled with the edit dialog's view ids.
            if (excTagDialog == "add") {
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility = View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE

            } else {
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility =
                    View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE

            }
        } else {

            if (excTagDialog == "add") {
                apiListType(v)
            } else {
                apiListInitType(v, value)
            }
        }
    }

    private fun checkSelectedMode() {
        // The multi-select buttons go away once nothing is selected.
        if (multiExceptional.size == 0) {
            hideMultipleButtons()
        }
    }

    private fun dialogAddOnClick(view: View) {

        view.findViewById<LinearLayout>(R.id.relativeDate).setOnClickListener {
            showDateDialog()
        }

        view.findViewById<EditText>(R.id.etStartTime).setOnClickListener {
            showTimePickerBottom("start")
        }

        view.findViewById<EditText>(R.id.etEndTime).setOnClickListener {
            showTimePickerBottom("end")
        }

        view.findViewById<Button>(R.id.buttonRelativeAdd).setOnClickListener {

            // The button does nothing while isFirstClick is false, which is its initial value. It
            // is cleared before any request starts, so a second tap cannot submit twice.
            if (validateAdd(view) && isFirstClick) {

                isFirstClick = false
                // Resetting the counter and the upload results keeps a new attempt from counting
                // uploads from an earlier one.
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()

                if (!attachmentAdd.isNullOrEmpty()) {

                    // All uploads start at once. Their completion is counted by isCounter and
                    // compared with attachmentAdd.size in checkIsDone.
                    for (i in attachmentAdd) {
                        apiUpload(File(i.url), "add")
                    }

                } else {
                    apiAddExceptional()
                }

            }

        }




        view.findViewById<EditText>(R.id.etStartLocation).setOnClickListener {
            bottomSheetLocation("start")
        }

        view.findViewById<EditText>(R.id.etEndLocation).setOnClickListener {
            bottomSheetLocation("end")
        }
    }
}
