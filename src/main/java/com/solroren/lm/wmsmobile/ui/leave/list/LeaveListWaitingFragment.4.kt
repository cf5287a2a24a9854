package com.solroren.lm.wmsmobile.ui.leave.list

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_event.FilterLeaveEvent
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    lateinit var mActivity: Activity

    private var isApproval = false
    private var realMaxDay: Int? = null
    private var leave: Leave? = null

    private var currStartDate: HashMap<String, Int> = hashMapOf()
    private var currEndDate: HashMap<String, Int> = hashMapOf()
    private var listLeaves: ArrayList<Leave> = ArrayList()
    private lateinit var rootView: View
    private var currSnapshots: HashMap<String, *>? = null

    private var addEtEndDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var dialogTvDuration: TextView? = null
    private var addTvBalance: TextView? = null

    var spinnerTypeValue: String? = null
    private var addMaxDay: String? = null
    private var addBackDate: String? = null
    private var sendEndDate: String? = null


    private var loadBalance: ProgressBar? = null
    private var loadDuration: ProgressBar? = null

    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()
    private lateinit var attchEditAdapter: TaskAttchAdapter
    private var rvEditLeave: RecyclerView? = null
    private var attachmentDelete: ArrayList<AttachmentLeave> = ArrayList()
    private var attachmentTemp: List<AttachmentLeave> = ArrayList()
    private var dialogOK: AlertDialog? = null

    private fun initAttachmentRvEdit() {
        // All three lists are emptied so a reopened edit dialog does not carry over earlier
        // additions or deletions.
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()

        rvEditLeave?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvEditLeave?.adapter = attchEditAdapter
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
                // A removed attachment that matches a server-side file (by real file name) is
                // queued for deletion; otherwise it was picked in this session and only leaves the
                // upload list.
                val temp = attachmentTemp.firstOrNull { it.file_name == item.file_name_real }
                if (temp != null) {
                    attachmentDelete.add(temp)
                } else {
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }


    private fun initCalendarEnd(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            // Needs currStartDate filled by initValueCalendar and realMaxDay set; the guard checks
            // neither, so a missing value throws here.
            val cYear = currStartDate["year"]!!
            val cMonth = currStartDate["month"]!!
            val cDay = currStartDate["day"]!!
            val minDate = Calendar.getInstance()
            val maxDate = Calendar.getInstance()
            // Month is zero-based and Calendar is lenient, so an overflowing day rolls forward: 28
            // June plus 5 days becomes 3 July.
            minDate.set(cYear, cMonth, cDay + 0)
            maxDate.set(cYear, cMonth, cDay + realMaxDay!!)
            view.findViewById<CalendarView>(R.id.calendarLeave).minDate = minDate.time.time - 10000
            view.findViewById<CalendarView>(R.id.calendarLeave).maxDate = maxDate.time.time
        }
    }

    private fun initCalendarStart(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            val minDate = Calendar.getInstance()
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
            val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            // Moves back addBackDate whole days from today, crossing month ends: 3 March with "5"
            // gives 26 February. A non-integer string throws NumberFormatException.
            minDate.set(currentYear, currentMonth, currentDay - addBackDate!!.toInt())
            view.findViewById<CalendarView>(R.id.calendarLeave).minDate = minDate.time.time
        }
    }

    @Throws(ParseException::class)
    private fun initValueCalendar(start: String, end: String) {
        // 'Z' is quoted, so it is a literal and the text is read in the device's default time
        // zone. The round trip from yyyy-MM-dd therefore keeps the same calendar day.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val startDate: Date = sdf.parse(DateUtils.parse(start, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'"))
        val endDate: Date = sdf.parse(DateUtils.parse(end, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'"))

        val startMillis = Calendar.getInstance()
        startMillis.time = startDate
        // Month is stored zero-based, the same as Calendar.set expects.
        currStartDate = hashMapOf(
                "year" to startMillis.get(Calendar.YEAR),
                "month" to startMillis.get(Calendar.MONTH),
                "day" to startMillis.get(Calendar.DATE))

        val endMillis = Calendar.getInstance()
        endMillis.time = endDate
        currEndDate = hashMapOf(
                "year" to endMillis.get(Calendar.YEAR),
                "month" to endMillis.get(Calendar.MONTH),
                "day" to endMillis.get(Calendar.DATE))
    }

    private fun lessThanEndDate(year: Int, month: Int, day: Int) {
        if (spinnerTypeValue == "Annual Leave") {
            if (diffDaysStart(year, month, day + realMaxDay!!) > 0) {
                val calendar = Calendar.getInstance()
                calendar.set(year, month, day + realMaxDay!!)
                val endDate = Date(calendar.time.time)
                val endText = SimpleDateFormat("dd MMMM yyyy").format(endDate)
                val endValue = SimpleDateFormat("yyyy-MM-dd").format(endDate)
                // The stored day can pass the month length, for example 35. Calendar.set rolls it
                // over, while the shown text is already the rolled-over date.
                currEndDate = hashMapOf(
                        "year" to year,
                        "month" to month,
                        "day" to day + realMaxDay!!)

                // Both the add and the edit fields are updated; the safe calls skip whichever
                // field is null.
                addEtEndDate?.setText(endText)
                addEtEndDate?.error = null
                editEtEndDate?.setText(endText)
                editEtEndDate?.error = null
                // The value sent is yyyy-MM-dd, unlike the dd MMMM yyyy text shown to the user.
                sendEndDate = endValue
            }
        } else {
            if (diffDaysStart(year, month, day + addMaxDay!!.toDouble().toInt()) > 0) {
                val calendar = Calendar.getInstance()
                calendar.set(year, month, day + addMaxDay!!.toDouble().toInt())
                val endDate = Date(calendar.time.time)
                val endText = SimpleDateFormat("dd MMMM yyyy").format(endDate)
                val endValue = SimpleDateFormat("yyyy-MM-dd").format(endDate)
                currEndDate = hashMapOf(
                        "year" to year,
                        "month" to month,
                        "day" to day + addMaxDay!!.toDouble().toInt())

                addEtEndDate?.setText(endText)
                addEtEndDate?.error = null
                editEtEndDate?.setText(endText)
                editEtEndDate?.error = null
                sendEndDate = endValue
            }
        }
    }


    private fun listenSubmissionFirebase() {
        // A FirebaseApp named "secondary" must already be initialized, or getInstance throws
        // IllegalStateException.
        val secondaryApp = FirebaseApp.getInstance("secondary")
        val database = FirebaseDatabase.getInstance(secondaryApp)
        // Notifications are kept per customer and per account.
        val myRef = database.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        // A value listener fires once with the current data and again on every later change.
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", error.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    val valDataSnaps = dataSnapshot.value as HashMap<String, *>
                    realtimeDataChange(valDataSnaps, myRef)
                } else {
                    // A missing node gives an empty map rather than null.
                    currSnapshots = hashMapOf<String, Any>()
                }
            }
        })
    }

    private fun listenTabChanged() {
        // Every filter event resets the filter and reloads the list for the current mode from
        // scratch.
        b(RxBus.listen(FilterLeaveEvent::class.java).subscribe {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            showResetFilter()
        })
    }

    private fun clearFilterFromView(fragment: LeaveListWaitingFragment, view: View) {
        fragment.resetFilter()
        if (isApproval) {
            refreshApproval("cleared")
        } else {
            refreshList("cleared")
        }
        view.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
    }

    private fun onItemClick() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(RecyclerItemClickListener(mActivity, rootView.findViewById(R.id.recyclerView), object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The position indexes listLeaves directly, so the list must stay in the adapter's
                // order.
                val item = listLeaves[position]
                val intent = Intent(activity, LeaveDetailActivity::class.java)
                intent.putExtra("leaves", item)
                startActivity(intent)
            }

            override fun onItemLongClick(view: View?, position: Int) {
                // Keeps the long-pressed leave for the context-menu action that follows.
                leave = listLeaves[position]
                view?.showContextMenu()
            }
        }))
    }


    fun onLoadBalance() {
        addTvBalance?.visibility = View.GONE
        loadBalance?.visibility = View.VISIBLE
    }

    private fun onLoadDuration() {
        dialogTvDuration?.visibility = View.GONE
        loadDuration?.visibility = View.VISIBLE
    }

    private fun openAttachment(item: AttachmentAnnouncement, view: View) {
        if (item.file_name == "add") {
            // Locally picked file: open it through the app's FileProvider
            val uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", File(item.url))
            val mimeType = activity?.contentResolver?.getType(uri)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(uri, mimeType)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } else {
            // Keeps the text before the first "/", or the whole name if there is none. The
            // extension is taken after its last dot.
            val fileName = item.file_name_real.substringBefore("/")
            val url = item.url
            val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            val dirPath: String
            // The folder is created before the download. Both branches build the same path.
            if (!dir.exists()) {
                dir.mkdirs()
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }
            requestDownload(url, dirPath, fileName, fileName.substringAfterLast("."), view)
        }
    }

    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")
        // From KitKat on, several types are passed through EXTRA_MIME_TYPES, with a wildcard base
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            // Older versions take the accepted types as one "|"-joined string
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // Drops the trailing "|", leaving "image/png|image/jpg|image/jpeg|application/pdf".
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // The result for request code 123 may hold several files.
        startActivityForResult(intent, 123)
    }

}
