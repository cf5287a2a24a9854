/*
 * Lets a user build a claim out of several items and send it as a new claim, as a draft, or as an
 * edit of an existing claim. onCreate either asks the presenter for an existing claim or opens the
 * item dialog at once. Each item is entered in a full-screen dialog whose views are bound to
 * fields here every time it opens. Saving the dialog writes into listItem, which ends with a blank
 * placeholder entry whenever it holds real items, except while a submission is in flight.
 * Category, currency and rate data are read from SharedPreferences caches first and then refreshed
 * by presenter calls, whose results come back through the ClaimContract.View overrides. New local
 * attachments are uploaded before an item is saved, and showFileName counts the replies down.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetRatePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.DataRate
import com.solroren.lm.wmsmobile.data.model_response.GetRateResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.AddClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.AttachmentClaim
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimCurrency
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimItem
import com.solroren.lm.wmsmobile.data.model_response.claim.DataAdditional
import com.solroren.lm.wmsmobile.data.model_response.claim.DataClaimCategory
import com.solroren.lm.wmsmobile.data.model_response.claim.EditClaimMultiplePayload
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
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

import kotlinx.android.synthetic.main.activity_add_claim.*
import kotlinx.android.synthetic.main.dialog_add_claim_item.view.*
import kotlinx.android.synthetic.main.dialog_date_leave.view.*
import kotlinx.android.synthetic.main.dialog_delete.view.*
import kotlinx.android.synthetic.main.dialog_list_search.view.*

import java.io.File
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Implements ClaimContract.View, so the presenter created below with this activity calls back into
 * the override methods for loading dialogs, toasts, fetched lists, rates, upload results and
 * finishing. State is kept in fields of the activity, so it lasts across item dialogs, and each
 * item dialog is rebuilt every time it opens.
 */
class ClaimAddEditActivity : AppCompatActivity(), ClaimContract.View {

    // Bottom Sheet
    private lateinit var bottomSheetDialog: BottomSheetDialog

    // Adapter
    private var claimItemAdapter: ClaimItemAdapter? = null
    /**
     * One adapter instance serves every currency sheet. setClaimCurrencyToSpinner fills it and
     * installs its click handler, and bottomSheetCurrency attaches it to the list of each new
     * sheet.
     */
    private var claimCurrencyAdapter: ClaimCurrencyAdapter = ClaimCurrencyAdapter()
    /**
     * Backs the attachment strip of the item dialog. initAttachmentRv points it at the current
     * rvClaim each time a dialog opens.
     */
    private var attchAdapter: TaskAttchAdapter = TaskAttchAdapter()

    // Presenter
    private var presenter: ClaimPresenter = ClaimPresenter(this)

    // Variable
    private var listItem: ArrayList<ClaimItem> = ArrayList()
    /**
     * Attachments of the item in the open dialog. Entries whose file_name is "add" are local files
     * picked or captured here, and their url holds a local path. Other entries are files already
     * on the server, with a url built from AppInfo.CLAIM_DOC_URL or copied from the stored item.
     * The list is cleared when a dialog opens and after each save.
     */
    private var attachment: ArrayList<AttachmentAnnouncement> = ArrayList()
    /**
     * Index in listItem of the item being edited. onClickItem sets it together with currItem, and
     * saveOrUpdateItem replaces the entry at this index.
     */
    private var currPosition = 0
    private var currItem: ClaimItem? = null
    /**
     * Category name of the item being edited, or empty in add mode. setClaimCategoryToSpinner uses
     * it to preselect the spinner.
     */
    private var currCategoryVal = ""
    private var currCurrencyVal = ""
    /**
     * Approval status of a loaded claim, taken from fetchDetail. It stays null for a new claim,
     * which makes submitAddEditClaim send an add payload. Status 4 sets a flag in the edit
     * payload, and status 5 keeps the draft button visible, as null does.
     */
    private var approvalStatus: Int? = null
    private var dialogOK: AlertDialog? = null
    /**
     * Picked date under the keys "year", "month" and "day", with the month zero-based as in
     * Calendar. An empty map means no date has been chosen yet. The calendar preselection and
     * getRate both read it.
     */
    private var currDate: HashMap<String, Int> = HashMap()
    private var claimCurrency: ArrayList<ClaimCurrency> = ArrayList()
    /**
     * Conversion rate from resolveGetRate for the date and currency now picked. saveOrUpdateItem
     * copies it into the saved item only for the limit types that the category enables.
     */
    private var currentRate: Double? = null
    /**
     * True until an item has been saved for a new claim. While it is true, leaving the item dialog
     * asks to leave the whole screen rather than just closing the dialog, because there is no item
     * list to go back to.
     */
    private var isFirstAdd = true
    /**
     * Guards the submit and draft buttons against double taps. It is cleared on the first tap and
     * set back only when the presenter calls dismissFirstClick.
     */
    private var isFirstClick = true

    // Variable Value
    private var claimId = ""
    /**
     * The current item dialog. It is replaced on each open, read by checkLimitType to find the
     * limit views, and dismissed on save or when the screen is left.
     */
    private var dialogAddEdit: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogPreventBack: AlertDialog? = null

    // Dialog View
    private var dialogEtDate: EditText? = null
    private var dialogEtValue: EditText? = null
    private var dialogEtDescription: EditText? = null
    private var dialogTvFileName: TextView? = null
    private var dialogAtchContainer: RelativeLayout? = null
    private var dialogNewAtch: RelativeLayout? = null
    private var dialogChangeAtch: RelativeLayout? = null
    private var dialogAtchImage: ImageView? = null
    private var dialogWrapVenue: LinearLayout? = null
    private var dialogWrapName: LinearLayout? = null
    private var dialogWrapAddress: LinearLayout? = null
    private var dialogWrapPosition: LinearLayout? = null
    private var dialogWrapCompany: LinearLayout? = null
    private var dialogWrapIndustry: LinearLayout? = null
    private var dialogEtVenue: EditText? = null
    private var dialogEtName: EditText? = null
    private var dialogEtAddress: EditText? = null
    private var dialogEtPosition: EditText? = null
    private var dialogEtCompany: EditText? = null
    private var dialogEtIndustry: EditText? = null
    private var dialogLimitWrapper: LinearLayout? = null
    private var dialogLimitClaim: TextView? = null

    // Spinner
    private var spinnerCategory: Spinner? = null
    private var spinnerCurrency: Spinner? = null

    /**
     * Text field used as the currency picker. Its text is the currency code that getRate sends and
     * that validateItem requires.
     */
    private var pickerCurrency: EditText? = null

    /**
     * Attachment strip inside the current item dialog, bound again on each open.
     */
    private var rvClaim: RecyclerView? = null

    /**
     * Number of local attachments still waiting for an upload reply. The save button handler sets
     * it, showFileName counts it down, and the item is saved when it reaches zero.
     */
    private var addAtchSize = 0

    /**
     * A non-empty CLAIM_ID extra selects edit mode. In that mode the detail request fills listItem
     * later through fetchDetail, and isFirstAdd is cleared because the claim already has items.
     * Without the extra, the item dialog opens straight away so that a new claim starts with its
     * first item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_add_claim)

        initButtons()
        initRecyclerView()

        claimId = if(intent.getStringExtra("CLAIM_ID") != null) intent.getStringExtra("CLAIM_ID").toString() else ""
        if(claimId != ""){
            no_data_layout.visibility = View.GONE
            presenter.apiDetail(claimId)
            tv_detail_title.text = getString(R.string.edit_claim)
            isFirstAdd = false
        }else{
            tv_detail_title.text = getString(R.string.add_claim)
            dialogAddEditItem("add")
            checkItem()
        }
    }

    private fun initButtons(){
        // The header back button leads to the same confirm dialog as the system back key.
        back_claim.setOnClickListener { showPreventBack() }
        add_item.setOnClickListener {
            dialogAddEditItem("add")
            checkItem()
        }
        // Both submit buttons share isFirstClick, so a tap on either one blocks the other until
        // the presenter resets the flag.
        add_claim_btn.setOnClickListener {
            if(isFirstClick) {
                isFirstClick = false
                submitAddEditClaim(false)
            }
        }
        draft_claim_btn.setOnClickListener {
            if(isFirstClick){
                isFirstClick = false
                submitAddEditClaim(true)
            }
        }
    }

    /**
     * The adapter is built on listItem. Later code changes listItem in place and calls
     * notifyDataSetChanged; it never hands the adapter a new list.
     */
    private fun initRecyclerView() {
        rv_claim_item.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        claimItemAdapter = ClaimItemAdapter(listItem)
        claimItemAdapter?.setOnItemClickListener(object : ClaimItemAdapter.OnItemClickListener{
            // Opens an empty item dialog. Unlike the add_item button, this path does not call
            // checkItem.
            override fun onClickAdd(view: View, item: ClaimItem, position: Int) {
                dialogAddEditItem("add")
            }

            // Stores which entry is being edited before the dialog opens, because initDialogItem
            // and saveOrUpdateItem read currItem and currPosition.
            override fun onClickItem(view: View, item: ClaimItem, position: Int) {
                currItem = item
                currPosition = position
                dialogAddEditItem("edit")
            }

            // Confirmation and removal happen in dialogRemoveItem, which uses the position
            // reported at this moment.
            override fun onRemoveItem(view: View, item: ClaimItem, position: Int) {
                dialogRemoveItem(view,position)
            }
        })
        rv_claim_item.adapter = claimItemAdapter
        claimItemAdapter?.notifyDataSetChanged()
    }

    /**
     * Switches the screen between the list and the empty state based on the list size, counting
     * the trailing placeholder. More than one entry means at least one real item. Exactly one
     * entry means only the placeholder is left, so it is cleared and the next save starts from an
     * empty list. An empty list, as right after onCreate in add mode, changes nothing. For
     * example, two items plus the placeholder give a size of 3, which shows the list and the
     * submit button.
     */
    private fun checkItem(){
        if(listItem.size >1){
            no_data_layout.visibility = View.GONE
            rv_claim_item.visibility = View.VISIBLE
            add_claim_btn.visibility = View.VISIBLE

            // The draft button appears only for a new claim or for a claim with status 5.
            if(approvalStatus == null || approvalStatus == 5) draft_claim_btn.visibility = View.VISIBLE
        }else if(listItem.size == 1){
            no_data_layout.visibility = View.VISIBLE
            rv_claim_item.visibility = View.GONE
            add_claim_btn.visibility = View.GONE
            draft_claim_btn.visibility = View.GONE
            listItem.clear()
        }
    }

    /**
     * Opens a calendar sheet capped at today. If a date was already chosen, the calendar is
     * preselected with currDate. Picking a day stores it in three forms: currDate for reopening
     * and for rate lookups, "dd MMMM yyyy" text for the field and sendDateShow, and "yyyy-MM-dd"
     * in sendDate for the payload.
     */
    @SuppressLint("InflateParams", "SimpleDateFormat")
    private fun bottomSheetCalendar(){

        val view = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        initCalendar(view)

        // Check current date when picker is opened
        if(currDate != HashMap<String, Int>()){
            val calendar = Calendar.getInstance()
            // The !! calls rely on every non-empty currDate holding all three keys. Both places
            // that fill currDate write all three.
            calendar.set(Calendar.YEAR, currDate["year"]!!)
            calendar.set(Calendar.MONTH, currDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currDate["day"]!!)

            val milliTime = calendar.timeInMillis
            view.calendarLeave.setDate(milliTime, true, true)
        }

        view.calendarLeave.setOnDateChangeListener { p0, year, month, day ->
            currDate = hashMapOf("year" to year, "month" to month, "day" to day)

            val timeNow = Calendar.getInstance()
            timeNow.set(year, month, day)
            val timeLong = timeNow.time.time
            val date = Date(timeLong)
            val dateString = SimpleDateFormat("dd MMMM yyyy").format(date)
            dialogEtDate?.setText(dateString)
            dialogEtDate?.error = null
            sendDate = SimpleDateFormat("yyyy-MM-dd").format(date)
            sendDateShow = dateString

            // The sheet closes before the rate check. The rate request uses the new date together
            // with whatever currency the picker holds now, which is the default currency in add
            // mode.
            bottomSheetDialog.dismiss()

            // Check Conversion Rate
            checkRate()
        }
    }

    /**
     * Values of the open item that are kept outside the views: the category id from the spinner,
     * the currency code from the picker, and the date in payload form and display form. In add
     * mode, initDialogItem resets only sendCurrencyCode among these four.
     */
    internal var sendCategoryId: Int? = null
    private var sendCurrencyCode: String? = null
    private var sendDate: String? = null
    private var sendDateShow: String? = null

    /**
     * Shows the currency list in a sheet, with the current code passed to the adapter and the list
     * scrolled to the adapter's selected position. Every change in the search box passes the whole
     * text to the adapter's filter. Choosing an entry is handled by the click listener set in
     * setClaimCurrencyToSpinner.
     */
    @SuppressLint("InflateParams")
    private fun bottomSheetCurrency(){

        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(true)

        view.rv_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.rv_list.adapter = claimCurrencyAdapter
        claimCurrencyAdapter.setList(claimCurrency, sendCurrencyCode)
        claimCurrencyAdapter.notifyDataSetChanged()
        view.rv_list.scrollToPosition(claimCurrencyAdapter.getPositionSelected())

        view.search_text.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                claimCurrencyAdapter.getFilter(p0.toString())
            }

        })
    }

    private fun initCalendar(view: View){
        // Initialize Calendar Picker, no date after today
        val calendarMax = Calendar.getInstance()
        // Sets maxDate to the current moment, so no day after today can be picked.
        calendarMax.set(Calendar.getInstance()[Calendar.YEAR], Calendar.getInstance()[Calendar.MONTH], Calendar.getInstance()[Calendar.DAY_OF_MONTH] + 0)
        view.calendarLeave.maxDate = calendarMax.time.time
    }

    private var tagAddEditClaim: String? = null
    private var dialogRemove: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null

    /**
     * Returns the top-level MIME type for a URL's extension. For example, a URL ending in ".jpeg"
     * maps to "image/jpeg" and returns "image". An unknown or missing extension returns null.
     */
    private fun checkFileType(url: String): String? {
        val ext: String? = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType: String? = if (ext != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
        return mimeType?.substringBefore("/")
    }

    /**
     * Clears attachment and wires up the strip for a freshly opened dialog. initDialogItem runs
     * after this and adds the edited item's files, so this order must stay.
     */
    private fun initAttachmentRv() {
        attachment.clear()
        rvClaim?.layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false)
        rvClaim?.adapter = attchAdapter
        attchAdapter.setList(attachment)
        attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                // Local files, marked "add", are opened directly through a content Uri. Server
                // files are downloaded first.
                if(item.file_name == "add"){
                    // The authority string must match the app's FileProvider entry. The same
                    // string is used for camera output and for downloads.
                    val uri = FileProvider.getUriForFile(
                        this@ClaimAddEditActivity,
                        "com.solroren.lm.wmsmobile_file",
                        File(item.url)
                    )
                    val mime: String? = contentResolver?.getType(uri)
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(uri, mime)
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    this@ClaimAddEditActivity.startActivity(intent)
                }else{
                    // Only the part before the first "/" is kept as the saved file name. The
                    // extension is the text after the last dot, so a name without a dot passes the
                    // whole name as ext.
                    val fileName = item.file_name_real.substringBefore("/")
                    val url = item.url
                    // Downloads go to a WMS folder under the app's external Documents directory,
                    // which is created on first use. Both branches produce the same path.
                    val storage = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    val dir = File(storage, "WMS")
                    val dirPath: String
                    if(!dir.exists()) {
                        dir.mkdirs()
                        dirPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                    }else dirPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"

                    val ext = fileName.substringAfterLast(".")
                    requestDownload(url, dirPath, fileName, ext, view)
                }
            }

            // Builds the list of image URLs from every attachment whose type is "image", so the
            // slider can page through them. Server URLs get spaces encoded as %20 and local paths
            // are kept as they are. For example, with attachments a.pdf, b.jpg and c.png, the
            // slider receives two URLs, and tapping c.png sends index 1.
            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                val i = Intent(this@ClaimAddEditActivity,
                    ImageSliderActivity::class.java)
                val valuesImage = ArrayList<String>()
                if(attachment.isNotEmpty()){
                    attachment.forEach {
                        val url = if(it.file_name == "add") it.url else it.url.replace(" ","%20")
                        if(checkFileType(url) == "image") valuesImage.add(url)
                    }
                }

                // The same space encoding is applied to the tapped item so that indexOf can find
                // it. A tapped item that is not an image gives index -1.
                val indexPos = if(item.file_name == "add") item.url else item.url.replace(" ","%20")

                val index = valuesImage.indexOf(indexPos)
                i.putExtra("images",Gson().toJson(valuesImage))
                i.putExtra("index", index)
                this@ClaimAddEditActivity.startActivity(i)
                this@ClaimAddEditActivity.overridePendingTransition(0, 0)
            }

            // Removes the item from the list without asking. checkAttachment then refreshes the
            // strip and hides it once the list is empty.
            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                attachment.remove(item)
                checkAttachment()
            }
        })
        checkAttachment()
    }

    /**
     * Shows the strip only when there are attachments, hides the missing-document error icon once
     * one exists, and scrolls to the newest entry.
     */
    private fun checkAttachment(){
        if(attachment.size > 0){
            ivErrorSupportDoc?.visibility = View.GONE
            rvClaim?.visibility = View.VISIBLE
        }else rvClaim?.visibility = View.GONE
        attchAdapter.setList(attachment)
        if(attachment.size > 0) rvClaim?.scrollToPosition(attachment.size-1)
    }

    /**
     * Optional fields (venue, address, name, position, company and industry) come from the
     * additional list of the selected category. Each field is shown, and required, only when its
     * entry has show set to "Y".
     */
    internal var additionalContainer: LinearLayout? = null
    internal var ivErrorCategory: ImageView? = null
    private var ivErrorSupportDoc: ImageView? = null
    internal var spinnerCategoryValue: String? = null
    /**
     * Category chosen in the spinner. It keeps its last value when the hint row is selected, and
     * it feeds checkLimitType and the rate slots in saveOrUpdateItem.
     */
    internal var currentType: DataClaimCategory? = null
    internal var isAdditionalField: Boolean = false
    internal var additionalField: List<DataAdditional> = emptyList()

    /**
     * Builds a new full-screen item dialog on each call, tagged "add" or "edit". The order
     * matters: views are bound to fields first, the attachment strip is reset, initDialogItem
     * fills the values, and only then are category, currency and limit data loaded, because those
     * steps read the bound views and the values just set.
     */
    @SuppressLint("InflateParams", "SimpleDateFormat")
    private fun dialogAddEditItem(tag: String) {
        tagAddEditClaim = tag
        val builder =
            AlertDialog.Builder(this,
                android.R.style.Theme_Light)
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val dialogView =
            inflater.inflate(R.layout.dialog_add_claim_item, null)

        if(tagAddEditClaim == "add"){
            dialogView.tv_detail_title.text = getString(R.string.add_claim_item)
            dialogView.claim_item_add_btn.text = getString(R.string.add)
        }else{
            dialogView.tv_detail_title.text = getString(R.string.edit_claim_item)
            dialogView.claim_item_add_btn.text = getString(R.string.save)
        }

        spinnerCategory = dialogView.dialog_spinner_category
        ivErrorCategory = dialogView.iv_error_spinner_category
        pickerCurrency = dialogView.dialog_et_currency
        additionalContainer = dialogView.additional_container
        dialogEtDate = dialogView.dialog_et_date
        dialogEtValue = dialogView.dialog_et_value
        dialogEtDescription = dialogView.dialog_et_description
        dialogTvFileName = dialogView.dialog_tv_filename
        dialogNewAtch = dialogView.rl_support_document
        dialogChangeAtch = dialogView.rl_support_document_atch
        ivErrorSupportDoc = dialogView.iv_error_support_document
        dialogAtchContainer = dialogView.imageAtchClaimWrapper
        dialogAtchImage = dialogView.imageAtchClaim
        dialogEtVenue = dialogView.dialog_et_venue
        dialogEtAddress = dialogView.dialog_et_address
        dialogEtName = dialogView.dialog_et_name
        dialogEtPosition = dialogView.dialog_et_position
        dialogEtCompany = dialogView.dialog_et_company
        dialogEtIndustry = dialogView.dialog_et_industry
        dialogLimitWrapper = dialogView.limitWrapper
        dialogLimitClaim = dialogView.textLimit
        dialogWrapVenue = dialogView.venueWrapper
        dialogWrapAddress = dialogView.addressWrapper
        dialogWrapName = dialogView.nameWrapper
        dialogWrapPosition = dialogView.positionWrapper
        dialogWrapCompany = dialogView.companyWrapper
        dialogWrapIndustry = dialogView.industryWrapper
        rvClaim = dialogView.attachment_claim
        // Reset so that a count left over from an earlier dialog cannot hold back or trigger a
        // save.
        addAtchSize = 0
        initAttachmentRv()

        initDialogItem()
        checkCategory()
        checkCurrency()
        checkLimitClaim()

        builder.setView(dialogView)

        dialogAddEdit = builder.create()
        dialogAddEdit?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Consumes only back-key presses and applies the same rule as the header back button. All
        // other keys pass through.
        dialogAddEdit?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        if (isFirstAdd) showPreventBack() else dialogAddEdit?.dismiss()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        dialogAddEdit?.show()
        setStatusBar(dialogAddEdit)

        // The currency picker stays closed until a date is set, because the rate request made
        // after choosing a currency needs currDate.
        dialogEtDate?.setOnClickListener { bottomSheetCalendar() }
        dialogView.dialog_et_currency.setOnClickListener {
            if(dialogEtDate?.text.toString() != "") bottomSheetCurrency()
            else showToast("Please input date item")
        }
        // Adding and replacing both open the camera-or-file choice. Results come back in
        // onActivityResult and are appended to attachment.
        dialogView.rl_support_document.setOnClickListener { startDialogGalleryCamera() }
        dialogView.btn_attachment_change.setOnClickListener { startDialogGalleryCamera() }
        // Asks for confirmation, then clears the single-file label and swaps the attachment views
        // back to the empty state. The attachment list itself is not changed here.
        dialogView.btn_attachment_delete.setOnClickListener { deleteFileName() }

        dialogView.back_claim_item.setOnClickListener {
            if(isFirstAdd) showPreventBack() else dialogAddEdit?.dismiss()
        }
        // A valid item with new local files is uploaded first, and showFileName saves it after the
        // last reply. Without local files the item is saved at once.
        dialogView.claim_item_add_btn.setOnClickListener {
            if(validateItem()){
                // Check Atttachment
                val newAttachments = ArrayList<AttachmentAnnouncement>()
                // Only entries still marked "add" need uploading, because the others already carry
                // server names.
                attachment.forEach { if(it.file_name == "add") newAttachments.add(it) }
                addAtchSize = newAttachments.size
                if(addAtchSize > 0) processUploadFile() else saveOrUpdateItem()
            }
        }

        // Handle Keyboard
        var isLayoutListenerAdded = false
        // The layout listener is added once, on the first focus of the description field. The flag
        // stops a second listener from stacking up on later focus changes.
        dialogView.dialog_et_description.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus && !isLayoutListenerAdded){
                isLayoutListenerAdded = true
                val mWindow = dialogAddEdit?.window
                val rootView = dialogView.dialogAddRoot
                rootView.viewTreeObserver.addOnGlobalLayoutListener {
                    val r = Rect()
                    mWindow?.decorView?.getWindowVisibleDisplayFrame(r)
                    // The bottom padding equals how far the visible frame falls short of the root
                    // height, which lifts the content above the keyboard. For example, a 2000 px
                    // root with a visible frame ending at 1200 px and a top of 0 gets 800 px of
                    // padding. A negative difference clears the padding, and zero leaves it
                    // unchanged.
                    val heightDiff = dialogView.dialogAddRoot.height - (r.bottom + r.top)
                    if(heightDiff > 0){
                        dialogView.linearAddRoot.setPadding(0,0,0,heightDiff)
                    }else if(heightDiff < 0){
                        dialogView.linearAddRoot.setPadding(0,0,0,0)
                    }
                }
            }
        }

        // Handle Currency
        isManualChange = false
        // isManualChange is reset just above because, in edit mode, initDialogItem calls
        // setValueCurrency before this watcher exists. That call sets the flag, and with no
        // watcher to consume it, the first edit here would otherwise skip formatting.
        dialogView.dialog_et_value.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                setValueCurrency(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

    }

    /**
     * Hides all six optional fields, then shows each field whose entry in additionalField is named
     * the same and has show set to "Y". Entries with other names are ignored.
     */
    internal fun checkAdditionalField() {
        dialogWrapVenue?.visibility = View.GONE
        dialogWrapAddress?.visibility = View.GONE
        dialogWrapName?.visibility = View.GONE
        dialogWrapPosition?.visibility = View.GONE
        dialogWrapCompany?.visibility = View.GONE
        dialogWrapIndustry?.visibility = View.GONE

        if(additionalField.isNotEmpty()){
            additionalField.forEach {
                if(it.name == "Venue" && it.show == "Y") dialogWrapVenue?.visibility = View.VISIBLE
                if(it.name == "Address" && it.show == "Y") dialogWrapAddress?.visibility = View.VISIBLE
                if(it.name == "Name" && it.show == "Y") dialogWrapName?.visibility = View.VISIBLE
                if(it.name == "Position" && it.show == "Y") dialogWrapPosition?.visibility = View.VISIBLE
                if(it.name == "Company" && it.show == "Y") dialogWrapCompany?.visibility = View.VISIBLE
                if(it.name == "Industry" && it.show == "Y") dialogWrapIndustry?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the limit rows of currentType in the open dialog. The method returns early if no
     * category has been chosen or no dialog exists.
     */
    internal fun checkLimitType() {
        val type = currentType ?: return
        val isRequest = type.isRequestLimit == "Y"
        val isDaily = type.isDailyLimit == "Y"
        val isWeekly = type.isWeeklyLimit == "Y"
        val isMonthly = type.isMonthlyLimit == "Y"
        val isAnnually = type.isAnnuallyLimit == "Y"
        val dialog = dialogAddEdit ?: return

        // With no limit flag set, the whole limit block is hidden. Otherwise each row is shown or
        // hidden by its own flag, and AppInfo.calculateAmount formats each row's amount from that
        // row's total and currency.
        if(!isRequest && !isDaily && !isWeekly && !isMonthly && !isAnnually){
            dialog.findViewById<LinearLayout>(R.id.limit_type_wrapper)?.visibility = View.GONE
        }else{
            dialog.findViewById<LinearLayout>(R.id.limit_type_wrapper)?.visibility = View.VISIBLE

            if(isRequest){
                dialog.findViewById<LinearLayout>(R.id.per_request_wrapper)?.visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.per_request_tv)?.text =
                    AppInfo.calculateAmount(type.requestLimitTotal, type.requestCurrency)
            }else{
                dialog.findViewById<LinearLayout>(R.id.per_request_wrapper)?.visibility = View.GONE
            }

            // Each separator is named after the row above it but follows the flag of the row below
            // it, so a separator appears only when its lower row does. For example,
            // per_request_separator is shown together with the daily row.
            if(isDaily){
                dialog.findViewById<LinearLayout>(R.id.daily_wrapper)?.visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.per_request_separator)?.visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.daily_tv)?.text =
                    AppInfo.calculateAmount(type.dailyLimitTotal, type.dailyCurrency)
            }else{
                dialog.findViewById<LinearLayout>(R.id.daily_wrapper)?.visibility = View.GONE
                dialog.findViewById<View>(R.id.per_request_separator)?.visibility = View.GONE
            }

            if(isWeekly){
                dialog.findViewById<LinearLayout>(R.id.weekly_wrapper)?.visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.daily_separator)?.visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.weekly_tv)?.text =
                    AppInfo.calculateAmount(type.weeklyLimitTotal, type.weeklyCurrency)
            }else{
                dialog.findViewById<LinearLayout>(R.id.weekly_wrapper)?.visibility = View.GONE
                dialog.findViewById<View>(R.id.daily_separator)?.visibility = View.GONE
            }

            if(isMonthly){
                dialog.findViewById<LinearLayout>(R.id.monthly_wrapper)?.visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.weekly_separator)?.visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.monthly_tv)?.text =
                    AppInfo.calculateAmount(type.monthlyLimitTotal, type.monthlyCurrency)
            }else{
                dialog.findViewById<LinearLayout>(R.id.monthly_wrapper)?.visibility = View.GONE
                dialog.findViewById<View>(R.id.weekly_separator)?.visibility = View.GONE
            }

            if(isAnnually){
                dialog.findViewById<LinearLayout>(R.id.annual_wrapper)?.visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.monthly_separator)?.visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.annual_tv)?.text =
                    AppInfo.calculateAmount(type.annuallyLimitTotal, type.annuallyCurrency)
            }else{
                dialog.findViewById<LinearLayout>(R.id.annual_wrapper)?.visibility = View.GONE
                dialog.findViewById<View>(R.id.monthly_separator)?.visibility = View.GONE
            }
        }
    }

    /**
     * Set just before each programmatic setText so that the watcher call it triggers returns at
     * once instead of formatting again.
     */
    private var isManualChange: Boolean = false
    /**
     * Reformats the value field with comma thousands separators after every change. It first
     * strips existing commas, then inserts new ones counting from the right, and puts the caret at
     * the end. Formatting errors are printed and leave the text unchanged.
     */
    private fun setValueCurrency(etText: String){
        if (isManualChange){
            isManualChange = false
            return
        }

        try {
            val cleanString = etText.replace(",", "")
            val isPoint = cleanString.contains(".")
            // A lone dot empties the field.
            if(cleanString == "."){
                val formatted = StringBuilder()
                isManualChange = true
                dialogEtValue!!.setText(formatted)
                dialogEtValue!!.setSelection(formatted.length)
            }else{
                // Only the integer part gets separators, and the text after the first dot is kept
                // as typed. So "1234.5" becomes "1,234.5" and "12." stays "12.".
                if(isPoint){
                    val split = cleanString.split(".")
                    val int = split[0]
                    val reverse = StringBuilder(int).reverse().toString()
                    val formatted = StringBuilder()
                    // Walks the reversed digits and adds a comma after every third digit unless it
                    // is the last one. For example, "1234567" reversed is "7654321", which becomes
                    // "765,432,1" and is reversed back to "1,234,567". "123" gets no comma.
                    for (i in 1..reverse.length) {
                        formatted.append(reverse[i-1])
                        if (i % 3 == 0 && i != reverse.length && i > 0) formatted.append(",")
                    }
                    formatted.reverse()
                    formatted.append("." + split[1])

                    isManualChange = true
                    // When the empty field is filled with a stored value, a fraction of ".0" is
                    // dropped: "1500.0" is shown as "1,500". Typed fractions are kept.
                    if(dialogEtValue!!.text.isEmpty() && formatted.takeLast(2) == ".0"){
                        dialogEtValue!!.setText(formatted.substring(0, formatted.length-2))
                    }else dialogEtValue!!.setText(formatted)
                    dialogEtValue!!.setSelection(dialogEtValue!!.text.length)
                }else{
                    val reverse = StringBuilder(cleanString).reverse().toString()
                    val formatted = StringBuilder()
                    for (i in 1..reverse.length) {
                        formatted.append(reverse[i-1])
                        if (i % 3 == 0 && i != reverse.length && i > 0) formatted.append(",")
                    }
                    isManualChange = true
                    dialogEtValue!!.setText(formatted.reverse())
                    dialogEtValue!!.setSelection(formatted.length)
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Shows the loading dialog and sends one upload request for each local attachment. The dialog
     * is hidden in showFileName once the count reaches zero.
     */
    private fun processUploadFile(){
        this.showLoadingDialog()
        // Start Data
        val data = ArrayList<AttachmentAnnouncement>()
        // showFileName counts one reply per call and adds the returned server name. Removing the
        // local entries here means that only server entries remain when saveOrUpdateItem runs.
        attachment.forEach {
            if(it.file_name == "add"){
                presenter.apiUpload(File(it.url))
                data.add(it)
            }
        }

        // End Data
        if(data.isNotEmpty()) data.forEach { attachment.remove(it) }

    }

    /**
     * Confirms removal of the row at position, plays a fade on its view, and then deletes the
     * entry.
     */
    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun dialogRemoveItem(viewItem: View, position: Int){
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater

        @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_delete, null)
        val btNo = v.findViewById<Button>(R.id.btn_no)
        val btYes = v.findViewById<Button>(R.id.btn_yes)
        val tvRsn = v.findViewById<TextView>(R.id.tvMessage)

        builder.setView(v, 25, 20, 25, 20);
        dialogRemove = builder.create()
        dialogRemove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRemove?.show()

        tvRsn.text = "Are you sure want to remove?"
        btNo.setOnClickListener { dialogRemove?.cancel() }
        btYes.setOnClickListener {
            dialogRemove?.dismiss()
            viewItem.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.fade_out))
            // Removal waits 300 ms so the fade_out animation can play. It then uses the position
            // captured when the dialog opened, and checkItem falls back to the empty state if only
            // the placeholder is left.
            Handler().postDelayed({
                listItem.removeAt(position)
                claimItemAdapter?.notifyDataSetChanged()
                checkItem()
            },300)
        }

    }

    /**
     * Fills the freshly bound dialog views for the current tag. It clears the cached currency list
     * so the currency calls that follow rebuild it.
     */
    @SuppressLint("SimpleDateFormat")
    private fun initDialogItem(){
        claimCurrencyAdapter.resetList()
        claimCurrency.clear()

        if(tagAddEditClaim == "add"){
            currCategoryVal = ""
            currCurrencyVal = ""
            // In add mode only the currency is prefilled, with the cached default. currDate is
            // emptied so the calendar opens on today.
            sendCurrencyCode = getDefaultCurrency()
            pickerCurrency!!.setText(getDefaultCurrency())
            currDate = HashMap()
        }else if (tagAddEditClaim == "edit"){
            currCategoryVal = currItem!!.claimCategoryName ?: ""
            currCurrencyVal = currItem!!.currencyCode ?: ""
            spinnerCategoryValue = currItem!!.claimCategoryName
            sendCurrencyCode = currItem!!.currencyCode
            pickerCurrency!!.setText(currItem!!.currencyCode)
            sendCategoryId = currItem!!.claimCategoryId
            // The stored value goes through Double and BigDecimal to avoid exponent text. For
            // example, "15000000" as a Double prints as "1.5E7", and toPlainString turns it back
            // into "15000000", which setValueCurrency then shows as "15,000,000". A value of 1500
            // becomes "1500.0" and is shown as "1,500".
            val value = currItem!!.detailValue.toDouble()
            val plainValue = BigDecimal(value.toString()).toPlainString()
            setValueCurrency(plainValue)
            dialogEtDescription!!.setText(currItem!!.detailDescription)
            dialogEtVenue!!.setText(currItem!!.addVenue)
            dialogEtAddress!!.setText(currItem!!.addAddress)
            dialogEtName!!.setText(currItem!!.addName)
            dialogEtPosition!!.setText(currItem!!.addPosition)
            dialogEtCompany!!.setText(currItem!!.addCompany)
            dialogEtIndustry!!.setText(currItem!!.addIndustry)
            sendDate = currItem!!.detailDate
            sendDateShow = currItem!!.detailDateShow
            dialogEtDate!!.setText(currItem!!.detailDateShow)

            // Stored attachments are added back as server entries, with file_name empty rather
            // than "add", so they are not uploaded again when the item is saved.
            if(currItem!!.attachmentsTemp.isNotEmpty()){
                currItem!!.attachmentsTemp.forEach {
                    attachment.add(AttachmentAnnouncement("",it.file_name, it.id, it.url, true))
                }
                checkAttachment()
            }

            // String to Calendar
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            // detailDate is kept as yyyy-MM-dd by fetchDetail and by the calendar. It is parsed
            // back into currDate so that the calendar and the rate lookup see the item's day.
            val mDate = sdf.parse(currItem!!.detailDate)
            val calendar = Calendar.getInstance()
            calendar.time = mDate
            currDate = hashMapOf("year" to calendar[Calendar.YEAR], "month" to calendar[Calendar.MONTH], "day" to calendar[Calendar.DAY_OF_MONTH])
        }
    }

    /**
     * Fills the category spinner from the cached JSON at once when a cache exists, then asks the
     * presenter for fresh categories. fetchDataCategory rebuilds the spinner when they arrive.
     */
    private fun checkCategory(){
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val dataValue: MutableList<DataClaimCategory>
        val gson = Gson()
        val json = prefs.getString("claim_category", "")
        if(json != ""){
            dataValue = gson.fromJson(json, object : TypeToken<List<DataClaimCategory>>() {}.type)
            spinnerCategory?.let { setClaimCategoryToSpinner(it, dataValue) }
        }
        presenter.apiCategory()
    }

    /**
     * Builds the spinner with the category names followed by the select-category hint, which the
     * count override hides from the list.
     */
    private fun setClaimCategoryToSpinner(parentSpinner: Spinner, claimCategory: List<DataClaimCategory>){
        val type = Typeface.createFromAsset(assets,"fonts/OpenSans-Regular.ttf")
        val categoryAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).typeface = type
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as TextView).typeface = type
                return view
            }

            // The last entry is the "select category" hint and is not listed
            override fun getCount(): Int = super.getCount() - 1
        }
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        claimCategory.forEach { categoryAdapter.add(it.claimCategoryName) }
        categoryAdapter.add(getString(R.string.select_category))
        parentSpinner.adapter = categoryAdapter
        // With no stored category, the selection goes to the hint, whose index equals the reduced
        // count. For example, three categories give four entries, a count of 3, and selection
        // index 3, which is the hint.
        if(currCategoryVal == ""){
            parentSpinner.setSelection(categoryAdapter.count)
        }else{
            // In edit mode the last category whose name matches is selected. If no name matches,
            // index 0 is used.
            var pos = 0
            claimCategory.forEachIndexed { p, s ->
                pos = if(s.claimCategoryName == currCategoryVal) p else pos
            }
            parentSpinner.setSelection(pos)
        }
        parentSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                (parentSpinner.selectedView as? TextView)?.typeface = type

                // Matches the selected text back to a category by name, so duplicate names resolve
                // to the last match.
                val selectedItemText = adapterView?.getItemAtPosition(position).toString()
                claimCategory.forEach {
                    if (it.claimCategoryName == selectedItemText) {
                        currentType = it
                        sendCategoryId = it.claimCategoryId
                        spinnerCategoryValue = it.claimCategoryName
                        ivErrorCategory?.visibility = View.GONE
                    }
                }
                // Positions at or past the category count are the hint, which changes neither the
                // limits nor the optional fields.
                if (position < claimCategory.size) {
                    currentType?.also { items ->
                        // Check Limit Type
                        checkLimitType()

                        // Handling Additional Field
                        additionalField = items.additional ?: emptyList()
                        // An empty or null additional list hides every optional field and turns
                        // off their validation.
                        isAdditionalField = additionalField.isNotEmpty()
                        checkAdditionalField()
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Returns the cached default currency, which is empty until saveDefaultCurrency has stored
     * one.
     */
    private fun getDefaultCurrency(): String{
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        return prefs.getString("default_currency", "")!!
    }

    /**
     * When the claim_limit preference is on, shows the used and total limit as "code used /
     * total". Both amounts go through US currency formatting with the dollar sign and ".00"
     * removed. For example, 1500 formats as "$1,500.00" and shows as "1,500".
     */
    @SuppressLint("SetTextI18n")
    private fun checkLimitClaim(){
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val isLimit = prefs.getBoolean("claim_limit", false)
        if(isLimit){
            dialogLimitWrapper?.visibility = View.VISIBLE
            val currency = prefs.getString("default_claim_currency", "")
            val limit = prefs.getInt("default_claim_limit", 0)
            val currentLimit = prefs.getInt("current_claim_limit", 0)

            val formatter = NumberFormat.getCurrencyInstance(Locale.US)
            val defaultLimit = formatter.format(limit)
            val defaultClaim = defaultLimit.replace("$", "").replace(".00","")

            val curClaim = formatter.format(currentLimit)
            val curClaim2 = curClaim.replace("$","").replace(".00","")
            dialogLimitClaim?.text = "$currency $curClaim2 / $defaultClaim"
        }
    }

    /**
     * Requests the rate from the picked currency to the default currency for the chosen day.
     * Nothing is sent when the token is null or cusId is null or empty.
     */
    private fun getRate() {
        val token = PrefsHelperB.token
        if (token != null) {
            val cusId = PrefsHelperB.cusId
            // cusId must be numeric, because toInt throws otherwise.
            if (cusId != null && cusId != "") {
                val defaultCurrency = getDefaultCurrency()
                val pickedCurrency = pickerCurrency?.text.toString()
                val dateYear = currDate["year"].toString()
                // Requires currDate to hold year, month and day, or the !! throws. The currency
                // picker opens only after a date is set, and edit mode fills currDate from the
                // item. The stored month is zero-based, so one is added; day and month are padded
                // to two digits.
                val dateMonth = (currDate["month"]!! + 1).toString().padStart(2, '0')
                val dateDay = if(currDate["day"]!! < 10) "0" + currDate["day"].toString() else currDate["day"].toString()
                val date = "$dateYear-$dateMonth-$dateDay"
                val payload = GetRatePayload(
                    token,
                    cusId.toInt(),
                    pickedCurrency,
                    defaultCurrency,
                    date
                )
                // The reply arrives in resolveGetRate.
                presenter.apiGetRate(payload)
            }
        }
    }

    /**
     * Called by both the date picker and the currency picker after a change.
     */
    private fun checkRate() {
        getRate()
    }

    private fun saveDataRate(data: DataRate) {
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val toEdit = prefs.edit()
        val json = prefs.getString("currency_rate", "")
        if (json != null) {
            val dataList: MutableList<DataRate> = mutableListOf()
            if (json != "") {
                val gson = Gson()
                val dataValue: MutableList<DataRate> =
                    gson.fromJson(json, object : TypeToken<List<DataRate>>() {}.type)
                dataList.addAll(dataValue)
            }
            val existing = dataList.find { it.date == data.date && it.from == data.from && it.to == data.to }
            if (existing == null) dataList.add(data)
            val gsonNew = Gson()
            val jsonNew = gsonNew.toJson(dataList)
            toEdit.putString("currency_rate", jsonNew)
            toEdit.apply()
        }
    }

    private fun getDataRate(): DataRate?{
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val json = prefs.getString("currency_rate", "")
        var dataDetail: DataRate? = null
        if(!(json == "" || json == null)){
            val gson = Gson()
            val dataValue: MutableList<DataRate> = gson.fromJson(json, object : TypeToken<List<DataRate>>() {}.type)
            val defaultCurrency = getDefaultCurrency()
            val pickerCurrency = pickerCurrency?.text.toString()
            val dateYear = currDate["year"].toString()
            val dateMonth = (currDate["month"]!! + 1).toString().padStart(2, '0')
            val dateDay = if(currDate["day"]!! < 10) "0" + currDate["day"].toString() else currDate["day"].toString()
            val date = "$dateYear-$dateMonth-$dateDay"

            dataDetail = dataValue.firstOrNull { it.date == date && it.from == pickerCurrency && it.to == defaultCurrency }
            currentRate = dataDetail?.rate
        }
        return dataDetail
    }

    /**
     * Builds a ClaimItem from the dialog and puts it into listItem, then dismisses the dialog.
     * From now on, leaving an item dialog only closes it.
     */
    private fun saveOrUpdateItem(){
        isFirstAdd = false
        // The trailing placeholder is removed first so the new item can be appended in its place,
        // and it is added back afterwards.
        if(listItem.size != 0) listItem.removeAt(listItem.size - 1)

        val fileNameTemp : ArrayList<String> = ArrayList()
        val attachTemp : ArrayList<AttachmentClaim> = ArrayList()
        // Each attachment contributes its file_name_real to the name list and a matching
        // AttachmentClaim with zero ids and its url.
        if(attachment.size > 0) attachment.forEach {
            fileNameTemp.add(it.file_name_real)
            attachTemp.add(AttachmentClaim(0, it.file_name_real, 0, it.url))
        }

        val itemCategoryHome = spinnerCategoryValue
        val itemCategoryId = sendCategoryId
        val itemCurrencyCode = sendCurrencyCode
        val itemDate = sendDate
        val itemDateShow = sendDateShow
        val itemDescription = dialogEtDescription!!.text.toString().trim()
        val itemDocFile = dialogTvFileName!!.text.toString()
        // Separators are stripped before storing, so "1,500.25" is saved as "1500.25".
        val itemDetailValue = dialogEtValue!!.text.toString().replace(",", "")
        val itemAddVenue = dialogEtVenue!!.text.toString().trim()
        val itemAddAddress = dialogEtAddress!!.text.toString().trim()
        val itemAddName = dialogEtName!!.text.toString().trim()
        val itemAddPosition = dialogEtPosition!!.text.toString().trim()
        val itemAddCompany = dialogEtCompany!!.text.toString().trim()
        val itemAddIndustry = dialogEtIndustry!!.text.toString().trim()

        // Begin Item Rate
        val rate = if(currentType?.isRequestLimit == "Y") currentRate else null
        // Along with the line above, these copy currentRate only into the slots whose limit flag
        // is "Y" for the current category. The other slots stay null.
        val dailyRate = if(currentType?.isDailyLimit == "Y") currentRate else null
        val weeklyRate = if(currentType?.isWeeklyLimit == "Y") currentRate else null
        val monthlyRate = if(currentType?.isMonthlyLimit == "Y") currentRate else null
        val yearlyRate = if(currentType?.isAnnuallyLimit == "Y") currentRate else null
        // End Item Rate

        val temItem = ClaimItem(
            itemCategoryHome,
            itemCategoryId,
            itemCurrencyCode,
            itemDate,
            itemDateShow,
            itemDescription,
            fileNameTemp,
            attachTemp,
            itemDocFile,
            "",
            itemDetailValue,
            false,
            itemAddVenue,
            itemAddAddress,
            itemAddName,
            itemAddPosition,
            itemAddCompany,
            itemAddIndustry,
            rate,
            dailyRate,
            weeklyRate,
            monthlyRate,
            yearlyRate
        )
        // Add appends the item. Edit overwrites the entry at currPosition, which was captured from
        // the tapped row.
        if(tagAddEditClaim == "add") listItem.add(temItem)
        else listItem[currPosition] = temItem
        // Adds the placeholder entry back, with blank fields, empty lists, null rates and the flag
        // set to true. Real items built here and in fetchDetail set that flag to false.
        listItem.add(ClaimItem(
            "",
            0,
            "",
            "",
            "",
            "",
            ArrayList(),
            ArrayList(),
            "",
            "",
            "",
            true,
                "",
                "",
                "",
                "",
                "",
                "",
                null,
                null,
                null,
                null,
                null
        ))


        claimItemAdapter?.notifyDataSetChanged()
        checkItem()
        // Scrolls to the end after an add, or back to the edited row after an edit.
        if(tagAddEditClaim == "add") rv_claim_item.scrollToPosition(listItem.size-1)
        else  rv_claim_item.scrollToPosition(currPosition)

        // Reset and Delete Common
        dialogAddEdit?.dismiss()
        // Cleared only after the dialog is dismissed, so the next dialog starts empty.
        attachment.clear()
    }

    /**
     * Shows the cached currency list only when both the list cache and the default currency are
     * present, then asks the presenter for a fresh list.
     */
    private fun checkCurrency(){
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = prefs.getString("claim_currency", "")
        val defaultCurrency = getDefaultCurrency()
        if(!(json == "" || defaultCurrency == "")){
            val dataValue: MutableList<String> = gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
            setClaimCurrencyToSpinner(dataValue)
        }
        presenter.apiCurrency()
    }

    /**
     * Rebuilds the currency entries, none of them pre-flagged, and passes the current code to the
     * adapter. The click listener is set again on every refresh.
     */
    private fun setClaimCurrencyToSpinner(data: List<String>){
        claimCurrency.clear()
        data.forEach { claimCurrency.add(ClaimCurrency(false, it)) }
        claimCurrencyAdapter.setList(claimCurrency, sendCurrencyCode)
        claimCurrencyAdapter.setOnItemClickListener(object : ClaimCurrencyAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: ClaimCurrency, position: Int) {
                sendCurrencyCode = item.currencyName
                pickerCurrency?.setText(item.currencyName)
                pickerCurrency?.error = null

                // bottomSheetDialog is shared with the calendar sheet, so it is dismissed only if
                // it is still showing.
                if(bottomSheetDialog.isShowing) bottomSheetDialog.dismiss()

                // Check Conversion Rate
                checkRate()
            }
        })
    }

    /**
     * Confirms, then clears the single-file label and swaps the views back to the no-document
     * state.
     */
    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun deleteFileName(){
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater

        @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_delete, null)
        val btNo = v.btn_no
        val btYes = v.btn_yes
        val tvRsn = v.tvMessage

        builder.setView(v, 25, 20, 25, 20)
        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        tvRsn.text = "Sure to remove attachment?"
        btNo.setOnClickListener { dialogDelete?.cancel() }
        btYes.setOnClickListener {
            dialogDelete?.dismiss()
            dialogTvFileName?.text = ""
            dialogNewAtch?.visibility = View.VISIBLE
            dialogChangeAtch?.visibility = View.GONE
            dialogAtchContainer?.visibility = View.GONE
        }

    }

    /**
     * Builds a new non-cancelable progress dialog on each call and shows it only while the
     * activity is not finishing. Only the latest dialog is kept in dialogAvi.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val v = inflater.inflate(R.layout.dialog_progress, null)
        val avi = v.findViewById<AVLoadingIndicatorView>(R.id.progressBar)

        builder.setView(v)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if(isFinishing == false) dialogAvi?.show()
        avi.show()
    }

    /**
     * Dismisses only the most recent loading dialog, and only if it is showing.
     */
    override fun hideLoadingDialog() {
        if(dialogAvi != null && dialogAvi?.isShowing!!) dialogAvi?.dismiss()
    }

    override fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Reports RESULT_OK to the caller and closes the screen.
     */
    override fun finishActivityAdd(){
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Adds back the placeholder that submitAddEditClaim removed, so the list again ends with it
     * and a later submit removes the right entry.
     */
    override fun addEditResponseError() {
        listItem.add(ClaimItem(
            "",
            0,
            "",
            "",
            "",
            "",
            ArrayList(),
            ArrayList(),
            "",
            "",
            "",
            true,
            "",
            "",
            "",
            "",
            "",
            "",
            null,
            null,
            null,
            null,
            null
        ))
        claimItemAdapter?.notifyDataSetChanged()
    }

    private var dialogAvi: AlertDialog? = null

    /**
     * Re-enables the submit and draft buttons.
     */
    override fun dismissFirstClick(){ isFirstClick = true }

    /**
     * Turns each server detail into a ClaimItem and appends the placeholder. Edit mode relies on
     * this to fill listItem.
     */
    override fun fetchDetail(response: ClaimDetailResponse){
        approvalStatus = response.data.approvalStatus
        response.detail.forEach {
            // Server dates look like "Mon, 05 Jan 2026" in US English. Each one is reformatted to
            // the "dd MMMM yyyy" display form and the "yyyy-MM-dd" payload form that the dialog
            // and the calendar use.
            val sdfInput = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            val mDate = sdfInput.parse(it.detailDate)
            val calendar = Calendar.getInstance()
            calendar.time = mDate
            val timeLong = calendar.time.time
            val date = Date(timeLong)
            val dateString = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(date)
            val sendDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

            val fileNameTemp : ArrayList<String> = ArrayList()
            // The name list holds only file names, while the full attachment objects are kept as
            // well so that the edit dialog can show them.
            if(it.attachmentsTemp.isNotEmpty()) it.attachmentsTemp.forEach { t -> fileNameTemp.add(t.file_name) }

            listItem.add(ClaimItem(
                it.claimCategory,
                it.claimCategoryId,
                it.currencyCode,
                sendDate,
                dateString,
                it.detailDescription,
                fileNameTemp,
                it.attachmentsTemp,
                it.detailDocFileReal,
                it.fileUrl,
                it.detailValue.toString(),
                false,
                it.addVenue,
                    it.addAddress,
                    it.addName,
                    it.addPosition,
                    it.addCompany,
                    it.addIndustry,
                    null,
                    null,
                    null,
                    null,
                    null
            ))
        }

        listItem.add(ClaimItem(
            "",
            0,
            "",
            "",
            "",
            "",
            ArrayList(),
            ArrayList(),
            "",
            "",
            "",
            true,
                "",
                "",
                "",
                "",
                "",
                "",
                null,
                null,
                null,
                null,
                null
        ))
        // checkItem then shows the list, because at least the placeholder plus one item are
        // present whenever the detail list is not empty.
        claimItemAdapter?.notifyDataSetChanged()
        checkItem()
    }

    /**
     * Removes the trailing placeholder before sending, so only real items go into the payload.
     * addEditResponseError puts it back.
     */
    private fun submitAddEditClaim(isDraft: Boolean){
        listItem.removeAt(listItem.size-1)

        claimItemAdapter?.notifyDataSetChanged()

        if(approvalStatus == null){
            // A null approvalStatus means a new claim. The !! calls throw when cusId or the token
            // is missing.
            val payload = AddClaimMultiplePayload(
                "Workforce Management Systems",
                listItem,
                PrefsHelperB.cusId?.toInt()!!,
                "wms",
                PrefsHelperB.token!!,
                isDraft
            )
            presenter.apiAdd(payload)
        }else{
            // The edit payload carries claimId and a flag that is true only for status 4.
            val payloadEdit = EditClaimMultiplePayload(
                "Workforce Management Systems",
                listItem,
                PrefsHelperB.cusId?.toInt()!!,
                "wms",
                claimId,
                approvalStatus == 4,
                    PrefsHelperB.token!!,
                    isDraft
            )
            presenter.apiEdit(payloadEdit)
        }

    }

    /**
     * Returns true only when every check passes. Each failing check marks its own field rather
     * than stopping, so all errors show at once.
     */
    private fun validateItem(): Boolean{
        var isError = true


        if(dialogEtDate != null && dialogEtDate!!.text.isEmpty()){
            isError = false
            dialogEtDate!!.error = getString(R.string.date_is_required)
        }

        if(dialogEtValue != null && dialogEtValue!!.text.isEmpty()){
            isError = false
            dialogEtValue!!.error = getString(R.string.value_is_required)
        }

        if(dialogEtDescription != null && dialogEtDescription!!.text.isEmpty()){
            isError = false
            dialogEtDescription!!.error = getString(R.string.description_is_required)
        }

        if(pickerCurrency != null && pickerCurrency!!.text.isEmpty()){
            isError = false
            pickerCurrency?.error = "Currency is required"
        }

        // The spinner's selected text overwrites spinnerCategoryValue here. The hint text,
        // compared ignoring case, counts as no category.
        spinnerCategoryValue = spinnerCategory?.selectedItem.toString()
        if(spinnerCategoryValue.equals(getString(R.string.select_category), true)){
            isError = false
            ivErrorCategory?.visibility = View.VISIBLE
        }

        // At least one attachment is required.
        if(attachment.size == 0){
            isError = false
            ivErrorSupportDoc?.visibility = View.VISIBLE
        }

        // Optional fields are checked only when their entry has show set to "Y", matching what
        // checkAdditionalField displays.
        if(isAdditionalField && additionalField.isNotEmpty()){
            additionalField.forEach {
                if(it.name == "Venue" && it.show == "Y"){
                    if(dialogEtVenue != null && dialogEtVenue!!.text.isEmpty()){
                        isError = false
                        dialogEtVenue!!.error = getString(R.string.cant_empty)
                    }
                }
                if(it.name == "Address" && it.show == "Y"){
                    if(dialogEtAddress != null && dialogEtAddress!!.text.isEmpty()){
                        isError = false
                        dialogEtAddress!!.error = getString(R.string.cant_empty)
                    }
                }
                if(it.name == "Name" && it.show == "Y"){
                    if(dialogEtName != null && dialogEtName!!.text.isEmpty()){
                        isError = false
                        dialogEtName!!.error = getString(R.string.cant_empty)
                    }
                }
                if(it.name == "Position" && it.show == "Y"){
                    if(dialogEtPosition != null && dialogEtPosition!!.text.isEmpty()){
                        isError = false
                        dialogEtPosition!!.error = getString(R.string.cant_empty)
                    }
                }
                if(it.name == "Company" && it.show == "Y"){
                    if(dialogEtCompany != null && dialogEtCompany!!.text.isEmpty()){
                        isError = false
                        dialogEtCompany!!.error = getString(R.string.cant_empty)
                    }
                }
                if(it.name == "Industry" && it.show == "Y"){
                    if(dialogEtIndustry != null && dialogEtIndustry!!.text.isEmpty()){
                        isError = false
                        dialogEtIndustry!!.error = getString(R.string.cant_empty)
                    }
                }
            }
        }

        return isError
    }

    /**
     * Shows a message with a single OK button, and only while the activity is not finishing.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    override fun dialogOK(message: String) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_ok, null)
        val btOK = v.findViewById<Button>(R.id.btn_yes)
        val tvRsn = v.findViewById<TextView>(R.id.tvMessage)

        builder.setView(v, 25, 20, 25, 20)
        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if(isFinishing == false) dialogOK?.show()

        tvRsn.text = message
        btOK.setOnClickListener { dialogOK?.dismiss() }
    }

    /**
     * Caches the default currency. In add mode it also refreshes the picker, since the dialog may
     * have opened before the default was known.
     */
    override fun saveDefaultCurrency(default: String) {
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val toEdit = prefs.edit()
        toEdit.putString("default_currency", default)
        toEdit.apply()

        if(tagAddEditClaim == "add"){
            sendCurrencyCode = getDefaultCurrency()
            pickerCurrency!!.setText(getDefaultCurrency())
        }
    }

    /**
     * Caches the currency list as JSON for checkCurrency to read on the next dialog open.
     */
    override fun saveDataCurrency(data: List<String>) {
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val toEdit = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(data)
        toEdit.putString("claim_currency", json)
        toEdit.apply()
    }

    /**
     * Caches the categories as JSON for checkCategory to read on the next dialog open.
     */
    override fun saveDataCategory(data: List<DataClaimCategory>) {
        val prefs = getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val toEdit = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(data)
        toEdit.putString("claim_category", json)
        toEdit.apply()
    }

    /**
     * Rebuilds the spinner with fresh data. The selection logic in setClaimCategoryToSpinner runs
     * again and picks the stored category or the hint.
     */
    override fun fetchDataCategory(data: List<DataClaimCategory>) {
        spinnerCategory?.let { setClaimCategoryToSpinner(it, data) }
    }

    override fun fetchDataCurrency(data: List<String>) = setClaimCurrencyToSpinner(data)

    /**
     * A missing reply or any code other than 200 leaves currentRate as it was.
     */
    override fun resolveGetRate(response: GetRateResponse?){
        if(response != null && response.response_code == 200) {
            currentRate = response.data.rate
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees around the source's full bounds, with
     * filtering on.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Offers the camera or a file picker for a new attachment. Both paths return to
     * onActivityResult.
     */
    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val v = inflater.inflate(R.layout.dialog_change_photo, null)
        val btnCamera = v.findViewById<Button>(R.id.btnCamera)
        val btnGallery = v.findViewById<Button>(R.id.btnGallery)
        val tvTitle = v.findViewById<TextView>(R.id.title_header)
        val tvMsg = v.findViewById<TextView>(R.id.title_detail)
        tvTitle.text = "Upload File Option"
        tvMsg.text = "How do you want to upload your file?"
        btnGallery.text = "Explore"

        builder.setView(v, 25, 20, 25, 20)
        dialogChangePhoto = builder.create()
        dialogChangePhoto?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto?.show()

        btnCamera.setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera always writes to temp.jpg in the app's Pictures directory through
            // FileProvider, overwriting any earlier capture. Request code 0 marks this path.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(applicationContext
                , "com.solroren.lm.wmsmobile_file",file))
            startActivityForResult(intent, 0)
        }
        btnGallery.setOnClickListener { openFilePicker() }
    }

    /**
     * Handles three request codes: cropper results, camera captures (0) and picked files
     * (CLAIM_LIST_FILE_CODE). Any other code shows a generic error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode)
        {
            // A successful crop adds its file path as a new local attachment. A crop error shows a
            // toast. With no data nothing happens.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if (data != null) {
                    val result = CropImage.getActivityResult(data)

                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            val resultUri = result.uri

                            // Check path if exists
                            val path = resultUri.path
                            if(path != null){
                                attachment.add(AttachmentAnnouncement("add", path,0,path, true))
                                checkAttachment()
                            }

                            dialogChangePhoto?.dismiss()
                        }
                        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val error = result.error
                            showToast("Cropped error: $error")
                            dialogChangePhoto?.dismiss()
                        }
                    }
                }
            }

            // A capture is compressed, decoded, and sent to the cropper, so camera images reach
            // attachment only through the crop step.
            0 -> if (resultCode == Activity.RESULT_OK) {
                val fullPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                var file = File(fullPath)
                val files = file.listFiles()
                files!!.forEach { if(it.name == "temp.jpg") file = it }
                if(!file.exists()) showToast("Error while capturing image")
                else {
                    val fileNew = file.absolutePath
                    var bitmapFile = File(fileNew)

                    try {
                        // Compressor writes a smaller copy, and that copy is what gets decoded
                        // next.
                        bitmapFile = Compressor(this).compressToFile(bitmapFile)

                        val imageStream = contentResolver.openInputStream(Uri.fromFile(bitmapFile))
                        // Above API 23 the compressed file is decoded as it is. On API 23 and
                        // below the original is compressed again to a bitmap and rotated by its
                        // EXIF orientation of 90, 180 or 270 degrees.
                        val selectedImage = if(Build.VERSION.SDK_INT > 23){
                            val exif = ExifInterface(imageStream!!)
                            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                            BitmapFactory.decodeFile(bitmapFile.absolutePath)
                        }else{
                            var selectedImageTemp = Compressor(this).compressToBitmap(File(fileNew))
                            val exif = ExifInterface(fileNew)
                            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                            selectedImageTemp = when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    rotateImage(selectedImageTemp, 90f)
                                }

                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    rotateImage(selectedImageTemp, 180f)
                                }

                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    rotateImage(selectedImageTemp, 270f)
                                }
                                else -> selectedImageTemp
                            }
                            selectedImageTemp
                        }

                        imageStream?.close()

                        // ImageUtils.getImageUri turns the bitmap into a Uri for the cropper,
                        // whose result arrives under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        val imageUri = ImageUtils.getImageUri(this, selectedImage)

                        // Start Image Cropping
                        CropImage.activity(imageUri).start(this@ClaimAddEditActivity)

                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }

            // Several files come back in clipData, and one file in
            // data. Each file above 5 MB is rejected on its own while the others are kept.
            CLAIM_LIST_FILE_CODE -> {
                // Each picked Uri is turned into a file path, and only paths that resolve become
                // local attachments.
                if (resultCode == RESULT_OK) {
                    if (null != data) {
                        var realPath: String? = null
                        if (data.clipData != null) {
                            val count = data.clipData!!.itemCount
                            for (i in 0 until count) {
                                val imageUri = data.clipData!!.getItemAt(i).uri
                                // From API 30 on, paths are resolved with AppInfo.getFilePath.
                                // Earlier levels use FilePathUtils.
                                realPath = if(Build.VERSION.SDK_INT >= 30) {
                                    AppInfo.getFilePath(this, imageUri)
                                }else FilePathUtils.getPath(this, imageUri)

                                if(realPath != null){
                                    val file = File(realPath)
                                    // Files over 5 MB are skipped with a toast, and the remaining
                                    // files are still added.
                                    if(FileUtils.getFileSizeInMB(file) > 5) showToast("Maksimum file upload is 5 MB")
                                    else{
                                        attachment.add(AttachmentAnnouncement("add", realPath,0,realPath, true))
                                        checkAttachment()
                                    }
                                }

                            }
                        }
                        if (data.clipData == null && data.data != null) {

                            val mImageUri = data.data

                            realPath = if(Build.VERSION.SDK_INT >= 30) {
                                AppInfo.getFilePath(this, mImageUri!!)
                            }else FilePathUtils.getPath(this, mImageUri!!)

                            if(realPath != null){
                                val file = File(realPath)
                                if(FileUtils.getFileSizeInMB(file) > 5) showToast("Maksimum file upload is 5 MB")
                                else{
                                    attachment.add(AttachmentAnnouncement("add", realPath,0,realPath, true))
                                    checkAttachment()
                                }
                            }
                        }
                        // The choice dialog closes after the picked files are processed, even if
                        // none were added.
                        dialogChangePhoto?.dismiss()

                    } else {
                        showToast("Your data is null")
                    }
                }
            }
            else -> showToast("Something went wrong with the file, please try again")
        }
    }

    /**
     * Opens the system picker for PNG, JPG, JPEG or PDF, with multiple selection allowed.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)

        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // Before KitKat the types are joined into one string,
            // "image/png|image/jpg|image/jpeg|application/pdf", with the trailing bar cut off.
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, CLAIM_LIST_FILE_CODE)
    }

    /**
     * Opens the confirm dialog only when none is open. dialogPreventBack goes back to null when it
     * is dismissed with No or cancelled.
     */
    override fun onBackPressed() = if(dialogPreventBack == null) showPreventBack() else Unit

    /**
     * Asks before leaving the screen. Yes closes the item dialog and finishes with
     * RESULT_CANCELED, and the entered data is not kept.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showPreventBack() {
        val builder = AlertDialog.Builder(this)
        @SuppressLint("InflateParams") val v = layoutInflater.inflate(R.layout.dialog_delete, null)
        val btNo = v.btn_no
        val btYes = v.btn_yes
        val tvRsn = v.tvMessage

        builder.setView(v, 25, 20, 25, 20)
        dialogPreventBack = builder.create()
        dialogPreventBack?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogPreventBack?.show()

        // Cancelling by back or an outside touch resets the field too, so a later back press can
        // open the dialog again.
        dialogPreventBack?.setOnCancelListener {
            dialogPreventBack?.cancel()
            dialogPreventBack = null
        }

        tvRsn.text = getString(R.string.lose_all_data)
        btNo.setOnClickListener {
            dialogPreventBack?.cancel()
            dialogPreventBack = null
        }
        btYes.setOnClickListener {
            dialogPreventBack?.cancel()
            dialogPreventBack = null
            dialogAddEdit?.dismiss()
            dialogAddEdit = null
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

    }

    /**
     * Lets the presenter resolve string resources through the activity.
     */
    override fun getRString(int: Int): String = getString(int)

    /**
     * Opens the given image URL in LeaveAttachmentImage without a transition animation.
     */
    override fun openImageDialog(url: String) {
        val intent = Intent(applicationContext, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Handles one upload reply. The count drops even when name is null, and in that case no
     * attachment is added. For example, two uploads take addAtchSize from 2 to 1 and then to 0,
     * and the second reply saves the item and hides the loading dialog.
     */
    override fun showFileName(name: String?) {
        addAtchSize -= 1
        if(name != null)
            attachment.add(AttachmentAnnouncement("",name,0, AppInfo.CLAIM_DOC_URL+name, true))
        if(addAtchSize == 0){
            saveOrUpdateItem()
            hideLoadingDialog()
        }
    }

    /**
     * Wraps the base context with AppInfo.getBaseContextLanguage before the activity uses it.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))

    /**
     * Lets the layout draw under a transparent status bar. On API 19 and 20 this uses the
     * translucent flag; from API 21 the flag is cleared and the bar colour is set to transparent.
     */
    @Suppress("DEPRECATION")
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Applies the same status bar setup to a dialog window.
     */
    @Suppress("DEPRECATION")
    private fun setStatusBar(dialog: AlertDialog?) {
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        }
        if (Build.VERSION.SDK_INT >= 19) dialog?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        //make fully Android Transparent Status bar
        if (Build.VERSION.SDK_INT >= 21) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT

        }
        // On API 27 and 28 the translucent flag is added back after being cleared above.
        if (Build.VERSION.SDK_INT in 27..28) dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

    }

    /**
     * Downloads a server attachment with PRDownloader and shows progress both on the tapped row
     * and in a notification.
     */
    override fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View?) {
        v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.VISIBLE
        v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.GONE
        v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.GONE
        v?.findViewById<ImageView>(R.id.fileAttachmentIcon)?.visibility = View.GONE

        // The notification id is the current millisecond time cut to an Int, so each download gets
        // its own notification.
        val notId = System.currentTimeMillis().toInt()
        val storage = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(storage, "WMS")
        // The tap intent points at the target file in the WMS folder. Its Uri is built before the
        // download writes the file.
        val selectedUri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(dir, fileName))
        val mime: String? = contentResolver?.getType(selectedUri)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(selectedUri, mime)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        val builder = NotificationCompat.Builder(this, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // From API 26 on, a notification channel must exist before notifying. Creating it again
        // with the same id is allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager? = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        val nm = NotificationManagerCompat.from(this)
        nm.notify(notId, builder.build())

        // Saves to dirPath/fileName. Only completion and error are handled.
        val downloadId = PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {

            }.setOnPauseListener {

            }.setOnCancelListener {

            }.setOnProgressListener {

            }.start(object : OnDownloadListener{
                // On completion the row shows its success icon, a toast gives the saved path, and
                // the same notification id is updated to say the download is complete.
                override fun onDownloadComplete() {
                    v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.VISIBLE
                    v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.fileAttachmentIcon)?.visibility = View.GONE
                    showToast("File Downloaded to ${AppInfo.getAppDataPathDocument(this@ClaimAddEditActivity)}/WMS/$fileName")

                    builder.setContentText("Download completed").setProgress(0,0,false)
                    nm.notify(notId, builder.build())

                }

                // On error the row shows its error icon and a toast is displayed.
                override fun onError(error: Error?) {
                    v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.GONE
                    v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE
                    v?.findViewById<ImageView>(R.id.fileAttachmentIcon)?.visibility = View.GONE
                    showToast("File Fail To Download")
                }

            })
    }

    companion object{
        /**
         * Request code for the file picker. It must differ from the camera's 0 and from the
         * cropper's code so that onActivityResult can route each result.
         */
        const val CLAIM_LIST_FILE_CODE = 123
    }
}
