/*
 * Shows a list of attachments in a RecyclerView, drawing each row either as an image preview
 * loaded with Glide or as a file row with its name. The list comes in through setList, which
 * copies it and redraws every row. Each ViewHolder picks a layout from the MIME type of the URL's
 * extension. Each ViewHolder handles its own clicks and passes them to the OnItemClickListener,
 * which must be set before the first click arrives.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.isVisible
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
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.wang.avi.AVLoadingIndicatorView

/**
 * Rows come from one layout, row_task_attachment, for every item; there is no view type split, so
 * bindItems toggles wrappers inside that single layout.
 */
class TaskAttchAdapter :
    RecyclerView.Adapter<TaskAttchAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return lists.size;
    }

    /**
     * Every callback gets the row's itemView, the item at the current adapter position and that
     * position. Both remove icons, in the image and file layouts, report through onClickRemove.
     */
    interface OnItemClickListener {
        fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int)
        fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int)
        fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int)
    }

    /**
     * Starts empty, so getItemCount is 0 and nothing is drawn until setList is called.
     */
    private var lists: MutableList<AttachmentAnnouncement> = mutableListOf()

    fun setList(listOfSigns: List<AttachmentAnnouncement>) {

        // Copies the caller's list, so later changes to that list do not reach the adapter until
        // setList is called again.
        lists = listOfSigns.toMutableList()

        // Rebinds every row with no diffing, so each call reloads all images through Glide.
        notifyDataSetChanged()
    }

    /**
     * lateinit, so a click that reaches onClick before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_task_attachment, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * The holder is the single click listener for all four views, registered once per holder,
         * and onClick tells them apart by view id.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.attachmentWrapper)
                .setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.imageWrapper)
                .setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.attchRemove)
                .setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.attchRemoveImage)
                .setOnClickListener(this)
        }

        // Returns the top-level MIME type (e.g. "image", "application") derived from the file extension
        private fun checkFileType(url: String): String? {
            val extension = url.substringAfterLast(".")
            val mineType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            return mineType?.substringBefore("/")
        }

        fun bindItems(item: AttachmentAnnouncement) {

            // An empty URL hides both the image and the file layout, leaving the row blank.
            if (item.url != "") {

                // Spaces are encoded only when file_name is not "add", e.g. "my photo.png" becomes
                // "my%20photo.png"; with "add" the URL is used as is.
                val link: String = if (item.file_name != "add") {
                    item.url.replace(" ", "%20")
                } else {
                    item.url
                }
                // "image" shows the image layout. Any other type, or null, shows the file layout
                // with the file name.
                when (checkFileType(link)) {
                    "image" -> {

                        // Both wrappers are set on every bind because holders are recycled and may
                        // still show the other layout from a previous item.
                        itemView.findViewById<RelativeLayout>(R.id.imageWrapper).isVisible = true
                        itemView.findViewById<LinearLayout>(R.id.attachmentWrapper).isVisible = false

                        // Skips the memory cache but keeps the transformed result on disk,
                        // center-crops the image and then rounds its corners with a radius of 12.
                        Glide
                            .with(itemView.context)
                            .load(link)
                            .apply(
                                RequestOptions()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .transforms(CenterCrop(), RoundedCorners(12))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .priority(Priority.HIGH)
                            )
                            .listener(object : RequestListener<Drawable> {
                                // Hides the spinner and shows the no-image icon; returning false
                                // lets Glide go on with its normal failure handling for the
                                // target.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttach).isVisible = false
                                    itemView.findViewById<ImageView>(R.id.noImageAttach).isVisible = true
                                    // The remove icon is also shown after a failed load, so a
                                    // deleteable item whose image cannot load can still be
                                    // removed.
                                    if (item.isDeleteable) {
                                        itemView.findViewById<ImageView>(R.id.attchRemoveImage).isVisible = true
                                    } else {
                                        itemView.findViewById<ImageView>(R.id.attchRemoveImage).isVisible = false
                                    }
                                    return false
                                }

                                // Returning false lets Glide set the drawable into imageAttach
                                // itself.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Hides both the spinner and the no-image icon, so neither
                                    // stays over a loaded preview.
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttach).isVisible = false
                                    itemView.findViewById<ImageView>(R.id.noImageAttach).isVisible = false

                                    // For images, the remove button is shown once the load ends,
                                    // and only for deleteable items.
                                    if (item.isDeleteable) {
                                        itemView.findViewById<ImageView>(R.id.attchRemoveImage).isVisible = true
                                    } else {
                                        itemView.findViewById<ImageView>(R.id.attchRemoveImage).isVisible = false
                                    }
                                    return false
                                }
                            })
                            .into(itemView.findViewById<ImageView>(R.id.imageAttach))

                    }//end image

                    else -> {

                        itemView.findViewById<RelativeLayout>(R.id.imageWrapper).isVisible = false
                        itemView.findViewById<LinearLayout>(R.id.attachmentWrapper).isVisible = true

                        // Shows file_name_real, not file_name, which only selects the URL encoding
                        // above.
                        itemView.findViewById<TextView>(R.id.attchName).text =
                            item.file_name_real

                        // Visibility is set in both branches so a recycled row does not keep the
                        // remove icon of its previous item.
                        if (item.isDeleteable) {
                            itemView.findViewById<ImageView>(R.id.attchRemove)
                                .isVisible = true
                        } else {
                            itemView.findViewById<ImageView>(R.id.attchRemove)
                                .isVisible = false
                        }

                    }//end application

                }//end when

            }//end if url
            else {

                itemView.findViewById<RelativeLayout>(R.id.imageWrapper).isVisible = false
                itemView.findViewById<LinearLayout>(R.id.attachmentWrapper).isVisible = false

            }//end else url

        }//end func
        override fun onClick(v: View) {
                // adapterPosition is NO_POSITION while the item is being removed or the layout is
                // pending; returning here keeps lists from being read at -1.
                if (adapterPosition == RecyclerView.NO_POSITION) return

                // The item is read from lists at click time, not captured at bind time, so the
                // callback gets whatever sits at that position after the latest setList.
                when (v.id) {
                    R.id.attachmentWrapper ->
                        mClickListener.onClickAttachment(
                            itemView,
                            lists[adapterPosition],
                            adapterPosition
                        )
                    // The file layout's remove icon goes to the same callback as the image
                    // layout's remove icon below.
                    R.id.attchRemove ->
                        mClickListener.onClickRemove(
                            itemView,
                            lists[adapterPosition],
                            adapterPosition
                        )
                    // A tap anywhere on the image wrapper, outside its remove icon, opens the
                    // image through onClickImage.
                    R.id.imageWrapper ->
                        mClickListener.onClickImage(
                            itemView,
                            lists[adapterPosition],
                            adapterPosition
                        )
                    R.id.attchRemoveImage ->
                        mClickListener.onClickRemove(
                            itemView,
                            lists[adapterPosition],
                            adapterPosition
                        )
                }//end when

        }//end fun onClick

    }//end viewholder class


}//end adapter class
