package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.list.filter.LeaveListFilterActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Fragment implementing LeaveContract.MyView. It holds the add and edit leave dialog state and the
 * sort and filter state, which it sends to LeaveListFilterActivity under request code 13.
 */
class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {
    private var addEditTextDescription: TextView? = null
    private var addEtEndDate: EditText? = null
    private var addEtStartDate: EditText? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var editEtEndDate: EditText? = null
    private var editEtStartDate: EditText? = null
    private var iconErrorAttachment: ImageView? = null
    private var iconErrorRadio: ImageView? = null
    var iconErrorType: ImageView? = null
    lateinit var mActivity: Activity
    private var radioGroup: RadioGroup? = null

    /**
     * "0" and "2" take the single-date branch in onStartDateSelected. Any other value, including
     * the empty default, lets start and end dates differ.
     */
    private var valueRadio: String? = ""

    private var sendStartDate: String? = ""
    private var sendEndDate: String? = ""
    /**
     * Month is stored as CalendarView gives it, zero-based like Calendar, so 0 is January. All
     * zeros means no date has been picked yet.
     */
    private var currStartDate: HashMap<String, Int> = hashMapOf("year" to 0, "month" to 0, "day" to 0)
    private var currEndDate: HashMap<String, Int> = hashMapOf("year" to 0, "month" to 0, "day" to 0)

    private var dialogChangePhoto: AlertDialog? = null

    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    private var sortingStatus: String = ""
    private var dateStart: String? = ""
    private var dateEnd: String? = ""
    private var uNameFilter: String = ""
    private var saveTypeNames = ArrayList<String>()
    private var fromCacheTypeNames = ArrayList<String>()
    private var leaveApprName = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()
    private var leaveApprIds = ArrayList<String>()
    private var textTypeTemp: String = ""
    private var textApproverTemp: String = ""

    private var attachmentAdd = ArrayList<AttachmentAnnouncement>()
    private var attachmentEdit = ArrayList<AttachmentAnnouncement>()

    /**
     * Null means no day limit applies. It is cleared on every multi-day start date and recomputed
     * only for "Annual Leave".
     */
    private var tempMaxDay: Int? = null
    var isRequiredAttachment = false
    var spinnerTypeValue: String? = null

    private var isApproval: Boolean = false

    private var dialogContainerDate: LinearLayout? = null

    /**
     * RestrictedApi covers the setView overload with spacing arguments used below.
     */
    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val dialog = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_change_photo, null)

        val title_header = dialogView.findViewById<TextView>(R.id.title_header)
        val title_detail = dialogView.findViewById<TextView>(R.id.title_detail)
        val buttonCamera = dialogView.findViewById<Button>(R.id.btnCamera)
        val buttonGallery = dialogView.findViewById<Button>(R.id.btnGallery)

        title_header.text = "Upload File Option"
        title_detail.text = "How do you want to upload your file?"
        buttonGallery.text = "Explore"

        // Spacing is 25 on the left and right and 20 on the top and bottom, in pixels.
        dialog.setView(dialogView, 25, 20, 25, 20)
        dialogChangePhoto = dialog.create()
        // Clears the window's default background so only the inflated layout is drawn.
        dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        buttonCamera.setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val path = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            // The fixed name means each capture overwrites the previous one. The image lands in
            // this file rather than in the result data, because EXTRA_OUTPUT is set.
            val imagePath = File(path, "temp.jpg")
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority must match a FileProvider declared for this app whose paths cover this
            // directory, or getUriForFile throws IllegalArgumentException.
            val uriForFile = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", imagePath)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile)
            // Request code 0 marks a camera result in onActivityResult.
            startActivityForResult(cameraIntent, 0)
        }

        buttonGallery.setOnClickListener {
            openFilePicker()
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        // view!! throws if this runs before the view is created or after it is destroyed.
        view!!.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val i = Intent(mActivity, LeaveListFilterActivity::class.java)
            i.putExtra("arg_is_sorting", isSorted)
            i.putExtra("arg_sorting_status", sortingStatus)
            i.putExtra("arg_date_start", dateStart)
            i.putExtra("arg_date_end", dateEnd)
            i.putExtra("arg_is_filter", isFiltered)
            i.putExtra("arg_type_names", saveTypeNames)
            i.putExtra("arg_type_ids", saveTypeIds)
            i.putExtra("arg_text_search_1", textTypeTemp)
            i.putExtra("arg_text_search_2", textApproverTemp)
            i.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
            i.putStringArrayListExtra("arg_appr_cache_ids", leaveApprIds)
            i.putStringArrayListExtra("arg_appr_cache_names", leaveApprName)
            i.putExtra("isApproval", isApproval)
            i.putExtra("arg_username", uNameFilter)
            startActivityForResult(i, 13)
        }

        view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            // The filter state is reset before the list is reloaded with "cleared".
            resetFilter()

            // Refresh list data to clear filter
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }

            // Reset UI
            view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    // Date change handler of the start date calendar; half-day leaves use one date for start and end
    private fun onStartDateSelected(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // In the multi-day branch only the start is stored. The end date stays editable and is
        // picked separately.
        if (valueRadio != "0" && valueRadio != "2") {
            currStartDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            addEtEndDate?.isEnabled = true
            editEtEndDate?.isEnabled = true
            // Drops any limit left from an earlier pick, so a non-annual type ends up with none.
            tempMaxDay = null
            if (spinnerTypeValue == "Annual Leave") {
                reformatMaxDay()
            }
            checkingDate(year, month, dayOfMonth)
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        } else {
            currStartDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            addEtEndDate?.isEnabled = false
            editEtEndDate?.isEnabled = false

            // set value date start
            val c = Calendar.getInstance()
            // set keeps the current time of day, which both formats below ignore.
            c.set(year, month, dayOfMonth)
            val time = c.time.time

            val myDate = Date(time)
            val sdf = SimpleDateFormat("dd MMMM yyyy").format(myDate)
            val sdfDB = SimpleDateFormat("yyyy-MM-dd").format(myDate)
            // Start and end get the same day in "yyyy-MM-dd" form. The display text uses "dd MMMM
            // yyyy" in the default locale.
            sendEndDate = sdfDB
            sendStartDate = sdfDB

            // Start and end for Add
            addEtStartDate?.setText(sdf)
            addEtEndDate?.setText(sdf)

            // Start and end for Edit
            editEtStartDate?.setText(sdf)
            editEtEndDate?.setText(sdf)

            // Clear error markers
            addEtStartDate?.error = null
            addEtEndDate?.error = null
            editEtStartDate?.error = null
            editEtEndDate?.error = null
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Checks the add dialog rooted at v. It keeps checking after a failure so every invalid field
     * gets its marker, and returns false if any check failed.
     */
    private fun validate(v: View): Boolean {
        var valid = true

        iconErrorRadio?.visibility = View.GONE
        iconErrorAttachment?.visibility = View.GONE

        // Dates are required only while the date container is on screen.
        if (dialogContainerDate != null) {
            if (dialogContainerDate!!.isShown) {
                if (v.findViewById<EditText>(
                        R.id.et_start_date
                    ).text.isEmpty()
                ) {
                    v.findViewById<EditText>(R.id.et_start_date).error =
                        activity?.getString(R.string.start_date_is_required)
                    valid = false
                }

                if (v.findViewById<EditText>(R.id.et_end_date).text.isEmpty()) {
                    v.findViewById<EditText>(R.id.et_end_date).error =
                        activity?.getString(R.string.end_date_is_required)
                    valid = false
                }

                if (editEtStartDate != null && editEtStartDate!!.text != null && editEtStartDate!!.text.toString().isEmpty()) {
                    editEtStartDate!!.error = activity?.getString(R.string.start_date_is_required)
                    valid = false
                }

                if (editEtEndDate != null && editEtEndDate!!.text != null && editEtEndDate!!.text.toString().isEmpty()) {
                    editEtEndDate!!.error = activity?.getString(R.string.end_date_is_required)
                    valid = false
                }
            }
        }

        if (v.findViewById<EditText>(R.id.etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.etDescription).error = getString(R.string.description_is_required)
            valid = false
        }

        if (addEditTextDescription != null) {
            if (addEditTextDescription!!.text.isEmpty()) {
                addEditTextDescription!!.error = getString(R.string.description_is_required)
                valid = false
            }
        }

        // Comparing with false means a missing radioGroup or button yields null, which does not
        // count as unchecked.
        if (radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked == false
        ) {
            iconErrorRadio?.visibility = View.VISIBLE
            valid = false
        }

        // Stores the chosen type name, which onStartDateSelected compares against "Annual Leave".
        spinnerTypeValue = v.findViewById<Spinner>(R.id.spinnerLeaveType).selectedItem.toString()

        // The prompt entry counts as no selection. The comparison ignores case.
        if (spinnerTypeValue.equals(mActivity.getString(R.string.select_leave_type), true)) {
            iconErrorType?.visibility = View.VISIBLE
            valid = false
        }

        if (isRequiredAttachment && attachmentAdd.isEmpty()) {
            iconErrorAttachment?.visibility = View.VISIBLE
            valid = false
        }

        return valid
    }

    /**
     * Edit counterpart of validate. Only member-held fields are checked, the leave type is not,
     * and attachments are counted from attachmentEdit.
     */
    private fun validateEdit(): Boolean {
        var valid = true

        if (dialogContainerDate != null) {
            if (dialogContainerDate!!.isShown) {
                if (editEtStartDate != null && editEtStartDate!!.text.toString().isEmpty()) {
                    editEtStartDate!!.error = getString(R.string.start_date_is_required)
                    valid = false
                }

                if (editEtEndDate != null && editEtEndDate!!.text.toString().isEmpty()) {
                    editEtEndDate!!.error = getString(R.string.end_date_is_required)
                    valid = false
                }
            }
        }

        if (addEditTextDescription != null) {
            if (addEditTextDescription!!.text.isEmpty()) {
                addEditTextDescription!!.error = getString(R.string.description_is_required)
                valid = false
            }
        }

        if (radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked == false
        ) {
            iconErrorRadio?.visibility = View.VISIBLE
            valid = false
        }

        if (isRequiredAttachment && attachmentEdit.isEmpty()) {
            iconErrorAttachment?.visibility = View.VISIBLE
            valid = false
        }
        return valid
    }
}
