/*
 * Binds a list of announcements into rows that show the author with a reformatted creation date,
 * the title, and an optional thumbnail. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder hands each item to the inner ViewHolder's bindItems. The thumbnail is loaded
 * through Glide, with a spinner shown during the load and a fallback icon shown if it fails. Row
 * taps go through ViewHolder.onClick to mClickListener. setOnItemClickListener must therefore be
 * called before any row can be tapped.
 */
package com.solroren.lm.wmsmobile.ui.announcement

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
import com.solroren.lm.wmsmobile.data.model_response.DataAnnouncement
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.wang.avi.AVLoadingIndicatorView

class AnnouncementListAdapter(private val announcements: List<DataAnnouncement>) :
        RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>()  {

    /**
     * lateinit: reading it before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException, so the first tap on a row would crash.
     */
    lateinit var mClickListener : OnItemClickListener

    override fun getItemCount(): Int {
        return announcements.size
    }

    /**
     * The cast holds only because onCreateViewHolder creates nothing but ViewHolder; adding
     * another view type would make it throw ClassCastException.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(announcements[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches rows itself, while passing parent
        // still lets the XML layout params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_announcement, parent, false)

        return  ViewHolder(view)
    }

    /**
     * inner so that onClick can reach the adapter's announcements and mClickListener; the click
     * listener is registered once per holder, not on every bind.
     */
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView), View.OnClickListener{
        init {
            itemView.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(announcement: DataAnnouncement) {
            itemView.findViewById<TextView>(R.id.tvNameDateSubmit).let {
                // Converts created_at from the stored "yyyy-MM-dd HH:mm:ss" pattern to a day, full
                // month name and year for display.
                val date = DateUtils.parse(announcement.created_at, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy")
                it.text = """${announcement.u_name} - $date"""
            }

            itemView.findViewById<TextView>(R.id.tvAnnTitle).text = announcement.title

            // Any exception while checking the URL or building the Glide request lands in the
            // catch, which hides the whole image area rather than failing the bind.
            try{
                // An empty URL hides the wrapper entirely; otherwise the spinner is shown and the
                // fallback icon hidden until one of the listener callbacks runs.
                if(announcement.thumbnail_image_url.isNotEmpty()){
                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.noImageAnnouncement).visibility = View.GONE
                    // skipMemoryCache forces each rebind through the disk cache or network,
                    // RESOURCE keeps only the cropped and rounded result on disk, and CenterCrop
                    // runs before corners are rounded with a 12 px radius.
                    Glide.with(itemView.context).load(announcement.thumbnail_image_url)
                            .apply(
                                RequestOptions()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .transforms(CenterCrop(), RoundedCorners(12))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .priority(Priority.HIGH))
                            .listener(object : RequestListener<Drawable> {
                                // Returning false lets Glide go on with its own failure handling
                                // on the target, after the spinner has been swapped for the
                                // fallback icon.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility = View.GONE
                                    itemView.findViewById<ImageView>(R.id.noImageAnnouncement).visibility = View.VISIBLE

                                    return false
                                }

                                // Returning false lets Glide put the drawable into the ImageView;
                                // only the spinner needs hiding because the fallback icon was
                                // already hidden before the load.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility = View.GONE
                                    return false
                                }

                            })
                            .into(itemView.findViewById<ImageView>(R.id.imageAnnouncement))

                    // Shown as soon as the request is queued, so the spinner is visible while the
                    // image is still loading.
                    itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.VISIBLE
                }else{
                    itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.GONE
                }
            }catch (e:Exception){
                itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.GONE
            }
        }

        override fun onClick(view: View) {
            // NO_POSITION means the row is being removed or the data changed before layout caught
            // up; returning avoids indexing the list with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(view, announcements[adapterPosition], adapterPosition)
        }
    }

    /**
     * Must be called before the first row tap, because onClick reads the lateinit field without a
     * check.
     */
    fun setOnItemClickListener(aClickListener : OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener{
        fun onClickItem(view : View, item : DataAnnouncement, position : Int)
    }
}
