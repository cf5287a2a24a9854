package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {
    private var addExceptionalTypeID: Int? = null
    private var addExceptionalTypeName: String? = null
    private var uNameFilter: String = ""
    private lateinit var rootView: View
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var dialogChangePhoto: AlertDialog? = null

    private var containerTime: LinearLayout? = null
    private var etEndLocation: EditText? = null
    private var etStartLocation: EditText? = null
    private var editIconErrorDate: ImageView? = null
    private var iconErrorDate: ImageView? = null
    private var isApproval: Boolean = false
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    internal lateinit var mActivity: Activity
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var sortingStatus: String = ""
    private var exceptionalTypeIds: ArrayList<Int> = ArrayList()
    private var exceptionalApprIds: ArrayList<String> = ArrayList()
    private var exceptionalApprName: ArrayList<String> = ArrayList()

    private fun showResetFilter() {
        // The reset control shows while either a filter or a sort is active.
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    private fun showTimePickerBottom(tag: String) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_time_bottom, null)
        initPicker(view)
        initValuePicker(view, tag)
        initButtons(view,tag)

        // A new sheet is built on every call and replaces the previous reference.
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)

        bottomSheetDialog.show()
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener(){
        // Throws if the fragment has no view yet, so this must run after the view is created.
        view?.findViewById<View>(R.id.inSortFilter)!!.setOnClickListener {
            val intent = Intent(mActivity,ExceptionalListFilterActivity::class.java)

            intent.putExtra("arg_is_sorting",isSorted)
            intent.putExtra("arg_sorting_status",sortingStatus)

            intent.putExtra("arg_date_start",dateStart)
            intent.putExtra("arg_date_end",dateEnd)

            intent.putExtra("arg_is_filter",isFiltered)
            // The Int list goes in as a Serializable extra, while the two lists below are
            // string-list extras; the filter screen must read each with the matching getter.
            intent.putExtra("arg_type_ids",exceptionalTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_ids",exceptionalApprIds)
            intent.putStringArrayListExtra("arg_type_cache_names",exceptionalApprName)

            intent.putExtra("isApproval",isApproval)
            intent.putExtra("arg_username",uNameFilter)


            // The filter result comes back with request code 11.
            startActivityForResult(intent,11)
        }
    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val alertDialogBuilder = AlertDialog.Builder(mActivity)
        // Inflating and using the activity's resources need the fragment to be attached; otherwise
        // no dialog is shown.
        if (isAdded) {
            val view = layoutInflater.inflate(R.layout.dialog_change_photo, null)
            view.findViewById<TextView>(R.id.title_header)!!.text = "Upload File Option"
            view.findViewById<TextView>(R.id.title_detail)!!.text = "How do you want to upload your file?"
            val camera = view.findViewById<Button>(R.id.btnCamera)
            val gallery = view.findViewById<Button>(R.id.btnGallery)
            gallery.text = "Explore"
            // This padded setView overload is restricted API, hence the RestrictedApi suppression.
            alertDialogBuilder.setView(view, 25, 20, 25, 20)
            dialogChangePhoto = alertDialogBuilder.create()
            // A transparent window background lets the inflated layout's own background and shape
            // show.
            dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogChangePhoto!!.show()
            gallery.setOnClickListener {
                openFilePicker()
            }

            camera.setOnClickListener {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // Every capture writes to the same file name, replacing the previous photo.
                val image = File(storageDir, "temp.jpg")
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                val photoUri = FileProvider.getUriForFile(mActivity,
                    "com.solroren.lm.wmsmobile_file", image)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // The camera result comes back with request code 0.
                startActivityForResult(takePictureIntent, 0)
            }


        }

    }

    // type 1 turns a 12-hour afternoon value into its 24-hour text
    private fun toHourString(i: Int,type:Int): String {
        val str: String
        when(type){
            1 ->{
                str = when (i) {
                    1 -> "13"
                    2 -> "14"
                    3 -> "15"
                    4 -> "16"
                    5 -> "17"
                    6 -> "18"
                    7 -> "19"
                    8 -> "20"
                    9 -> "21"
                    10 -> "22"
                    11 -> "23"
                    12 -> "00"
                    else -> ""
                }
            }
            else ->{
                // Pads single digits to two characters, so 7 becomes "07" and 15 stays "15".
                str = if (i <= 9) "0$i" else i.toString()
            }
        }

        return str
    }

    private fun toMinuteString(i: Int): String {
        // Same two-digit padding as hours: 5 becomes "05".
        val str = if (i <= 9) "0$i" else i.toString()
        return str
    }

    @SuppressLint("SetTextI18n")
    private fun validateAdd(v: View): Boolean {
        var isInputValid = true
        // Hides the missing-attachment icon at the start of every validation; this method never
        // shows it again.
        v.findViewById<ImageView>(R.id.ic_no_attachment).visibility = View.GONE
        // Time and location fields are checked only while the time container is on screen; isShown
        // is false if the container or any ancestor is hidden, and a null container skips these
        // checks.
        if (containerTime?.isShown == true) {
            if (v.findViewById<EditText>(R.id.etStartTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etStartTime).error =
                    mActivity.getString(R.string.start_time_is_required)
                v.findViewById<EditText>(R.id.etStartTime).hint =
                    mActivity.getString(R.string.start_time_is_required)
                v.findViewById<EditText>(R.id.etStartTime).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.etEndTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etEndTime).error =
                    mActivity.getString(R.string.end_time_is_required)
                v.findViewById<EditText>(R.id.etEndTime).hint =
                    mActivity.getString(R.string.end_time_is_required)
                v.findViewById<EditText>(R.id.etEndTime).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.etStartLocation).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etStartLocation).error =
                    mActivity.getString(R.string.start_location_is_required)
                v.findViewById<EditText>(R.id.etStartLocation).hint =
                    mActivity.getString(R.string.start_location_is_required)
                v.findViewById<EditText>(R.id.etStartLocation).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.etEndLocation).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etEndLocation).error =
                    mActivity.getString(R.string.end_location_is_required)
                v.findViewById<EditText>(R.id.etEndLocation).hint =
                    mActivity.getString(R.string.end_location_is_required)
                v.findViewById<EditText>(R.id.etEndLocation).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }
        }

        if (v.findViewById<EditText>(R.id.etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.etDescription).error =
                mActivity.getString(R.string.description_is_required)
            v.findViewById<EditText>(R.id.etDescription).hint =
                mActivity.getString(R.string.description_is_required)
            v.findViewById<EditText>(R.id.etDescription).setHintTextColor(v.findViewById<EditText>(R.id.etDescription).resources.getColor(R.color.red))
            isInputValid = false
        }

        // The date is judged unset by comparing the label text, ignoring case, with the
        // placeholder string. On failure the label is replaced with the "required" text.
        if (v.findViewById<TextView>(R.id.tvDate).text.toString()
                .equals(mActivity.getString(R.string.select_date), true)
        ) {
            iconErrorDate?.visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.tvDate).text =
                mActivity.getString(R.string.date_is_required)
            v.findViewById<TextView>(R.id.tvDate).setTextColor(v.findViewById<TextView>(R.id.tvDate).resources.getColor(R.color.red))
            isInputValid = false
        } else if ((v.findViewById<TextView>(R.id.tvDate).text.toString()
                .equals(mActivity.getString(R.string.date_is_required), true))
        ) {
            iconErrorDate?.visibility = View.VISIBLE
            isInputValid = false
        }

        // Fails only when both the type ID and the type name are null; one of them being set is
        // enough. The field errors above are still marked before this return.
        if (addExceptionalTypeID == null && addExceptionalTypeName == null) {
            return false
        }
        return isInputValid
    }

    private fun validateEdit(v: View): Boolean {
        var isInputValid = true
        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE

        // Only the time fields depend on the container here; edit mode checks no location fields.
        if (containerTime?.isShown == true) {
            if (v.findViewById<EditText>(R.id.edit_exc_etStartTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.edit_exc_etStartTime).error =
                    mActivity.getString(R.string.start_time_is_required)
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.edit_exc_etEndTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.edit_exc_etEndTime).error =
                    mActivity.getString(R.string.end_time_is_required)
                isInputValid = false
            }
        }

        if (v.findViewById<EditText>(R.id.edit_exc_etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.edit_exc_etDescription).error =
                mActivity.getString(R.string.description_is_required)
            isInputValid = false
        }

        // Only the placeholder text counts as an unset date in edit mode.
        if (v.findViewById<TextView>(R.id.edit_exc_tvDate).text.toString()
                .equals(mActivity.getString(R.string.select_date), true)
        ) {
            editIconErrorDate?.visibility = View.VISIBLE
            isInputValid = false
        }

        return isInputValid
    }
}
