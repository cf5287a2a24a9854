package com.solroren.lm.wmsmobile.ui.requestdetail

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.data.model_response.leave.DetailApprover
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailPresenter
import com.solroren.lm.wmsmobile.utilities.MyAnimationUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.io.File

class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    private val presenter = LeaveDetailPresenter(this)
    private var leave : Leave? = null
    private lateinit var mActivity: Activity
    private var dialogApprove: AlertDialog? = null
    private var adapterApproval : ApprovalHistoryAdapter? = null
    private lateinit var rootView: View
    private var sendStartDate           : String? = null
    private var sendEndDate             : String? = null
    private var approvedBySend          : Int? = null
    private var approvedLevelSend       : Int? = null
    private var durationSend            : String? = null
    private var leaveDayTypeSend        : Int? = null
    private var leaveTokenSend          : String? = null
    private var leaveTypeSend           : String? = null
    private var leaveTypeIdSend         : Int? = null
    private var approvalStatus          : Int? = null
    private var userName                : String? = null
    private var createdAt               : String? = null
    private var accIdRequest            : Int? = null
    private var addContainerBalance     : LinearLayout? = null
    private var addEtStartDate          : EditText? = null
    private var addEtEndDate            : EditText? = null
    private var editEtStartDate          : EditText? = null
    private var editEtEndDate            : EditText? = null
    private var listApprover : ArrayList<ApproverData> = ArrayList()
    private var currStartDate : HashMap<String, Int> = HashMap()
    private var currEndDate : HashMap<String, Int> = HashMap()


    private fun requestDownload(url: String?, dirPath: String?, filename: String?, fileExtension: String?, v: View){
        val downloadInfo = "$url, $dirPath, $filename, $fileExtension"

        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The Long is cut to its low 32 bits, so the id can be negative; it only has to stay the
        // same across the start, complete and error updates of this one download.
        val notifyId = System.currentTimeMillis().toInt()

        val path: File? = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(path, "WMS")
        // The view intent points at this file under the app's Documents/WMS folder, while the
        // download writes to dirPath, so dirPath must resolve to that same folder for the viewer
        // to find the file.
        val file = File(dir, filename)

        // getUriForFile throws IllegalArgumentException if this authority is not a declared
        // FileProvider or the file lies outside its configured paths.
        val photoUri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", file)
        val mime: String? = getActivity()?.contentResolver?.getType(photoUri)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(photoUri,mime)
        // The receiving viewer can read the content URI only through this grant.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val flags: Int
        val stackBuilder: PendingIntent

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags = PendingIntent.FLAG_IMMUTABLE
            stackBuilder = PendingIntent.getActivity(
                mActivity, 0, intent,
                flags)
        } else{
            flags = PendingIntent.FLAG_UPDATE_CURRENT
            stackBuilder = PendingIntent.getActivity(
                mActivity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(filename)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(stackBuilder)

        NotificationManagerCompat.from(mActivity).notify(notifyId, builder.build())

        val downloadId = PRDownloader.download(url, dirPath, filename)
            .build()
            .setOnStartOrResumeListener{

            }.setOnPauseListener {

            }.setOnCancelListener {

            }.setOnProgressListener { progress ->

            }.start(object : OnDownloadListener {
                // The success icon opens the downloaded file only after completion; if no app can
                // handle the intent, the error text is shown as a toast and nothing else happens.
                override fun onDownloadComplete() {
                    builder.setContentText("Download Completed")
                    NotificationManagerCompat.from(mActivity).notify(notifyId, builder.build())

                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                    v.findViewById<ImageView>(R.id.fileDownloadSuccess).setOnClickListener {
                        try{
                            mActivity.startActivity(intent)
                        } catch (e: Exception){
                            Toast.makeText(mActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onError(error: Error?) {
                    // The notification reuses notifyId, so this replaces the "Download in
                    // progress" entry instead of adding a second one.
                    builder.setContentText(error.toString())
                    NotificationManagerCompat.from(mActivity).notify(notifyId, builder.build())

                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                }

            })

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // This channel id must match the one given to NotificationCompat.Builder above, or
            // notifications on API 26 and later are tied to a channel that does not exist.
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManager? = getActivity()?.getSystemService(
                NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun resetSelectedDate(){
        addEtStartDate?.setText("")
        addEtEndDate?.setText("")

        editEtStartDate?.setText("")
        editEtEndDate?.setText("")
        // New maps are assigned and the send dates are nulled, so the next pick starts with no
        // start or end date.
        currStartDate = HashMap()
        currEndDate = HashMap()
        this.sendStartDate = null
        this.sendEndDate = null
    }

    private fun setApprover(approver: List<DetailApprover>, b: Data) {
        this.listApprover.clear()


        // The first row is the request itself, built from the requester's own state; createdAt,
        // approvalStatus, userName and PrefsHelperB.accountId must already be set, or the !!
        // throws.
        listApprover.add(ApproverData(getString(R.string.leave), createdAt!!, "", approvalStatus!!, userName!!, PrefsHelperB.accountId!!.toInt(), false))

        for (u in approver){
            // Approver rows pass true in the last argument, while the requester row above passes
            // false.
            listApprover.add(ApproverData(getString(R.string.leave),u.approvedDate, u.approvedNote, u.approvedStatus, u.name , u.accountId, true))
            when {
                u.approvedStatus != 0 && u.approvedStatus != 4 -> {
                    u.approvedStatus
                }
            }
        }

        rootView.findViewById<RecyclerView>(R.id.rv_approval).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)

        adapterApproval = ApprovalHistoryAdapter(listApprover, this.accIdRequest, mActivity)
        adapterApproval?.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener{
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                // Every row's edit tap opens the same editor for this request's data, whatever
                // position was tapped.
                showEditDialog(b)
            }
        })
        rootView.findViewById<RecyclerView>(R.id.rv_approval).adapter = adapterApproval

        adapterApproval!!.notifyDataSetChanged()
    }

    private fun setDataLeave(comment: String, approve: Int){
        val listLeaveDay : ArrayList<LeaveDataPayload> = ArrayList()
        // Every *Send field must be filled before an approve or reject, because any null here
        // throws on !!.
        val leaveDay = LeaveDataPayload(
            this.approvedBySend!!,
            this.approvedLevelSend!!.toString(),
            this.durationSend!!,
            this.leaveDayTypeSend!!,
            this.leaveTokenSend!!,
            this.leaveTypeSend!!,
            this.leaveTypeIdSend!!.toString()
        )
        // Only the leave list gets an entry; the exceptional, overtime and claim lists go out
        // empty, since this screen acts on one leave request.
        val listExceptional : ArrayList<ExcDataPayload> = ArrayList()
        val listOvertime : ArrayList<OvertimeDataPayload> = ArrayList()
        val listClaim : ArrayList<ClaimDataPayload> = ArrayList()

        listLeaveDay.add(leaveDay)

        val dataStatus = ChangeStatusPayload("Workforce Management Systems",PrefsHelperB.cusId!!.toInt(),"wms", listExceptional, listLeaveDay, listOvertime, listClaim, comment, approve, PrefsHelperB.token!!)

        presenter.apiApproval(dataStatus)
    }

    /**
     * approvedBySend and leaveTokenSend must be set, and PrefsHelperB must hold cusId and token,
     * or this throws before any request is sent.
     */
    private fun setDataRevise(comment: String){
        val revise = LeaveRevisePayload(
            "Workforce Management Systems",
            this.approvedBySend!!,
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            this.leaveTokenSend!!,
            this.leaveTypeSend!!,
            comment,
            PrefsHelperB.token!!
        )

        presenter.apiRevision(revise)
    }

    private fun setLeaveModel(data: Data, approver: List<DetailApprover>) {
        val leaveApprover : ArrayList<LeaveApprover> = ArrayList()

        for(a in approver){
            leaveApprover.add(LeaveApprover(a.name, a.accountId, a.approvedDate, a.approvedStatus, a.approvedNote))
        }

        // With the same start and end time the single value is shown; otherwise both are joined,
        // e.g. "08:00" and "17:00" give "08:00 - 17:00".
        val time = if(data.leaveStartTime == data.leaveEndTime){
            data.leaveStartTime
        } else{
            data.leaveStartTime + " - " + data.leaveEndTime
        }

        val desc = data.leaveDescription
        val docFile = data.leaveDocFile
        val status = data.leaveStatus.toString()

        // A null document file, description or file URL becomes an empty string here.
        val docFileSafecast = docFile ?: ""
        val descCert = desc ?: ""
        val fileUrlSafecast = data.fileUrl ?: ""

        leave = Leave(
            data.leaveId.toString(),
            data.leaveBy,
            data.uName,
            data.duration,
            data.leaveDescription,
            leaveApprover,
            data.leaveDate,
            data.leaveType,
            data.leaveTypeId,
            data.leaveDayType,
            time,
            data.leaveStartTime,
            data.leaveEndTime,
            data.leaveToken,
            data.leaveStatus,
            status,
            data.approvedBy,
            data.approvedLevel,
            docFileSafecast,
            fileUrlSafecast,
            isCertNeeded = false,
            isHospitalVisited = false,
            minBack = false
        )
    }

    private fun setPRDownloader(){
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30_000)
            .setConnectTimeout(30_000)
            .build()
        // This must run before requestDownload, because PRDownloader.download needs the library to
        // be initialized. Both timeouts are in milliseconds, so 30_000 means 30 seconds.
        PRDownloader.initialize(mActivity, config)

        val builder = StrictMode.VmPolicy.Builder()
        // Installing a policy built with no options replaces any earlier VM policy, so no VM-level
        // StrictMode checks stay active for the process after this runs.
        StrictMode.setVmPolicy(builder.build())
    }

    private fun setStatusBar(dialog: AlertDialog?) {
        // The order of these checks matters: on API 27 and 28 the translucent flag is cleared at
        // 326 and then added again at 330; swapping these blocks would leave it cleared.
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun showContainerBalance(){
        addContainerBalance?.visibility = View.VISIBLE
    }

    private fun showDialogApprove(){

        val mBuilder = AlertDialog.Builder(mActivity)
        val mViewDialog = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnBack: Button = mViewDialog.findViewById(R.id.dialog_approve_no)

        val btnYes: Button = mViewDialog.findViewById(R.id.dialog_approve_yes)
        val btnYesLoading: ProgressBar = mViewDialog.findViewById(R.id.loading_yes)

        mBuilder.setView(mViewDialog)
        // The dialog is not cancelable, so only its two buttons can close it.
        mBuilder.setCancelable(false)

        dialogApprove = mBuilder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        btnBack.setOnClickListener {
            setStatusBar(dialogApprove)

            dialogApprove!!.dismiss()
        }

        btnYes.setOnClickListener {
            btnYes.startAnimation(MyAnimationUtils.fadeOut())
            // The 500 ms delay lets the fade-out play before the button is hidden and the spinner
            // shown.
            Handler(Looper.getMainLooper()).postDelayed({
                btnYes.visibility = View.GONE
                btnYesLoading.visibility = View.VISIBLE
                // Back is disabled while the request runs, so the dialog cannot be dismissed
                // mid-call.
                btnBack.isEnabled = false
                requestApprove()
            }, 500)
        }
    }

}
