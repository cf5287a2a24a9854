/*
 * Shows a list of attachments as rows, each either an image thumbnail loaded with Glide or a
 * file-type icon with the file name, chosen by the MIME type guessed from the URL's extension.
 * Data enters only through setList, which replaces the whole list and redraws every row.
 * ViewHolder.bindItems picks the row layout, and ViewHolder.onClick passes taps on its four
 * clickable children to the listener given to setOnItemClickListener. That listener must be set
 * before any tap, because onClick reads mClickListener without checking it.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import kotlinx.android.synthetic.main.row_task_attachment_2.view.*

class TaskFileAttchAdapter : RecyclerView.Adapter<TaskFileAttchAdapter.ViewHolder>() {

    // Replaced as a whole by setList and read by both onBindViewHolder and onClick, by adapter
    // position.
    private var lists = mutableListOf<AttachmentAnnouncement>()

    override fun getItemCount(): Int = lists.size


    fun setList(listOfSigns: List<AttachmentAnnouncement>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // rows until setList is called again.
        this.lists = listOfSigns.toMutableList()
        // Rebinds every visible row with no per-item animations, because nothing here tracks which
        // entries changed.
        notifyDataSetChanged()
    }

    // lateinit with no check in onClick, so a tap before setOnItemClickListener throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener : OnItemClickListener
    // Each callback gets the whole row view rather than the tapped child, plus the item and its
    // current adapter position.
    interface OnItemClickListener {
        fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int)
        fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int)
        fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    // RecyclerView only passes positions below getItemCount, so this index stays within lists.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_task_attachment_2, parent, false)
        return ViewHolder(view)
    }

    // Declared inner so that onClick can read the adapter's lists and mClickListener.
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener{
        /**
         * Registers this holder as the single handler for all four tappable children, and onClick
         * tells them apart by view id.
         */
        init {
            with(itemView){
                attachmentWrapper.setOnClickListener(this@ViewHolder)
                imageWrapper.setOnClickListener(this@ViewHolder)
                attchRemove.setOnClickListener(this@ViewHolder)
                attchRemoveImage.setOnClickListener(this@ViewHolder)
            }
        }

        // Returns the top-level MIME type ("image", "application", ...) guessed from the extension
        private fun checkFileType(url: String): String?{
            // If the URL has no dot, substringAfterLast returns the whole URL, and that whole
            // string is used as the extension.
            val fileType = url.substringAfterLast(".").let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
            }
            // Example: "files/report.pdf" gives "pdf", then "application/pdf", then "application".
            // A null here sends the row to the file-card branch.
            return fileType?.substringBefore("/")
        }

        fun bindItems(item: AttachmentAnnouncement) {
            itemView.apply {
                // An empty URL hides both wrappers, so the row is bound but shows neither a
                // thumbnail nor a file card.
                if (item.url != ""){
                    // spaces are encoded for every entry except the "add" placeholder
                    val itemName = if (item.file_name != "add") item.url.replace(" ", "%20")
                        else item.url
                    val itemType = checkFileType(itemName)
                    // The when below matches the extension exactly, so "PDF" or "Jpg" fall through
                    // to ic_file_other.
                    val itemExt = itemName.substringAfterLast(".")
                    try {
                        val image = when (itemExt) {
                            "pdf" -> R.drawable.ic_file_pdf
                            "doc" -> R.drawable.ic_file_doc
                            "docx" -> R.drawable.ic_file_doc
                            "xls" -> R.drawable.ic_file_xls
                            "xlsx" -> R.drawable.ic_file_xls
                            "ppt" -> R.drawable.ic_file_ppt
                            "pptx" -> R.drawable.ic_file_ppt
                            "jpg" -> R.drawable.ic_file_jpg
                            "jpeg" -> R.drawable.ic_file_jpg
                            "png" -> R.drawable.ic_file_png
                            "svg" -> R.drawable.ic_file_svg
                            "zip" -> R.drawable.ic_file_zip
                            else -> R.drawable.ic_file_other
                        }
                        fileAttachmentIcon.setBackgroundResource(image)
                    } catch (e: Exception) {

                    }
                    // Only a top-level "image" type gets a thumbnail. For example, "png" gives
                    // "image/png", then "image".
                    if (itemType != null && itemType == "image"){
                        imageWrapper.visibility = View.VISIBLE
                        attachmentWrapper.visibility = View.GONE
                            // skipMemoryCache makes every bind load again rather than reuse a
                            // bitmap from memory. RoundedCorners(12) is a radius in pixels,
                            // applied after the center crop.
                            Glide.with(itemView.context).load(itemName)
                                .apply(
                                    RequestOptions().dontAnimate()
                                        .skipMemoryCache(true)
                                        .transforms(CenterCrop(), RoundedCorners(12))
                                        .priority(Priority.HIGH)
                                )
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // Swaps the loading indicator for the no-image
                                        // placeholder, so a failed load is shown rather than a
                                        // blank frame.
                                        loadImageAttach.visibility = View.GONE
                                        noImageAttach.visibility = View.VISIBLE
                                        if (item.isDeleteable)
                                            attchRemoveImage.visibility = View.VISIBLE
                                        else
                                            attchRemoveImage.visibility = View.GONE
                                        // Returning false leaves the failure to Glide's default
                                        // handling of the target.
                                        return false
                                    }
                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        loadImageAttach.visibility = View.GONE
                                        noImageAttach.visibility = View.GONE
                                        // The image remove button is shown only for deleteable
                                        // items, whether the load succeeds or fails.
                                        if (item.isDeleteable)
                                            attchRemoveImage.visibility = View.VISIBLE
                                        else
                                            attchRemoveImage.visibility = View.GONE
                                        // Returning false lets Glide put the drawable into
                                        // imageAttach itself.
                                        return false
                                    }
                                })
                                .into(imageAttach)

                    }else {
                        // Covers non-image types and unknown extensions, showing the file card
                        // instead of the thumbnail.
                        imageWrapper.visibility = View.GONE
                        attachmentWrapper.visibility = View.VISIBLE
                        // Shows file_name_real rather than the URL or file_name.
                        attchName.text = item.file_name_real
                        if (item.isDeleteable)
                            attchRemove.visibility = View.VISIBLE
                        else
                            attchRemove.visibility = View.GONE
                    }
                }else{
                    imageWrapper.visibility = View.GONE
                    attachmentWrapper.visibility = View.GONE
                }
            }
        }


        override fun onClick(v: View) {
            // NO_POSITION occurs while the row is removed or waiting for a layout pass, and
            // indexing lists with it would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when(v.id){
                R.id.attachmentWrapper ->{
                    mClickListener.onClickAttachment(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.imageWrapper ->{
                    mClickListener.onClickImage(itemView, lists[adapterPosition], adapterPosition)
                }
                // Both remove buttons report through onClickRemove, so the listener cannot tell
                // whether the file card or the thumbnail was tapped.
                R.id.attchRemove ->{
                    mClickListener.onClickRemove(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.attchRemoveImage ->{
                    mClickListener.onClickRemove(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }
    }

}
