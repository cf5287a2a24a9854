package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view holders read rows from here, so click callbacks see this adapter's list.
     */
    private var lists: MutableList<DataMessage> = ArrayList()
    /**
     * Must be assigned before any row is clicked, or the click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    inner class ViewHolderThread(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        init {
            itemView.findViewById<View>(R.id.ll_thread).setOnClickListener(this)
            itemView.findViewById<View>(R.id.bt_max_content_chat).setOnClickListener(this)
            itemView.findViewById<View>(R.id.ll_document_view).setOnClickListener(this)
            itemView.findViewById<View>(R.id.ic_document_chat_download).setOnClickListener(this)
            itemView.findViewById<View>(R.id.ic_document_chat_download).visibility = View.GONE
            itemView.findViewById<View>(R.id.cl_image_videoThumb).visibility = View.GONE
        }

        @SuppressLint("SetTextI18n")
        fun calculateSize(size: Double?): String {
            if (size != null) {
                // Size is taken as KB, so 1024 or more reads as MB unrounded, for example 1536
                // gives "1.5MB" and 512 gives "512.0KB".
                val realSize = size / 1024
                if (realSize >= 1) {
                    return "${realSize}MB"
                } else {
                    val myData = size.toDouble()
                    return "${myData}KB"
                }
            } else {
                // A missing size shows as zero rather than failing.
                return "0KB"
            }
        }

        /**
         * Status codes not listed here, such as 1 or 2, all show as pending.
         */
        fun getStatusName(s: Int, ctx: Context): String {
            return when (s) {
                0 -> {
                    ctx.getString(R.string.tab_rejected)
                }
                3 -> {
                    ctx.getString(R.string.tab_approved)
                }
                4 -> {
                    ctx.getString(R.string.revision)
                }
                5 -> {
                    ctx.getString(R.string.verified)
                }
                6 -> {
                    ctx.getString(R.string.waiting_verification)
                }
                7 -> {
                    ctx.getString(R.string.pending_approval)
                }
                else -> {
                    ctx.getString(R.string.pending)
                }
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.ll_thread -> {
                    // The position is read at click time, so the item passed is the one now at
                    // this row.
                    mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.bt_max_content_chat -> {
                    mClickListener.onClickSubmission(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.ll_document_view -> {
                    mClickListener.onClickDocument(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.ic_task_submission -> {
                    mClickListener.onClickTask(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.ic_link_item -> {
                    mClickListener.onClickLink(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.ic_document_chat_download -> {
                    mClickListener.onClickMedia(itemView, lists[adapterPosition], adapterPosition)
                }
                else -> {

                }
            }
        }
    }
}
