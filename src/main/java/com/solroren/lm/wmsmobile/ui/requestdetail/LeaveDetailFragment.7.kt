package com.solroren.lm.wmsmobile.ui.requestdetail

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import java.io.File

/**
 * Shows one leave request from a LeaveDetailResponse. It also offers approve, reject and revise
 * actions when the response allows approval.
 */
class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    private lateinit var rootView: View
    private var leave: Leave? = null
    private var userName: String? = null
    private var approvalStatus: Int? = null
    private var accIdRequest: Int? = null
    private var approvedBySend: Int? = null
    private var approvedLevelSend: Int? = null
    private var leaveTokenSend: String? = null
    private var durationSend: String? = null
    private var leaveTypeSend: String? = null
    private var leaveTypeIdSend: Int? = null
    private var leaveDayTypeSend: Int? = null
    private var createdAt: String? = null
    lateinit var mActivity: Activity
    private var attchAdapter = TaskAttchAdapter()
    private var detailAttachment = ArrayList<AttachmentAnnouncement>()

    override fun fetchDetailResponse(response: LeaveDetailResponse) {
        val data = response.data

        // Any status other than "Y" only shows the deleted wrapper. None of the fields or views
        // below are updated then.
        if (data.status == "Y") {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.GONE
            val isApprove = data.isAllowApprove ?: false
            approvalStatus = data.leaveStatus
            accIdRequest = data.leaveBy
            // Runs before the approval buttons get listeners, so the model reflects this response.
            setLeaveModel(data, response.approver)

            if (isApprove) {
                // The approval actions show only when isAllowApprove is true and leaveStatus is
                // neither 3 nor 0. A null status counts as showable.
                if (approvalStatus == null || approvalStatus!! != 3) {
                    if (approvalStatus == null || approvalStatus!! != 0) {
                        rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
                        // Converts 100dp to pixels, rounding to nearest. At density 2.625 this is
                        // 262.5 + 0.5 = 263. The bottom padding is reset to 0 in every branch that
                        // hides the approval container.
                        val DPheight =
                            (100 * resources.displayMetrics.density + 0.5f).toInt()
                        rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, DPheight)

                        rootView.findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                            fetchDetailResponseLambda3(this, it)
                        }
                        rootView.findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                            fetchDetailResponseLambda4(this, it)
                        }
                        rootView.findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                            fetchDetailResponseLambda5(this, it)
                        }
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                        rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
                    }
                } else {
                    rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
            }


            // Kept in fields so later actions can send them without another fetch.
            approvedBySend = response.data.approvedBy
            approvedLevelSend = response.data.approvedLevel
            durationSend = response.data.duration

            leaveTokenSend = response.data.leaveToken
            leaveTypeSend = response.data.leaveType
            leaveTypeIdSend = response.data.leaveTypeId
            leaveDayTypeSend = response.data.leaveDayType

            // Made visible unconditionally, before the day type is known.
            rootView.findViewById<TextView>(R.id.tvTypeSeparator).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tvDayType).visibility = View.VISIBLE

            // leaveDayType 0, 1 and 2 map to first half, full day and second half. Any other
            // value, including null, leaves tvDayType visible with its previous text.
            when (leaveDayTypeSend) {
                0 -> {
                    rootView.findViewById<TextView>(R.id.tvDayType).text = mActivity.getString(R.string.first_half)
                }
                1 -> {
                    rootView.findViewById<TextView>(R.id.tvDayType).text = mActivity.getString(R.string.full_day)
                }
                2 -> {
                    rootView.findViewById<TextView>(R.id.tvDayType).text = mActivity.getString(R.string.second_half)
                }
            }


            userName = data.uName
            createdAt = data.leaveDate
            rootView.findViewById<TextView>(R.id.tvRequestedBy).text = data.uName
            rootView.findViewById<TextView>(R.id.tvRequestedBy).setOnClickListener {
                fetchDetailResponseLambda6(this, data, it)
            }

            //Handle View Detail
            rootView.findViewById<TextView>(R.id.detail_tvDate).text = data.leaveDate
            rootView.findViewById<TextView>(R.id.tvTypeExceptional).text = data.leaveType
            rootView.findViewById<TextView>(R.id.tvDateStart).text = data.leaveStartTime
            rootView.findViewById<TextView>(R.id.tvDateEnd).text = data.leaveEndTime
            rootView.findViewById<TextView>(R.id.detail_tvDescription).text = data.leaveDescription

            // The single-document section shows only for a non-empty file name. The attachments
            // list below is handled separately and can show the same wrapper.
            if (data.leaveDocFile != "") {
                rootView.findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.detailFileAttachment).text =
                    getString(R.string.see_attachment)
                rootView.findViewById<TextView>(R.id.detailFileAttachment).paintFlags =
                    rootView.findViewById<TextView>(R.id.detailFileAttachment).paintFlags or Paint.UNDERLINE_TEXT_FLAG

                val imageURL = data.fileUrl
                val fileName = data.leaveDocFile
                // Creates the WMS folder before its path is built as a string below. Both refer to
                // the same directory.
                val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val folderPath =
                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        .toString() + "/WMS"
                // With no dot in the name, this returns the whole name. The match below is
                // case-sensitive, so "JPG" is treated as a non-image file.
                val ext = fileName.substringAfterLast(".")
                // Images are previewed inline, other files are opened through the file wrapper
                if (ext == "jpg" || ext == "png" || ext == "jpeg") {
                    rootView.findViewById<LinearLayout>(R.id.fileAttachmentWrapper).visibility = View.GONE
                    rootView.findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).visibility = View.VISIBLE
                    Glide.with(mActivity)
                        .load(imageURL)
                        .apply(
                            RequestOptions()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .priority(Priority.HIGH)
                        )
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                rootView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                                rootView.findViewById<ImageView>(R.id.noImageAttachment).visibility = View.VISIBLE
                                // Returning false lets Glide still apply its normal failure
                                // handling to the target after the indicators are switched.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                rootView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                                // Returning false lets Glide set the drawable on the ImageView
                                // itself.
                                return false
                            }
                        })
                        .into(rootView.findViewById<ImageView>(R.id.imageAttachment))

                    rootView.findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setOnClickListener {
                        fetchDetailResponseLambda7(this, imageURL, it)
                    }
                } else {
                    // Non-image files get a click listener that downloads into the WMS folder,
                    // using the extension found above.
                    rootView.findViewById<LinearLayout>(R.id.fileAttachmentWrapper).visibility = View.VISIBLE
                    rootView.findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).visibility = View.GONE

                    rootView.findViewById<LinearLayout>(R.id.fileAttachmentWrapper).setOnClickListener(
                        FileAttachmentClickListener(
                            this,
                            imageURL,
                            folderPath,
                            fileName,
                            ext
                        )
                    )
                }
            }

            if (data.attachments.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility = View.VISIBLE

                // Cleared first so a repeated fetch replaces the list instead of appending
                // duplicates.
                detailAttachment.clear()
                data.attachments.forEach {

                    detailAttachment.add(
                        AttachmentAnnouncement(
                            getString(R.string.see_attachment),
                            it.file_name,
                            it.id,
                            it.url,
                            false
                        )
                    )
                }
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).layoutManager =
                    LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).adapter = attchAdapter
                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()

                attchAdapter.setOnItemClickListener(object :
                        TaskAttchAdapter.OnItemClickListener{
                    override fun onClickAttachment(
                        v: View,
                        attch: AttachmentAnnouncement,
                        position: Int
                    ) {
                        // Keeps only the text before the first "/", so "a.pdf/x" becomes "a.pdf".
                        // A name with no slash is kept whole.
                        val fileName = attch.file_name_real.substringBefore("/")
                        val imageURL = attch.url
                        val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val folderPath = (mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                            .toString() + "/WMS")
                        requestDownload(imageURL, folderPath, fileName, fileName.substringAfterLast("."), v)
                    }

                    override fun onClickImage(v: View, attch: AttachmentAnnouncement, position: Int) {
                        val intent = Intent(mActivity, ImageSliderActivity::class.java)

                        val items = ArrayList<String>()

                        if (data.attachments.isNotEmpty()) {
                            data.attachments.forEach {
                                // Only image attachments go to the slider, so the selected index
                                // counts images only and skips other files.
                                if (checkFileType(it.url.replace(" ", "%20")) == "image") {
                                    items.add(it.url.replace(" ", "%20"))
                                }
                            }
                        } else {
                            items.add(data.leaveDocFile.replace(" ", "%20"))
                        }

                        // Spaces are encoded as %20 both here and when building items, so the
                        // lookup compares like with like. A URL not in items gives -1.
                        val selected_index = items.indexOf(attch.url.replace(" ", "%20"))

                        val gson = Gson()
                        val json = gson.toJson(items)

                        intent.putExtra("images", json)
                        intent.putExtra("index", selected_index)
                        startActivity(intent)
                        // Passing 0 for both animations starts the slider with no transition.
                        activity?.overridePendingTransition(0,0)
                    }

                    override fun onClickRemove(v: View, attch: AttachmentAnnouncement, position: Int) {

                    }

                })
            }

            setApprover(response.approver, data)

            // Builds text such as "2 Day" or "0.5 Day". The unit is never pluralised.
            val duration = "${data.duration} Day"
            rootView.findViewById<TextView>(R.id.tvTimeDuration).text = duration
        } else {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.VISIBLE
        }
    }
}
