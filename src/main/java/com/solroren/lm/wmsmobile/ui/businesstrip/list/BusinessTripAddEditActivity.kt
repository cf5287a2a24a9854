/*
 * Lets the user build a business trip as a list of trip items and send it to the server, either as
 * a new trip or as an edit of one loaded through the BIT_ID extra. Each item is entered in a
 * full-screen dialog, and validateItem copies the dialog's fields into the send* fields. Local
 * files from the camera or the picker carry the file name "add"; they are uploaded through the
 * presenter, and the item is saved only after the last upload reply arrives. While listItem holds
 * entries, its last one is a placeholder from addListTemp; saveOrUpdateItem and submitAddEditBit
 * remove it before changing or sending the list and put it back afterwards. Presenter replies
 * arrive through the resolveApi* overrides, which fill the transportation, allowance and trip
 * data, or finish the activity on success.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.GetTransportationPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.StoreBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripItem
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DataAllowance
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DataTransportation
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetAllowanceResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetTransportationResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView

import id.zelory.compressor.Compressor

import java.io.File
import java.io.InputStream
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements BusinessTripContract.View: the overrides near the end receive presenter results, and
 * the rest of the class drives the presenter through its api* and get* calls.
 */
@SuppressLint("RestrictedApi", "SetTextI18n", "InflateParams")
class BusinessTripAddEditActivity : AppCompatActivity(), BusinessTripContract.View {

    /**
     * Created with this activity as its view.
     */
    private var presenter: BusinessTripPresenter = BusinessTripPresenter(this)

    /**
     * Channel id for download notifications; requestDownload registers the channel under this id
     * on API 26 and above before posting to it.
     */
    private val NOTIFICATION_CHANNEL_ID = "com.solroren.lm.wmsmobile"

    /**
     * Reassigned each time bottomSheetCalendar opens, so the date listener reads this property and
     * dismisses the most recent sheet.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Inflated layout of the current item dialog, replaced on each dialogAddEditItem call. Every
     * dialog helper looks its fields up here and does nothing while it is null.
     */
    private var rootView: View? = null
    private var dialogAdd: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    /**
     * Non-null only while the discard confirmation is showing; onBackPressed checks it so repeated
     * back presses don't stack dialogs.
     */
    private var dialogPreventBack: AlertDialog? = null
    private var dialogRemark: AlertDialog? = null
    private var dialogRemove: AlertDialog? = null

    /**
     * Trip items shown in rv_bit_item, shared with the adapter. When the list is non-empty its
     * last element is the placeholder from addListTemp, so a size of 1 means no real items.
     */
    private var listItem: ArrayList<BusinessTripItem> = arrayListOf()
    private var bitItemAdapter: BusinessTripItemAdapter? = null
    /**
     * Either "add" or "edit", set when the item dialog opens and read by initDialogButtons,
     * initDialogItem and saveOrUpdateItem.
     */
    private var tagAddEditBit: String? = null
    /**
     * Slot that saveOrUpdateItem overwrites in edit mode, set together with currItem when a row is
     * tapped.
     */
    private var currPosition = 0
    private var currItem: BusinessTripItem? = null

    // BIT List Attachments
    private var addAtchSize = 0
    private var attchAdapter: TaskAttchAdapter = TaskAttchAdapter()
    /**
     * Attachments of the item in the open dialog. Entries whose file name is "add" hold local
     * paths not yet uploaded; the others name server files, with a URL built from
     * AppInfo.BUSINESS_TRIP_DOC_URL.
     */
    private var attachment = arrayListOf<AttachmentAnnouncement>()

    /**
     * Empty for a new trip; onCreate sets it from the BIT_ID extra, and submitAddEditBit sends it
     * back when editing.
     */
    private var bitId: String = ""
    /**
     * Set only by resolveApiShow; while it is null, submitAddEditBit stores a new trip instead of
     * editing one.
     */
    private var approvalStatus: Int? = null
    /**
     * True until the first item of a new trip is saved. While it is true, leaving the item dialog
     * offers to discard the whole trip, because no item would remain. onCreate sets it to false in
     * edit mode.
     */
    private var isFirstAdd: Boolean = true

    // BIT List
    private var backDate = 0
    /**
     * Values of the item being entered, in the form they are sent: dates as yyyy-MM-dd and the
     * type as DOMESTIC or INTERNATIONAL. The calendar and validateItem fill these fields, and
     * saveOrUpdateItem turns them into a BusinessTripItem.
     */
    private var sendDeparture: String = ""
    private var sendDestination: String = ""
    private var sendTravelDate: String = ""
    private var sendReturnDate: String = ""
    /**
     * Id of the chosen transportation; it stays 0 until validateItem matches the spinner text by
     * name.
     */
    private var sendTransportation: Int = 0
    private var sendTransportationName: String = ""
    private var sendType: String = ""
    /**
     * Trip description loaded by resolveApiShow; it is used only to pre-fill the remark dialog.
     */
    private var sendDescription: String = ""

    // Transportation & Allowance
    private var listTransportation: ArrayList<DataTransportation> = arrayListOf()
    /**
     * Filled by resolveApiAllowance; only its first entry is read, to set backDate.
     */
    private var listAllowance: ArrayList<DataAllowance> = arrayListOf()

    // Utils
    private fun addListTemp() {
        // An all-empty item with a final true flag, where saved items pass false. It serves as the
        // trailing placeholder row that the save and submit paths strip and restore.
        listItem.add(BusinessTripItem("", "", "", "", "", 0, "", "", arrayListOf(), true))
        bitItemAdapter?.notifyDataSetChanged()
    }

    /**
     * Routes the base context through AppInfo.getBaseContextLanguage before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * Shows a bottom-sheet calendar for the travel date (tag "travel") or the return date (tag
     * "return"). The calendar opens on the date already in the matching field, and its earliest
     * day comes from initCalendar and backDate.
     */
    private fun bottomSheetCalendar(tag: String) {
        val layoutInflater: LayoutInflater = layoutInflater
        val view: View = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        initCalendar(view)

        val rootView = this.rootView
        if (rootView != null) {
            val locale = Locale(AppInfo.getLanguage(this))
            // The field holds dd MMMM yyyy text, so it is parsed back with the same pattern and
            // the app language locale to position the calendar; an empty field leaves the calendar
            // on its default day.
            if (tag == "travel") {
                val dateString = rootView.findViewById<EditText>(R.id.dialog_et_travel_date).text.toString()
                if (dateString != "") {
                    val date = SimpleDateFormat("dd MMMM yyyy" , locale).parse(dateString)
                    if (date != null) {
                        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(date.time, true, true)
                    }
                }
            } else if (tag == "return") {
                val dateString = rootView.findViewById<EditText>(R.id.dialog_et_return_date).text.toString()
                if (dateString != "") {
                    val date = SimpleDateFormat("dd MMMM yyyy" , locale).parse(dateString)
                    if (date != null) {
                        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(date.time, true, true)
                    }
                }
            }
        }

        // Picking a day writes the display text into the field and the yyyy-MM-dd form into the
        // send field, clears the field's error, then closes the sheet. If the other date is still
        // empty it gets the same day, so a one-day trip needs only one pick.
        view.findViewById<CalendarView>(R.id.calendarLeave)
            .setOnDateChangeListener { _, year, month, dayOfMonth ->
                val cal: Calendar = Calendar.getInstance()
                // CalendarView reports a zero-based month, which is the form Calendar.set expects.
                cal.set(year, month, dayOfMonth)
                val date: Date = Date(cal.time.time)
                // The field shows the long month form, while sendTravelDate and sendReturnDate
                // keep yyyy-MM-dd, the form validateItem parses back.
                val strDate: String = SimpleDateFormat("dd MMMM yyyy").format(date)
                val usedFormat: String = SimpleDateFormat("yyyy-MM-dd").format(date)
                val rootView = this.rootView
                if (rootView != null) {
                    if (tag == "travel") {
                        rootView.findViewById<EditText>(R.id.dialog_et_travel_date).setText(strDate)
                        rootView.findViewById<EditText>(R.id.dialog_et_travel_date).error = null
                        sendTravelDate = usedFormat
                        val returnDate = rootView.findViewById<EditText>(R.id.dialog_et_return_date)
                            .text
                            .toString()
                        if (returnDate.trim().isEmpty()) {
                            rootView.findViewById<EditText>(R.id.dialog_et_return_date).setText(strDate)
                            rootView.findViewById<EditText>(R.id.dialog_et_return_date).error = null
                            sendReturnDate = usedFormat
                        }
                    } else if (tag == "return") {
                        rootView.findViewById<EditText>(R.id.dialog_et_return_date).setText(strDate)
                        rootView.findViewById<EditText>(R.id.dialog_et_return_date).error = null
                        sendReturnDate = usedFormat
                        val travelDate = rootView.findViewById<EditText>(R.id.dialog_et_travel_date)
                            .text
                            .toString()
                        if (travelDate.trim().isEmpty()) {
                            rootView.findViewById<EditText>(R.id.dialog_et_travel_date).setText(strDate)
                            rootView.findViewById<EditText>(R.id.dialog_et_travel_date).error = null
                            sendTravelDate = usedFormat
                        }
                    }
                }
                bottomSheetDialog.dismiss()
            }
    }

    /**
     * Syncs the attachment strip with the attachment list. It hides the strip when the list is
     * empty, hides the missing-document error once something is attached, and hands the list to
     * the adapter.
     */
    private fun checkAttachment() {
        val rootView = this.rootView
        if (rootView != null) {
            if (attachment.size > 0) {
                rootView.findViewById<ImageView>(R.id.iv_error_support_document).visibility = View.GONE
                rootView.findViewById<RecyclerView>(R.id.attachment_bit).visibility = View.VISIBLE
            } else {
                rootView.findViewById<RecyclerView>(R.id.attachment_bit).visibility = View.GONE
            }
            attchAdapter.setList(attachment)
            if (attachment.size > 0) {
                // Scrolls to the last index so the newest file is visible; for example, with three
                // attachments it scrolls to position 2.
                rootView.findViewById<RecyclerView>(R.id.attachment_bit).scrollToPosition(attachment.size - 1)
            }
        }
    }

    /**
     * Returns the top-level part of the MIME type for the URL's extension, for example "image" for
     * a .png URL or "application" for a .pdf URL. It returns null when the extension is missing or
     * unknown. onClickImage uses it to keep only images for the slider.
     */
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mimeType?.substringBefore("/")
    }

    /**
     * Switches between the list and the empty state using the placeholder rule: more than one
     * entry means real items exist. With only the placeholder left, it shows the empty layout and
     * clears the list so the next save starts fresh; an empty list changes nothing.
     */
    private fun checkItem() {
        if (listItem.size > 1) {
            findViewById<RelativeLayout>(R.id.no_data_layout).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_bit_item).visibility = View.VISIBLE
            findViewById<Button>(R.id.add_bit_btn).visibility = View.VISIBLE
        } else if (listItem.size == 1) {
            findViewById<RelativeLayout>(R.id.no_data_layout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_bit_item).visibility = View.GONE
            findViewById<Button>(R.id.add_bit_btn).visibility = View.GONE
            listItem.clear()
        }
    }

    /**
     * Opens the full-screen item dialog for "add" or "edit". The init calls run in a fixed order:
     * the recycler setup clears attachment before initDialogItem refills it for an edit, and the
     * spinner is filled before initDialogItem selects the item's transportation.
     */
    private fun dialogAddEditItem(tag: String) {
        tagAddEditBit = tag
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            this,
            android.R.style.Theme_Light
        )
        rootView = layoutInflater.inflate(R.layout.dialog_add_business_trip_item, null)
        if (rootView != null) {
            initDialogButtons()
            initDialogRecyclerView()
            initDialogSpinner()
            initDialogItem()

            builder.setView(rootView)
        }
        dialogAdd = builder.create()
        if (dialogAdd != null) {
            // Requested before show(), because window features can't be changed once the dialog's
            // content has been created.
            dialogAdd?.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialogAdd?.show()

            setStatusBar(dialogAdd)

            // Back inside the dialog either dismisses it or, for a new trip with no saved item,
            // asks to discard the trip. Returning true consumes the key so the dialog's default
            // cancel does not also run.
            dialogAdd?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isFirstAdd) showPreventBack() else dialogAdd?.dismiss()
                    return@OnKeyListener true
                }
                return@OnKeyListener false
            })
        }
    }

    /**
     * Asks for confirmation, then fades the row out. position is the adapter position captured
     * when the remove icon was tapped.
     */
    private fun dialogRemoveItem(viewItem: View, position: Int) {
        val LDialog = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_delete, null)

        LDialog.setView(view, 25, 20, 25, 20)
        dialogRemove = LDialog.create()

        if (dialogRemove != null) {
            dialogRemove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        if (dialogRemove != null) {
            dialogRemove?.show()
        }
        view.findViewById<TextView>(R.id.tvMessage).text = "Are you sure want to remove?"
        view.findViewById<Button>(R.id.btn_no).setOnClickListener {
            if (dialogRemove != null) {
                dialogRemove?.cancel()
            }
        }
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            if (dialogRemove != null) {
                dialogRemove?.dismiss()
            }
            viewItem.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out))
            // The 300 ms delay lets the fade finish before the row is removed; checkItem then
            // shows the empty state if only the placeholder remains.
            Handler().postDelayed({
                listItem.removeAt(position)
                bitItemAdapter?.notifyDataSetChanged()
                checkItem()
            }, 300)
        }
    }

    /**
     * Parses a JSON array into DataTransportation objects. The anonymous TypeToken keeps the
     * element type at runtime, so Gson builds DataTransportation instances rather than maps. The
     * type parameter T is not used.
     */
    private fun <T> Gson.fromJson(json: String): List<DataTransportation> {
        val listTypeNews: Type = object: TypeToken<List<DataTransportation>>(){}.type
        return fromJson(json, listTypeNews)
    }

    /**
     * Requests the transportation list, sorted by transportation_name ascending, and the allowance
     * list. Nothing is requested without a token and a non-empty customer id, and cusId.toInt()
     * throws if the stored id is not numeric.
     */
    private fun getTransportAndAllowance() {
        val token = PrefsHelperB.getToken()
        if (token != null) {
            val cusId = PrefsHelperB.getCusId()
            if (cusId != null && cusId != "") {
                val payload = GetTransportationPayload(cusId.toInt(), true , "transportation_name", "ASC", token)
                presenter.getTransportation(payload)
                presenter.getAllowance()
            }
        }
    }

    /**
     * Reads the transportation list that resolveApiTransportation caches as JSON, so the spinner
     * can be filled before or without a network reply. Returns null when nothing has been cached.
     */
    private fun getTransportationLocal(): List<DataTransportation>? {
        val pref = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val listString = pref.getString("transportation", "")
        val result: List<DataTransportation>?
        if (listString == "" || listString == null) result = null
        else {
            result = Gson().fromJson<List<DataTransportation>>(listString)
        }
        return result
    }

    /**
     * Wires the screen buttons: back asks to discard, add_item opens a new item dialog, and
     * add_bit_btn asks for the description that starts submission.
     */
    private fun initButtons() {
        findViewById<LinearLayout>(R.id.back_bit).setOnClickListener {
            showPreventBack()
        }
        findViewById<TextView>(R.id.add_item).setOnClickListener {
            dialogAddEditItem("add")
            checkItem()
        }
        findViewById<Button>(R.id.add_bit_btn).setOnClickListener {
            showDialogRemark()
        }
    }

    /**
     * Sets the calendar's earliest selectable day to today minus backDate days. Calendar is
     * lenient, so a negative day rolls into the previous month; for example, on the 2nd with
     * backDate 3, day -1 resolves to the second-to-last day of the previous month.
     */
    private fun initCalendar(view: View) {
        val cal: Calendar = Calendar.getInstance()
        cal.set(
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - backDate
        )
        view.findViewById<CalendarView>(R.id.calendarLeave).minDate = cal.time.time
    }

    /**
     * Sets the title and button text for add or edit, and wires the date fields, the document
     * chooser and the back arrow. The save button validates first, then uploads any pending local
     * files or saves straight away.
     */
    private fun initDialogButtons() {
        val rootView = this.rootView
        if (rootView != null) {
            if (tagAddEditBit == "add") {
                rootView.findViewById<TextView>(R.id.tv_detail_title)?.text = this.getString(R.string.add_business_trip_item)
                rootView.findViewById<Button>(R.id.bit_item_add_btn)?.text = this.getString(R.string.add)
            } else {
                rootView.findViewById<TextView>(R.id.tv_detail_title)?.text = this.getString(R.string.edit_business_trip_item)
                rootView.findViewById<Button>(R.id.bit_item_add_btn)?.text = this.getString(R.string.save)
            }

            rootView.findViewById<EditText>(R.id.dialog_et_travel_date).setOnClickListener {
                bottomSheetCalendar("travel")
            }
            rootView.findViewById<EditText>(R.id.dialog_et_return_date).setOnClickListener {
                bottomSheetCalendar("return")
            }
            rootView.findViewById<RelativeLayout>(R.id.rl_support_document).setOnClickListener {
                startDialogGalleryCamera()
            }
            rootView.findViewById<LinearLayout>(R.id.back_bit_item).setOnClickListener {
                if (isFirstAdd) showPreventBack() else dialogAdd?.dismiss()
            }
            rootView.findViewById<Button>(R.id.bit_item_add_btn).setOnClickListener {
                if (validateItem()) {
                    val listNewAtch = arrayListOf<AttachmentAnnouncement>()
                    // Only local entries marked "add" need uploading; files already on the server
                    // are kept as they are.
                    attachment.forEach { atch ->
                        if (atch.file_name == "add") listNewAtch.add(atch)
                    }
                    // Stored before processUploadFile runs, so resolveApiUpload knows how many
                    // replies to wait for.
                    addAtchSize = listNewAtch.size
                    if (addAtchSize > 0) processUploadFile()
                    else saveOrUpdateItem()
                }
            }
        }
    }

    /**
     * For "add", resets the per-item state. For "edit", copies currItem into the send fields and
     * the dialog widgets, reformatting the stored yyyy-MM-dd dates to dd MMMM yyyy for display.
     */
    private fun initDialogItem() {
        val rootView = this.rootView
        if (rootView != null) {
            // No uploads are pending when a dialog opens.
            addAtchSize = 0
            if (tagAddEditBit == "add") {
                sendDeparture = ""
                sendDestination = ""
                sendTravelDate = ""
                sendReturnDate = ""
                sendTransportation = 0
                sendTransportationName = ""
                sendType = ""
                attachment.clear()
            } else {
                if (currItem != null) {
                    val locale = Locale(AppInfo.getLanguage(this))
                    sendDeparture = currItem?.bit_departure.toString()
                    sendDestination = currItem?.bit_destination.toString()
                    sendTravelDate = currItem?.bit_start.toString()
                    sendReturnDate = currItem?.bit_end.toString()
                    sendTransportation = currItem?.bit_transportation!!
                    currItem?.bit_transportation_name?.let { sendTransportationName = it }
                    sendType = currItem?.bit_type.toString()

                    rootView.findViewById<EditText>(R.id.dialog_et_departure).setText(currItem?.bit_departure)
                    rootView.findViewById<EditText>(R.id.dialog_et_destination).setText(currItem?.bit_destination)
                    val startDate = SimpleDateFormat("yyyy-MM-dd", locale).parse(currItem?.bit_start)
                    if (startDate != null) {
                        val travelFormat = SimpleDateFormat("dd MMMM yyyy", locale).format(startDate)
                        rootView.findViewById<EditText>(R.id.dialog_et_travel_date).setText(travelFormat)
                    }
                    val endDate = SimpleDateFormat("yyyy-MM-dd", locale).parse(currItem?.bit_end)
                    if (endDate != null) {
                        val returnFormat = SimpleDateFormat("dd MMMM yyyy", locale).format(endDate)
                        rootView.findViewById<EditText>(R.id.dialog_et_return_date).setText(returnFormat)
                    }

                    // Spinner rows follow the cached list, which is written from the same response
                    // as listTransportation, so an index in one matches the other. If the network
                    // list hasn't arrived yet, the spinner stays on the placeholder.
                    if (listTransportation.isNotEmpty()) {
                        listTransportation.forEachIndexed { index, dataTransportation ->
                            if (dataTransportation.id == currItem?.bit_transportation) {
                                rootView.findViewById<Spinner>(R.id.dialog_spinner_transportation).setSelection(index)
                            }
                        }
                    }

                    // Any type other than these two leaves both radios unchecked, which
                    // validateItem then reports.
                    if (currItem?.bit_type == "DOMESTIC") {
                        rootView.findViewById<RadioButton>(R.id.radio_domestic).isChecked = true
                        rootView.findViewById<RadioButton>(R.id.radio_international).isChecked = false
                    } else if (currItem?.bit_type == "INTERNATIONAL") {
                        rootView.findViewById<RadioButton>(R.id.radio_domestic).isChecked = false
                        rootView.findViewById<RadioButton>(R.id.radio_international).isChecked = true
                    }

                    // Stored attachments are file names; each becomes a non-"add" entry with a
                    // full URL, so saving again won't upload it a second time.
                    if (currItem?.attachments!!.isNotEmpty()) {
                        currItem?.attachments?.forEach { atchList ->
                            attachment.add(AttachmentAnnouncement(
                                "", atchList, 0, AppInfo.BUSINESS_TRIP_DOC_URL + atchList, true
                            ))
                        }
                    }
                    checkAttachment()
                }
            }
        }
    }

    /**
     * Clears attachment, attaches a horizontal strip, and handles taps. Local files open in a
     * viewer, server files are downloaded, images open in the slider, and the remove icon drops
     * the entry.
     */
    private fun initDialogRecyclerView() {
        val rootView = this.rootView
        if (rootView != null) {
            attachment.clear()
            rootView.findViewById<RecyclerView>(R.id.attachment_bit).layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            rootView.findViewById<RecyclerView>(R.id.attachment_bit).adapter = attchAdapter
            attchAdapter.setList(attachment)
            attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                    if (item.file_name == "add") {
                        // Local "add" files are shared through the FileProvider with a read grant,
                        // so another app can open a path private to this app.
                        val uri = FileProvider.getUriForFile(this@BusinessTripAddEditActivity, "com.solroren.lm.wmsmobile_file",  File(item.url))
                        val typeFile = this@BusinessTripAddEditActivity
                            .contentResolver?.getType(uri)
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.setDataAndType(uri, typeFile)
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(intent)
                    } else {
                        // Server files are saved under the app's Documents/WMS folder, which is
                        // created if it is missing; requestDownload opens the file when the
                        // download finishes.
                        val name = item.file_name_real.substringBefore("/")
                        val url = item.url
                        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        var internalPath = ""
                        if (!file.exists()) {
                            file.mkdirs()
                            internalPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + "WMS"
                        } else {
                            internalPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + "WMS"
                        }
                        // Text after the last dot, for example "pdf" for report.pdf.
                        val fileNameRaw = name.substringAfterLast(".")
                        requestDownload(url, internalPath, name, fileNameRaw ,view)
                    }
                }

                override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                    val intent = Intent(this@BusinessTripAddEditActivity, ImageSliderActivity::class.java)

                    val listImages = ArrayList<String>()
                    if (attachment.isNotEmpty()) {
                        attachment.forEach { atchList ->
                            val imageUrl = if (item.file_name != "add") atchList.url.replace(" ", "%20")
                            else atchList.url
                            if (checkFileType(imageUrl) == "image")
                                listImages.add(imageUrl)
                        }
                    }
                    // Index of the tapped image among images only; for example, tapping the second
                    // image when a PDF comes first gives 1. Gives -1 when there is no match.
                    val pos = listImages.indexOf(
                        if (item.file_name != "add") item.url.replace(" ", "%20")
                        else item.url
                    )

                    intent.putExtra("images", Gson().toJson(listImages))
                    intent.putExtra("index", pos)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }

                override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                    // Only the local list changes; the save button later sends whatever remains.
                    attachment.remove(item)
                    checkAttachment()
                }
            })
            checkAttachment()
        }
    }

    /**
     * Fills the transportation spinner from the cached list and adds a "select category" entry
     * last as a placeholder. Returns without touching the spinner when the cache is empty, and
     * does nothing while no dialog layout exists.
     */
    private fun initDialogSpinner() {
        val rootView = this.rootView
        if (rootView != null) {
            val listTrans = getTransportationLocal()
            if (listTrans == null || listTrans.isEmpty()) return
            val boldTypeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
            val adapterTransportation = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item){
                override fun isEnabled(position: Int): Boolean {
                    // Disables only the last row, the placeholder. For example, with 3 transport
                    // names the count is 4 and row 3 cannot be picked from the dropdown.
                    return position != count - 1
                }
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view: TextView = super.getView(position, convertView, parent) as TextView
                    view.typeface = boldTypeface
                    if (position == count - 1) {
                        view.setTextColor(ContextCompat.getColor(context, R.color.hint_gray))
                    } else {
                        view.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
                    }
                    return view
                }
            }
            adapterTransportation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            listTrans.forEach { trans ->
                adapterTransportation.add(trans.transportation_name)
            }
            adapterTransportation.add(this.getString(R.string.select_category))
            rootView.findViewById<Spinner>(R.id.dialog_spinner_transportation).adapter = adapterTransportation
            // Starts on the placeholder, so validateItem flags the field until a real choice is
            // made.
            rootView.findViewById<Spinner>(R.id.dialog_spinner_transportation).setSelection(adapterTransportation.count - 1)
            rootView.findViewById<Spinner>(R.id.dialog_spinner_transportation).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    // Greys the shown text while the placeholder is selected and darkens it for a
                    // real choice; getChildAt(0) is the spinner's single visible view.
                    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                        if (position != adapterTransportation.count) {
                            if ((p0?.getItemAtPosition(position))?.equals(this@BusinessTripAddEditActivity.getString(R.string.select_category))!!) {
                                (p0?.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this@BusinessTripAddEditActivity, R.color.hint_gray))
                            } else {
                                (p0?.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this@BusinessTripAddEditActivity, R.color.dark_gray))
                            }
                        } else {
                            (p0?.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this@BusinessTripAddEditActivity, R.color.hint_gray))
                        }
                    }
                    override fun onNothingSelected(p0: AdapterView<*>?) {

                    }

                }
        }
    }

    /**
     * Sets up the item list. Tapping a row edits it, the add cell opens a new item dialog, and the
     * remove icon asks for confirmation. The adapter holds listItem itself, so later changes to
     * the list only need a notify.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_bit_item).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bitItemAdapter = BusinessTripItemAdapter(listItem)
        bitItemAdapter?.setOnItemClickListener(object : BusinessTripItemAdapter.OnItemClickListener {
            override fun onClickAdd(view: View, item: BusinessTripItem, position: Int) {
                dialogAddEditItem("add")
            }

            override fun onClickItem(view: View, item: BusinessTripItem, position: Int) {
                currItem = item
                currPosition = position
                // currItem and currPosition are set before the dialog opens, because
                // initDialogItem and saveOrUpdateItem read them.
                dialogAddEditItem("edit")
            }

            override fun onRemoveItem(view: View, item: BusinessTripItem, position: Int) {
                dialogRemoveItem(view, position)
            }
        })
        findViewById<RecyclerView>(R.id.rv_bit_item).adapter = bitItemAdapter
        bitItemAdapter?.notifyDataSetChanged()
        checkItem()
    }

    /**
     * Opens the system picker for PNG, JPEG or PDF files and allows several at once; results
     * arrive under BIT_LIST_FILE_CODE.
     */
    private fun openFilePicker(){
        val i = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            i.type = "*/*"
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // Drops the trailing bar from the joined string, giving
            // "image/png|image/jpg|image/jpeg|application/pdf".
            mimeTypesStr = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
            i.type = mimeTypesStr
        }
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(i, BIT_LIST_FILE_CODE)
    }

    /**
     * Starts one upload per local file and removes those entries from attachment, so only server
     * files remain until resolveApiUpload adds each uploaded name back. The loading dialog stays
     * up until the last reply.
     */
    private fun processUploadFile() {
        showLoadingProgress()
        var tempAtch = arrayListOf<AttachmentAnnouncement>()
        attachment.forEach { atch ->
            if (atch.file_name == "add") {
                presenter.apiUpload(File(atch.url))
                tempAtch.add(atch)
            }
        }
        // Removal happens after the loop, because removing from the list while forEach iterates it
        // would throw ConcurrentModificationException.
        if (tempAtch.isNotEmpty()) {
            tempAtch.forEach { iTemp ->
                attachment.remove(iTemp)
            }
        }
    }

    /**
     * Returns a rotated copy of source, with filtering on to smooth the result; source must not be
     * null.
     */
    private fun rotateImage(source: Bitmap?, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source!!, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /**
     * Turns the send fields and attachments into an item: appended in add mode, or replacing
     * currPosition in edit mode. The placeholder is removed first and re-added afterwards so it
     * stays last; for example, [A, placeholder] in add mode becomes [A, B, placeholder].
     */
    private fun saveOrUpdateItem() {
        // Once an item exists, leaving the dialog no longer offers to discard the trip.
        isFirstAdd = false
        if (listItem.size != 0) listItem.removeAt(listItem.size - 1)

        val tempListAtch = arrayListOf<String>()
        // Only file names are kept, so each attachment must already be on the server; this is why
        // uploads finish before this method runs.
        if (attachment.size > 0) {
            attachment.forEach { atch ->
                tempListAtch.add(atch.file_name_real)
            }
        }
        val tempItem = BusinessTripItem(
            sendDeparture, sendDestination, "", sendReturnDate, sendTravelDate, sendTransportation,
            sendTransportationName, sendType, tempListAtch, false
        )
        if (tagAddEditBit == "add") {
            listItem.add(tempItem)
        } else {
            listItem[currPosition] = tempItem
        }
        addListTemp()
        checkItem()
        if (tagAddEditBit == "add") {
            findViewById<RecyclerView>(R.id.rv_bit_item).scrollToPosition(listItem.size - 1)
        } else {
            findViewById<RecyclerView>(R.id.rv_bit_item).scrollToPosition(currPosition)
        }
        // Dismissal waits 300 ms, and attachment is cleared at the same time so the next dialog
        // starts empty.
        Handler().postDelayed({
            dialogAdd?.dismiss()
            attachment.clear()
        }, 300)
    }

    /**
     * Draws the activity behind a transparent status bar. API 19-20 use the translucent flag; from
     * 19 the layout-fullscreen flags are set; on 21 and above a transparent status bar colour
     * replaces the translucent flag.
     */
    private fun setStatusBar() {
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Applies the same setup to a dialog's window, and adds the translucent flag back on API
     * 27-28.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        // Pie and Oreo
        if (Build.VERSION_CODES.O_MR1 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Asks for the trip description and submits only when the trimmed text is non-empty. An edit
     * pre-fills the description loaded from the server. The dialog can't be cancelled by back or
     * an outside tap.
     */
    private fun showDialogRemark() {
        val builder = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_remark, null)
        val cancelBtn = view.findViewById<Button>(R.id.btnCancel)
        val updateBtn = view.findViewById<Button>(R.id.btnUpdate)

        val remarkText = view.findViewById<EditText>(R.id.et_remark)
        if (sendDescription.trim().isNotEmpty())
            remarkText.setText(sendDescription)

        builder.setView(view)
        builder.setCancelable(false)
        dialogRemark = builder.create()
        dialogRemark?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogRemark?.show()

        cancelBtn.setOnClickListener {
            if (dialogRemark != null) {
                dialogRemark?.cancel()
            }
        }
        updateBtn.setOnClickListener {
            val remarkList = remarkText.text.toString()
            if (remarkList.trim().isNotEmpty()) {
                dialogRemark?.dismiss()
                submitAddEditBit(remarkList.trim())
            } else {
                showToast("Description can't be empty")
            }
        }
    }

    @SuppressLint("InflateParams", "RestrictedApi")
    private fun showPreventBack() {
        val builder = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_delete, null)
        val cancelBtn = view.findViewById<Button>(R.id.btn_no)
        val saveBtn = view.findViewById<Button>(R.id.btn_yes)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)

        builder.setView(view, 25, 20, 25, 20)
        dialogPreventBack = builder.create()
        dialogPreventBack?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogPreventBack?.show()
        dialogPreventBack?.setOnCancelListener {
            if (dialogPreventBack != null)
                dialogPreventBack?.cancel()
            dialogPreventBack = null
        }

        tvMessage.text = this.getString(R.string.lose_all_data)

        cancelBtn.setOnClickListener {
            if (dialogPreventBack != null)
                dialogPreventBack?.cancel()
            dialogPreventBack = null
        }

        saveBtn.setOnClickListener {
            if (dialogPreventBack != null)
                dialogPreventBack?.cancel()
            dialogPreventBack = null

            if (dialogAdd != null) dialogAdd?.dismiss()
            dialogAdd = null

            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Offers the camera or the file picker for a supporting document. The camera writes temp.jpg
     * in the app's Pictures folder through the FileProvider, and onActivityResult looks for that
     * same file under request code 0.
     */
    private fun startDialogGalleryCamera(){
        val builder = AlertDialog.Builder(this)
        val view = this.layoutInflater.inflate(R.layout.dialog_change_photo, null)
        view.findViewById<TextView>(R.id.title_header).text = "Upload File Option"
        view.findViewById<TextView>(R.id.title_detail).text = "How do you want to upload your file?"
        val btnCamera = view.findViewById<Button>(R.id.btnCamera)
        val btnChooseGallery = view.findViewById<Button>(R.id.btnGallery)
        btnChooseGallery.text = "Explore"

        builder.setView(view, 25, 20, 25, 20)
        dialogChangePhoto = builder.create()
        dialogChangePhoto?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogChangePhoto?.show()

        btnCamera.setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The name is the same each time, so a new photo overwrites the previous one.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(applicationContext, "com.solroren.lm.wmsmobile_file", file)
            )
            startActivityForResult(intent, 0)
        }
        btnChooseGallery.setOnClickListener {
            openFilePicker()
        }
    }

    /**
     * Sends the whole trip with the given description. The placeholder is removed first so only
     * real items are sent, and resolveApiStore or resolveApiEdit put it back if the request fails.
     * With no loaded status a new trip is stored; otherwise bitId is edited, with a flag for
     * whether the status equals 4.
     */
    private fun submitAddEditBit(desc: String) {
        val token = PrefsHelperB.getToken()
        if (token != null) {
            val cusId = PrefsHelperB.getCusId()
            if (cusId != null) {
                listItem.removeAt(listItem.size - 1)
                bitItemAdapter?.notifyDataSetChanged()

                if (this.approvalStatus == null) {
                    val payload = StoreBusinessTripPayload(
                        "Workforce Management Systems", desc, cusId.toInt(), listItem, "wms",
                        null, null, token
                    )
                    presenter.apiStore(payload)
                } else {
                    val payload = StoreBusinessTripPayload(
                        "Workforce Management Systems", desc, cusId.toInt(), listItem, "wms",
                        this.bitId, this.approvalStatus == 4, token
                    )
                    presenter.apiEdit(payload)
                }
            }
        }
    }

    /**
     * Checks every field in the dialog, clearing earlier errors first so only current problems
     * show. All checks run even after one fails, so every error is marked at once. Valid text and
     * choices are copied into the send fields.
     */
    private fun validateItem() : Boolean {
        var result = true
        val rootView = this.rootView
        if (rootView != null) {
            rootView.findViewById<EditText>(R.id.dialog_et_departure).error = null
            rootView.findViewById<EditText>(R.id.dialog_et_destination).error = null
            rootView.findViewById<EditText>(R.id.dialog_et_travel_date).error = null
            rootView.findViewById<EditText>(R.id.dialog_et_return_date).error = null
            rootView.findViewById<ImageView>(R.id.iv_error_spinner_transportation).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.iv_error_radio).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.iv_error_support_document).visibility = View.GONE

            val dialogDeparture = rootView.findViewById<EditText>(R.id.dialog_et_departure).text.toString()
            if (dialogDeparture.trim().isEmpty()) {
                rootView.findViewById<EditText>(R.id.dialog_et_departure).error = this.getString(R.string.cant_empty)
                result = false
            } else {
                sendDeparture = rootView.findViewById<EditText>(R.id.dialog_et_departure).text.toString().trim()
            }

            val dialogDestination = rootView.findViewById<EditText>(R.id.dialog_et_destination).text.toString()
            if (dialogDestination.trim().isEmpty()) {
                rootView.findViewById<EditText>(R.id.dialog_et_destination).error = this.getString(R.string.cant_empty)
                result = false
            } else {
                sendDestination = rootView.findViewById<EditText>(R.id.dialog_et_destination).text.toString().trim()
            }

            // Dates are checked in the send fields rather than the text, because only the calendar
            // writes them.
            if (sendTravelDate.isEmpty()) {
                rootView.findViewById<EditText>(R.id.dialog_et_travel_date).error = this.getString(R.string.cant_empty)
                result = false
            }

            if (sendReturnDate.isEmpty()) {
                rootView.findViewById<EditText>(R.id.dialog_et_return_date).error = this.getString(R.string.cant_empty)
                result = false
            }

            if (sendTravelDate.isNotEmpty() && sendReturnDate.isNotEmpty()) {
                val locale = Locale(AppInfo.getLanguage(this))
                val travelDate = SimpleDateFormat("yyyy-MM-dd", locale).parse(sendTravelDate)
                val returnDate = SimpleDateFormat("yyyy-MM-dd", locale).parse(sendReturnDate)
                if (travelDate != null && returnDate != null) {
                    // The same day passes; a return date before the travel date marks both fields.
                    if (returnDate.compareTo(travelDate) < 0) {
                        this.showToast("Return Date can not less than Travel Date")
                        rootView.findViewById<EditText>(R.id.dialog_et_travel_date).error = "Return Date can not less than Travel Date"
                        rootView.findViewById<EditText>(R.id.dialog_et_return_date).error = "Return Date can not less than Travel Date"
                        result = false
                    }
                }
            }

            // Transportation is matched by name against the network list to get its id. If that
            // list is empty or has no match, sendTransportation keeps its earlier value.
            val dialogTransportation = rootView.findViewById<Spinner>(R.id.dialog_spinner_transportation).selectedItem.toString()
            if (dialogTransportation.equals(this.getString(R.string.select_category), true)) {
                rootView.findViewById<ImageView>(R.id.iv_error_spinner_transportation).visibility = View.VISIBLE
                result = false
            } else {
                if (listTransportation.isNotEmpty()) {
                    val chooseTransportation = listTransportation.find {
                        it.transportation_name == dialogTransportation
                    }
                    if (chooseTransportation != null) {
                        sendTransportation = chooseTransportation.id
                        sendTransportationName = chooseTransportation.transportation_name
                    }
                }
            }

            if (!rootView.findViewById<RadioButton>(R.id.radio_domestic).isChecked &&
                !rootView.findViewById<RadioButton>(R.id.radio_international).isChecked) {
                rootView.findViewById<ImageView>(R.id.iv_error_radio).visibility = View.VISIBLE
                result = false
            } else {
                if (rootView.findViewById<RadioButton>(R.id.radio_domestic).isChecked) {
                    sendType = "DOMESTIC"
                } else if (rootView.findViewById<RadioButton>(R.id.radio_international).isChecked) {
                    sendType = "INTERNATIONAL"
                }
            }

            // At least one document, local or uploaded, is required.
            if (attachment.isEmpty()) {
                rootView.findViewById<ImageView>(R.id.iv_error_support_document).visibility = View.VISIBLE
                result = false
            }

        }
        return result
    }

    // Override
    override fun finishActivityAdd() {
        // Reports RESULT_OK to the caller before closing.
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Closes the dialog opened by showLoadingProgress.
     */
    override fun hideLoadingProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Handles request 0 for the camera, the crop screen, and the file picker. Camera photos are
     * compressed, have their orientation handled and go on to the crop screen; cropped images and
     * picked files become local "add" attachments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> {
                if (resultCode == RESULT_OK) {
                    val root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    val pathDir = File(root)
                    var pathFile = File(root)
                    // Looks for the temp.jpg written by the camera; if it is absent, pathFile
                    // keeps the folder path.
                    for (file in pathDir.listFiles()) {
                        if (file.name == "temp.jpg") {
                            pathFile = file
                            break
                        }
                    }
                    if (pathFile.exists()) {
                        val realPath = pathFile.absolutePath
                        val file = File(realPath)
                        try {
                            // Compression writes a smaller copy, and the stream below is opened on
                            // that copy.
                            val compressedImage: File = Compressor(this).compressToFile(file)
                            val inputStream: InputStream? = compressedImage.let {
                                Uri.fromFile(it)
                            }?.let {
                                this.contentResolver?.openInputStream(
                                    it
                                )
                            }
                            var mBitmap: Bitmap

                            // Above API 23 the bitmap is decoded from the compressed file with no
                            // rotation applied. On older versions the orientation tag of the
                            // original photo decides the rotation.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                var input: InputStream? = null
                                var ei: ExifInterface? = null
                                input = inputStream
                                ei = input!!.use { ExifInterface(it) }
                                val orientation = ei.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                                mBitmap = BitmapFactory.decodeFile(compressedImage.absolutePath)
                            } else {
                                inputStream?.close()
                                mBitmap = Compressor(this).compressToBitmap(file)
                                val ei: ExifInterface = ExifInterface(realPath)
                                val orientation: Int = ei.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                                var rotatedBitmap: Bitmap? = null
                                // EXIF rotation tags map to clockwise angles; for example,
                                // ORIENTATION_ROTATE_90 gives a bitmap turned 90 degrees, and any
                                // other value keeps it unchanged.
                                when (orientation) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> rotatedBitmap =
                                        rotateImage(mBitmap, 90.0f)
                                    ExifInterface.ORIENTATION_ROTATE_180 -> rotatedBitmap =
                                        rotateImage(mBitmap, 180.0f)
                                    ExifInterface.ORIENTATION_ROTATE_270 ->                                 rotatedBitmap =
                                        rotateImage(mBitmap, 270.0f)
                                    ExifInterface.ORIENTATION_NORMAL -> rotatedBitmap = mBitmap
                                    else -> rotatedBitmap = mBitmap
                                }
                                mBitmap = rotatedBitmap!!
                            }
                            // The bitmap is stored through ImageUtils to get a URI that the crop
                            // screen can read.
                            var tempUri = ImageUtils.getImageUri(this, mBitmap)
                            CropImage.activity(tempUri).start(this)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            showToast("Error while capturing image")
                        }
                    } else {
                        showToast("Error while capturing image")
                    }
                }
            }

            // Only a successful crop adds an attachment. A crop error shows a message, and the
            // chooser dialog closes in both cases.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                if (data != null) {
                    if(resultCode==Activity.RESULT_OK) {
                        val path = result.uri.path
                        if (path != null) {
                            attachment.add(AttachmentAnnouncement(
                                "add", path, 0, path, true
                            ))
                            checkAttachment()
                        }
                        if (dialogChangePhoto != null) {
                            dialogChangePhoto?.dismiss()
                        }
                    } else  if(resultCode==CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error = result.error
                        showToast("Cropped error: $error")
                        if (dialogChangePhoto != null) {
                            dialogChangePhoto?.dismiss()
                        }
                    }
                }
            }
            BIT_LIST_FILE_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Several picks arrive in clipData and a single pick in data. The
                        // single-file branch runs only when clipData is null, so no file is added
                        // twice.
                        if (data.clipData != null) {
                            val mClipData = data.clipData
                            mClipData?.let {
                                val cnt = mClipData.itemCount
                                var currentItem = 0
                                while(currentItem < cnt) {
                                    val uri: Uri = mClipData.getItemAt(currentItem).uri
                                    val path =
                                        uri.let {
                                            FilePathUtils.getPath(
                                                this,
                                                it
                                            )
                                        }!!
                                    val myFile = File(path)
                                    // Files FileUtils reports as larger than 5 MB are skipped with
                                    // a message; the rest of a multiple pick is still added.
                                    if (FileUtils.getFileSizeInMB(myFile) > 5) {
                                        showToast("Maksimum file upload is 5 MB")
                                    } else {
                                        attachment.add(
                                            AttachmentAnnouncement(
                                                "add", path, 0, path, true
                                            )
                                        )
                                        checkAttachment()
                                    }
                                    currentItem += 1
                                }
                            }
                        }
                        val uri = if (data.clipData == null) data.data else null
                        uri?.let {
                            val path =
                                uri.let {
                                    FilePathUtils.getPath(
                                        this,
                                        it
                                    )
                                }!!
                            val myFile = File(path)
                            if (FileUtils.getFileSizeInMB(myFile) > 5) {
                                showToast("Maksimum file upload is 5 MB")
                            } else {
                                attachment.add(
                                    AttachmentAnnouncement(
                                        "add", path, 0, path, true
                                    )
                                )
                                checkAttachment()
                            }
                        }
                        if (dialogChangePhoto != null) {
                            dialogChangePhoto?.dismiss()
                        }
                    } else {
                        showToast("Your data is null")
                    }
                }

            }
            else -> {
                // Reached only for an unknown request code; known codes with a non-OK result fall
                // through their branches without a message.
                showToast("Something went wrong with the file, please try again")
            }
        }
    }

    override fun onBackPressed() {
        // Back never closes the screen directly: it shows the discard confirmation unless one is
        // already showing.
        if (dialogPreventBack == null) showPreventBack()
    }

    /**
     * Sets up the screen, then chooses the mode. With a BIT_ID extra it loads that trip for
     * editing; without one it opens the add dialog straight away for the first item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_add_business_trip)

        initButtons()
        initRecyclerView()
        getTransportAndAllowance()

        // Get BIT ID and Check Add/Edit
        bitId = intent.getStringExtra("BIT_ID") ?: ""
        if (bitId != "") {
            findViewById<RelativeLayout>(R.id.no_data_layout).visibility = View.GONE
            presenter.apiShow(bitId)
            findViewById<TextView>(R.id.tv_detail_title).text = this.getString(R.string.edit_business_trip)
            // A loaded trip already has items, so leaving an item dialog just closes it.
            isFirstAdd = false
        } else {
            findViewById<TextView>(R.id.tv_detail_title).text = this.getString(R.string.add_business_trip)
            dialogAddEditItem("add")
            checkItem()
        }
    }

    /**
     * Downloads url to dirPath/fileName while the row shows a progress bar, and posts a
     * notification that opens the file when tapped. On success the notification text changes and
     * the file opens at once; on failure the row shows an error icon.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {
        v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.VISIBLE
        v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.GONE
        v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.GONE
        v?.findViewById<ImageView>(R.id.fileAttachmentIcon)?.visibility = View.GONE

        // The millisecond time truncated to Int gives each download its own notification id, so
        // concurrent downloads don't replace each other's notification.
        val notificationId = System.currentTimeMillis().toInt()
        val fileNotification = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // The URI points at Documents/WMS/fileName, the folder onClickAttachment passes as
        // dirPath.
        val uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file",  File(fileNotification, fileName))
        val type = this
            .contentResolver?.getType(uri)
        val intentOpen = Intent()
        intentOpen.action = Intent.ACTION_VIEW
        intentOpen.setDataAndType(uri, type)
        intentOpen.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // newest download's file is the one that opens.
        val pendingIntent = PendingIntent.getActivity(this, 0, intentOpen, PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            // Creating a channel that already exists changes nothing, so running this on every
            // download is harmless.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val channelManager: NotificationManager? =
                getSystemService(NotificationManager::class.java)
            channelManager?.createNotificationChannel(channel)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(notificationId, builder.build())

        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener {

            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(this@BusinessTripAddEditActivity).notify(notificationId, builder.build())
                    v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.VISIBLE
                    startActivity(intentOpen)
                }

                override fun onError(error: Error?) {
                    builder.setContentText("Download failed")
                    NotificationManagerCompat.from(this@BusinessTripAddEditActivity).notify(notificationId, builder.build())
                    v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Keeps the allowance list and sets backDate from its first entry: fix_back_date days when
     * is_allow_back_date is "Y", otherwise 0. For example, fix_back_date 7 lets the calendar go
     * back seven days. With no entries, backDate keeps its value.
     */
    override fun resolveApiAllowance(response: GetAllowanceResponse) {
        listAllowance.clear()
        if (response.data.isNotEmpty()) {
            response.data.forEach { item ->
                listAllowance.add(item)
            }
        }

        if (listAllowance.size > 0) {
            val item = listAllowance[0]
            backDate = if (item.is_allow_back_date == "Y") {
                item.fix_back_date
            } else 0
        }
    }

    /**
     * On code 200 it finishes with RESULT_OK. Otherwise it restores the placeholder removed by
     * submitAddEditBit, so the list can be edited and sent again, and shows the first error
     * message.
     */
    override fun resolveApiEdit(response: CommonResponse) {
        if (response.responseCode == 200) {
            finishActivityAdd()
        } else {
            addListTemp()
            if (response.error != null) {
                val error = response.error!!
                this.showToast(error[0])
            }
        }
    }

    /**
     * Rebuilds listItem from the server detail. Attachments keep only file names, and dates are
     * converted from the EEE, dd MMM yyyy form to yyyy-MM-dd, the form the item dialog uses. It
     * then stores the status and description, which later choose between edit and store and
     * pre-fill the remark.
     */
    override fun resolveApiShow(response: ShowBusinessTripResponse) {
        listItem.clear()
        if (response.detail.isNotEmpty()) {
            response.detail.forEach { item ->
                val attachment = arrayListOf<String>()
                val locale = Locale(AppInfo.getLanguage(this))

                if (item.attachments.isNotEmpty()) {
                    item.attachments.forEach { atch ->
                        attachment.add(atch.file_name)
                    }
                }
                val travelDate = SimpleDateFormat("EEE, dd MMM yyyy", locale).parse(item.bit_travel_date)
                val travelDateFormat: String
                travelDateFormat = if (travelDate == null) {
                    ""
                } else {
                    SimpleDateFormat("yyyy-MM-dd", locale).format(travelDate)
                }
                val returnDate = SimpleDateFormat("EEE, dd MMM yyyy", locale).parse(item.bit_return_date)
                val returnDateFormat: String
                returnDateFormat = if (returnDate == null) {
                    ""
                } else {
                    SimpleDateFormat("yyyy-MM-dd", locale).format(returnDate)
                }

                // Passes the return date before the travel date, the same argument order
                // saveOrUpdateItem uses.
                listItem.add(
                    BusinessTripItem(
                        item.bit_departure, item.bit_destination, "", returnDateFormat, travelDateFormat,
                        item.bit_transportation, item.transportation_name, item.bit_type, attachment, false
                    )
                )
            }
            // The placeholder and the list toggle are applied only when the server returned items.
            addListTemp()
            checkItem()
        }

        approvalStatus = response.data.bit_status
        sendDescription = response.data.bit_description
    }

    /**
     * Same handling as resolveApiEdit: it finishes on 200, otherwise restores the placeholder and
     * shows the first error.
     */
    override fun resolveApiStore(response: CommonResponse) {
        if (response.responseCode == 200) {
            finishActivityAdd()
        } else {
            addListTemp()
            if (response.error != null) {
                val error = response.error!!
                this.showToast(error[0])
            }
        }
    }

    /**
     * Keeps the transportation list for name-to-id lookups, caches it as JSON for
     * getTransportationLocal, and refills the spinner if an item dialog is open. An empty response
     * only clears the list.
     */
    override fun resolveApiTransportation(response: GetTransportationResponse) {
        listTransportation.clear()
        if (response.data.isNotEmpty()) {
            response.data.forEach { item ->
                listTransportation.add(item)
            }

            // Save Transportation to SharedPreferences
            val pref = this.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
            val editor = pref.edit()
            // apply() writes to disk in the background, but the in-memory preferences update at
            // once, so initDialogSpinner reads the new list.
            editor.putString("transportation", Gson().toJson(response.data)).apply()

            // Refilling the spinner resets its selection to the placeholder.
            initDialogSpinner()
        }
    }

    /**
     * Called once per upload. Each reply counts addAtchSize down and, if it carries a file name,
     * adds it as a server entry; a null reply is counted but adds nothing. At zero the item is
     * saved and the loading dialog closed; for example, with two uploads the second reply triggers
     * the save.
     */
    override fun resolveApiUpload(response: LeaveUploadResponse?) {
        addAtchSize -= 1
        if (response != null) {
            attachment.add(
                AttachmentAnnouncement(
                    "", response.fileName, 0, AppInfo.BUSINESS_TRIP_DOC_URL + response.fileName, true
                )
            )
        }
        if (addAtchSize == 0) {
            saveOrUpdateItem()
            hideLoadingProgress()
        }
    }

    /**
     * Shows a non-cancelable loading dialog that stays until hideLoadingProgress dismisses it.
     */
    override fun showLoadingProgress() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val view: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        val loadingView: AVLoadingIndicatorView = view.findViewById(R.id.progressBar)
        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        loadingView?.show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Request code for the file picker, kept apart from the camera's 0 and the crop screen's
         * own code.
         */
        const val BIT_LIST_FILE_CODE = 123
    }

}
