/*
 * Binds attendance records to rows that show an optional photo, the date, time and location, a
 * coloured category badge, a remark, and buttons for the attachment and for sharing. The view
 * holder wires the share and attachment clicks once in init and forwards them, with the current
 * record and position, to mClickListener. bindItems maps the raw category code to a label and a
 * background and loads the image through Glide. It then builds tap-to-show tooltips from the text
 * it has just set on the location and remark views.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Record
import com.tooltip.Tooltip
import kotlinx.android.synthetic.main.row_perday_record.view.*

class CardAttendanceAdapter(private val records: ArrayList<Record>, private var mContext: Context) : RecyclerView.Adapter<CardAttendanceAdapter.ViewHolder>() {

    // Lateinit: a tap on share or attachment before setOnItemClickListener has run throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickAttachment(view: View, item: Record, position: Int)
        fun onClickShare(view: View, item: Record, position: Int)
    }

    public override fun getItemCount(): Int {
        return records.size
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(records[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Replaces the constructor context with the parent's and hands it to each holder for Glide
        // and colour lookups.
        mContext = parent.context
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_perday_record, parent, false)
        return ViewHolder(view, mContext)
    }


    inner class ViewHolder(itemView: View, private val mContext: Context) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        init {
            itemView.shareButton.setOnClickListener(this)
            itemView.fileDownloadIcon.setOnClickListener(this)
        }


        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION while the holder is detached from its data, for
            // example during a pending removal. Returning here keeps records from being read at
            // -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                // Both branches pass the whole row view, not the tapped button, to the listener.
                R.id.fileDownloadIcon -> mClickListener.onClickAttachment(itemView, records[adapterPosition], adapterPosition)
                R.id.shareButton -> mClickListener.onClickShare(itemView, records[adapterPosition], adapterPosition)
            }
        }

        /**
         * Shows white while loading, skips the memory cache, keeps only the decoded resource on
         * disk and requests at high priority.
         */
        private fun glideURL(sUrlImage: String, ivProfile: ImageView) {
            val options: RequestOptions = RequestOptions()
                .dontAnimate()
                .placeholder(R.color.white)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            val requestBuilder: RequestBuilder<Drawable?> = Glide.with(mContext)
                .load(sUrlImage)
                .apply(options.priority(Priority.HIGH))

            requestBuilder.into(ivProfile)
        }

        /**
         * Builds the tooltip but doesn't show it. It appears above the view, closes on a tap or an
         * outside touch, and uses the blue colour as its background.
         */
        private fun showTooltip(view: View, message: String): Tooltip {
            return Tooltip.Builder(view)
                .setText(message)
                .setPadding(20)
                .setTextColor(Color.WHITE)
                .setCornerRadius(R.dimen.radius)
                .setGravity(Gravity.TOP)
                .setDismissOnClick(true)
                .setCancelable(true)
                .setArrowEnabled(true)
                .setBackgroundColor(ContextCompat.getColor(mContext, R.color.blue))
                .build()
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(record: Record) {

            val recordImage = record.recordImage
            val recordDate = record.recordDate
            val recordTime = record.recordTime
            val recordLocation = record.recordLocation
            val recordRemark = record.recordRemark
            val recordAttachment = record.recordAttachment
            // An unknown code maps to an empty label and a null category stays null; both cases
            // hide the badge below.
            val category = record.category?.let {
                when (it) {
                    "CLOCK_IN" -> "Clock In"
                    "CLOCK_OUT" -> "Clock Out"
                    "BREAK_IN" -> "Start Break"
                    "BREAK_OUT" -> "End Break"
                    "ACTIVITY_RECORD" -> "Activity Record"
                    else -> ""
                }
            }

            val self = record.isSelf

            itemView.apply {

                // A null or empty value hides imageView1; anything else is loaded as a URL.
                if (recordImage == null || recordImage.isEmpty()) {
                    imageView1.visibility = View.GONE
                } else {
                    imageView1.visibility = View.VISIBLE
                    glideURL(recordImage, imageView1)
                }

                // recordDate must be non-null, because !! throws otherwise. Each hyphen in it
                // becomes a space.
                tvDate1.text = recordDate!!.replace("-", " ")
                tvTime1.text = recordTime
                tvLocationName1.text = recordLocation

                if (category != null && category != "") {

                    tvCategory.visibility = View.VISIBLE
                    tvCategory.text = category

                    // Switches on the raw code, not the label: clock events are green, break
                    // events orange and activity records blue.
                    when (record.category) {
                        "CLOCK_IN", "CLOCK_OUT" -> tvCategory.setBackgroundResource(R.drawable.bg_status_atd_green)
                        "BREAK_IN", "BREAK_OUT" -> tvCategory.setBackgroundResource(R.drawable.bg_status_atd_orange)
                        "ACTIVITY_RECORD" -> tvCategory.setBackgroundResource(R.drawable.bg_status_atd_blue)
                    }

                } else {
                    tvCategory.visibility = View.GONE
                }
                // An empty remark is shown as "-".
                if (recordRemark == "") tvRemark1.text = "-" else tvRemark1.text = recordRemark
                // Only an empty string hides the download icon; any other attachment value, null
                // included, shows it.
                if (recordAttachment == "") fileDownloadIcon.visibility = View.GONE else fileDownloadIcon.visibility = View.VISIBLE

                // The tooltips are built after the texts are set, so each one holds the text
                // currently shown, including the "-" shown for an empty remark.
                val tooltipLocation = showTooltip(tvLocationName1, tvLocationName1.text.toString())
                val tooltipRemark = showTooltip(tvRemark1, tvRemark1.text.toString())

                tvLocationName1.setOnClickListener {
                    tooltipLocation.show()
                }

                tvRemark1.setOnClickListener {
                    tooltipRemark.show()
                }

                // isSelf is nullable. Only true shows the share button; null and false hide it.
                if (self != null && self) {
                    shareButton.visibility = View.VISIBLE
                } else {
                    shareButton.visibility = View.GONE
                }
            }
        }
    }
}
