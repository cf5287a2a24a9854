package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.data.model.OfficeSite
import com.solroren.lm.wmsmobile.data.model_payload.Filters
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.AttachmentExceptional
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.LocationAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ExceptionalListWaitingFragment: BaseFragment(),
    ExceptionalListContract.MyView{

    /**
     * Lazy, so the presenter is built on first use, after the fragment is fully constructed and
     * can be passed as its view.
     */
    private val presenter: ExceptionalListPresenter by lazy {
        ExceptionalListPresenter(this)
    }

    lateinit var mActivity: Activity
    private lateinit var rootView: View
    // Model Classes
    private var exceptionals: ArrayList<Exceptional> = ArrayList()
    private var exceptionalTypes: ArrayList<ExceptionalType> = ArrayList()
    private var modelExc: Exceptional? = null
    private var multiExceptional: ArrayList<Exceptional> = ArrayList()

    private var dialogPreventBack: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogAddExcept: AlertDialog? = null
    private var dialogEditExcept: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogSelectMap: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private var buttonSupport: RelativeLayout? = null
    private var currDate: HashMap<String, Int> = HashMap()
    private var currSnapshots: HashMap<String, *>? = null
    private var excTagDialog: String? = null
    private var excTagFirstLoad: Boolean = true
    private var excTagFirstLoadEdit: Boolean = true
    private var sendAddressStart: String? = null
    private var sendAddressEnd: String? = null
    private var sendLatStart: Double? = null
    private var sendLngStart: Double? = null
    private var sendLatEnd: Double? = null
    private var sendLngEnd: Double? = null
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var dateStartFormatted: String? = null
    private var locationNameStart: String? = null
    private var locationNameEnd: String? = null
    private var startTimeHour: Int = 0
    private var startTimeMinute: Int = 0
    private var startTimeType: Int = 0
    private var endTimeHour = 0
    private var endTimeMinute: Int = 0
    private var endTimeType: Int = 0
    private var containerTime : LinearLayout? = null
    private var addExceptionalTypeName: String? = null
    private var addExceptionalTypeID: Int? = null
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    /**
     * Holds the strings sent with the request, kept apart from the attachment models shown in the
     * list.
     */
    private var attachmentAddToSubmit: ArrayList<String> = ArrayList()
    private var attchAddAdapter = TaskAttchAdapter()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attchEditAdapter = TaskAttchAdapter()
    /**
     * Existing attachments marked for removal while editing are collected here.
     */
    private var attachmentDelete: ArrayList<AttachmentExceptional> = ArrayList()
    private var attachmentTemp: List<AttachmentExceptional> = emptyList()
    // Adapters
    private var adapterExceptional: ExceptionalAdapter? = null
    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog


    // Add Exceptional
    private var etStartLocation: EditText? = null
    private var tvDateDialog: TextView? = null
    private var etEndLocation: EditText? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var addEtDescription: EditText? = null
    private var btnAddExceptional: Button? = null
    private var iconErrorType: ImageView? = null
    private var iconErrorDate: ImageView? = null
    private var rvAddExcept: RecyclerView? = null
    var locationAdapter = LocationAdapter()
    private var whichLocation = ""

    // Edit Exceptional
    private var editIconErrorDate: ImageView? = null
    private var rvEditExcept: RecyclerView? = null
    private var exceptionalTypeIds: ArrayList<Int> = arrayListOf()
    /**
     * Sort order starts as "DESC" until the user changes it.
     */
    private var sortingStatus = "DESC"
    private var sendOrderValue = ""
    private var uNameFilter = ""
    private var filterSubmission: Filters? = null
    private var isFiltered = false
    private var isSorted = false


    /**
     * Null until a page offset has been set.
     */
    private var skip: Int? = null
    private var exceptionalID: String? = null
    private var exceptionalToken: String? = null
    private var exceptionalStatusApproval: Int? = null
    private var isApproval = false
    private var isChat = false
    private var isCounter = 0
    private var hasLoadedOnce = true
    private var exceptionalApprName = arrayListOf<String>()
    private var exceptionalApprIds = arrayListOf<String>()
    private var saveTypeNames = arrayListOf<String>()
    private var saveTypeIds = arrayListOf<String>()

    companion object {
        private val DayTypes = arrayOf("AM", "PM")
        // Two-digit hours 01 to 12 for a 12-hour clock, paired with DayTypes for AM or PM.
        private val HourTypes = arrayOf("01", "02", "03", "04", "05","06","07","08","09","10","11","12")
        // Lives in the companion, so it is shared by every instance of this fragment.
        // LinkedHashSet drops duplicates and keeps insertion order.
        private val TimeTypes : MutableSet<String> = LinkedHashSet()

        // Request codes must differ from each other so returned results can be told apart.
        const val REQ_EXCEPTIONAL_CODE = 11
        const val TIMESHEET_DETAIL = 30
        const val EXCEPT_FILE_CODE = 12
    }



    private var offices: ArrayList<OfficeSite>? = ArrayList()
    private var isFirstClick: Boolean = true

    private fun addExceptionalClickListener() {
        val tvAddExceptional = rootView.findViewById<FloatingActionButton>(R.id.tvAddExceptional)

        tvAddExceptional.setOnClickListener {
            showAddDialog()
        }
    }


    /**
     * Sends the add-exceptional request and handles its outcome on the main thread. No request is
     * made when getExcDataJSONObject() returns null.
     */
    private fun apiAddExceptional() {

        // Nothing is sent when the payload could not be built
        getExcDataJSONObject()?.let { ApiClient().apiService.addExceptional(it) }?.apply {
            subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{
                    // Closes the loading dialog on failure too, leaving the add dialog open for
                    // another attempt.
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        // Reset on failure as well as success, so a later submit click is not
                        // blocked.
                        isFirstClick = true

                        showToast("AddExceptional onError: " + e.message)
                        // The payload is built again here for the log, not reused from the request
                        // that failed.
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/store / Payload : ${Gson().toJson(getExcDataJSONObject())}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Hands the subscription to addDisposable instead of keeping it in a
                        // local.
                        addDisposable(d)
                    }

                    override fun onNext(t: SubmissionAddResponse) {
                        hideLoadingDialog()
                        isFirstClick = true

                        val responseCode = t.responseCode
                        val message = t.message
                        when (responseCode) {
                            200 -> {
                                // The add dialog is closed only on a 200, so input stays in place
                                // for any other response code.
                                dialogAddExcept?.dismiss()

                                // A null email or notif list is skipped. Each entry gets its own
                                // send call.
                                t.email?.forEach {
                                    sendEmail(it)
                                }

                                t.notif?.forEach {
                                    sendNotif(it)
                                }

                                val success = t.messageDetail
                                success?.let {
                                    showToast(success)
                                }

                                // Reloads the list so the new entry appears.
                                refreshList("cleared")
                            }
                            400 -> {
                                val messageDetail = t.messageDetail
                                // A 400 with no messageDetail gives no feedback to the user.
                                if (messageDetail != null) {
                                    // "Error Submission" carries no useful text itself, so the
                                    // first entry of errList is shown instead. A null list or msg
                                    // shows nothing.
                                    if (messageDetail == "Error Submission") {
                                        val msg = t.errList?.get(0)?.msg
                                        msg?.let {
                                            showToast(msg)
                                        }
                                    } else {
                                        showToast(messageDetail)
                                    }
                                }
                            }
                            else -> {
                                showToast("AddExceptional: $message")
                            }
                        }
                    }

                    // Left empty because onNext already handles every outcome.
                    override fun onComplete() {

                    }

                })
        }
    }





}
