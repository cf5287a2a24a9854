/*
 * Shows visit attendance records in a RecyclerView, one row per record, with a formatted date and
 * time, a remark and an optional photo fetched by Glide. onCreateViewHolder inflates the row and
 * wires its click, and onBindViewHolder hands each record to bindItems. The photo request reports
 * back through a listener that toggles a loading spinner and a no-image placeholder in the same
 * row. Taps on the row's inner layout go to the listener given to setOnItemClickListener, which
 * must be set before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.visit

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataVisitAttendance
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.wang.avi.AVLoadingIndicatorView

class VisitAttendanceAdapter(private val visits: List<DataVisitAttendance>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder builds only this adapter's ViewHolder, whatever
     * the viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(visits[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_visit_attendance, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return visits.size
    }

    /**
     * onClick reads this field, so a tap before setOnItemClickListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            // Only the visitLayout child gets the click handler, not the whole itemView, so taps
            // elsewhere in the row do nothing.
            itemView.findViewById<RelativeLayout>(R.id.visitLayout).setOnClickListener(this)
        }
        @SuppressLint("SetTextI18n")
        fun bindItems(visit: DataVisitAttendance) {
            with(itemView) {
                // The same time_record is parsed twice: once into weekday, day, short month and
                // year, and once into a 24-hour hours:minutes time.
                val getDate = DateUtils.parse(visit.time_record, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy")
                val getTime = DateUtils.parse(visit.time_record, "yyyy-MM-dd HH:mm:ss", "HH:mm")

                findViewById<TextView>(R.id.tvDate).text = getDate
                findViewById<TextView>(R.id.tvTime).text = getTime

                // An empty remark shows the localized no_remark text instead of a blank line.
                if(visit.remark != ""){
                    findViewById<TextView>(R.id.tvDescription).text = visit.remark
                }else{
                    findViewById<TextView>(R.id.tvDescription).text = context.getString(R.string.no_remark)
                }

                // Any exception while checking images or building the Glide request hides the
                // whole image area instead of crashing the bind.
                try {
                    // Both visibilities are reset before loading because recycled rows may still
                    // show the previous record's spinner or placeholder.
                    if(visit.images.isNotEmpty()){
                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility =
                            View.VISIBLE
                        findViewById<ImageView>(R.id.noImageAnnouncement).visibility =
                            View.GONE
                        // The memory cache is skipped and the disk cache keeps the transformed
                        // result; the image is centre-cropped first, then given 12-pixel rounded
                        // corners.
                        Glide.with(context).load(visit.images)
                            .apply(
                                RequestOptions()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .transforms(CenterCrop(), RoundedCorners(12))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .priority(Priority.HIGH)
                            )

                            .listener(object : RequestListener<Drawable?> {
                                // On failure the spinner is swapped for the placeholder; returning
                                // false lets Glide go on with its default failure handling on the
                                // target.
                                override fun onLoadFailed(
                                    e: GlideException?, model: Any?,
                                    target: Target<Drawable?>?, isFirstResource: Boolean
                                ): Boolean {

                                    findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility =
                                        View.GONE

                                    findViewById<ImageView>(R.id.noImageAnnouncement).visibility =
                                        View.VISIBLE

                                    return false
                                }

                                // On success only the spinner is hidden, since the placeholder was
                                // already hidden before the request started.
                                override fun onResourceReady(
                                    resource: Drawable?, model: Any?,
                                    target: Target<Drawable?>?,
                                    dataSource: DataSource?, isFirstResource: Boolean
                                ): Boolean {

                                    findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility =
                                        View.GONE

                                    return false
                                }
                            }).into(findViewById(R.id.imageAnnouncement))

                        // The wrapper is shown right after the request is queued, so the spinner
                        // is visible while the image loads.
                        findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility =
                            View.VISIBLE
                    }else{
                        findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility =
                            View.GONE
                    }
                }catch (e : Exception){
                    findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility =
                        View.GONE
                }
            }
        }

        /**
         * NO_POSITION is returned while the item is being removed or laid out, and indexing visits
         * with it would throw.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (v.id == R.id.visitLayout) {
                mClickListener.onClickItem(v, visits[adapterPosition], adapterPosition)
            }
        }
    }

    /**
     * Must be called before the first tap, because onClick reads the lateinit listener.
     */
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Receives the tapped view, its attendance record and its adapter position.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataVisitAttendance, position: Int)
    }
}
