/*
 * Binds a list of task comments to RecyclerView rows, showing either a compact history line or a
 * full comment with text, attachment, author avatar, like and delete controls. Callers hand data
 * in through setList, which copies it into the private lists field. onBindViewHolder passes each
 * item to ViewHolder.bindItems, which sets the visibility, padding and text size of every child
 * view and starts Glide loads for avatars and image attachments. Taps and long presses are caught
 * in ViewHolder, which reads the item from the same lists field and forwards it to the registered
 * listeners. setLikedMessage flips one item's like state in place and redraws only that row.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.wang.avi.AVLoadingIndicatorView


class TaskCommentAdapter: RecyclerView.Adapter<TaskCommentAdapter.ViewHolder>(){
    /**
     * Must be set through setOnItemClickListener before the first tap, because onClick uses it
     * without an isInitialized check and an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    /**
     * Optional: onLongClick checks isInitialized first, so long presses are simply consumed when
     * no listener was registered.
     */
    lateinit var mLongClickListener: OnItemLongClickListener
    /**
     * Shared by binding and click handling; positions passed to the listeners index into this
     * list, so it must match what the RecyclerView is showing.
     */
    private var lists: List<TaskComment> = ArrayList()

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * Toggles the like flag and adjusts the counter by one in the same step, e.g. liked with
     * likedCount 3 becomes unliked with 2, and unliked with 0 becomes liked with 1. The
     * TaskComment object itself is changed, so the caller's copy of that object changes too.
     * notifyItemChanged then rebinds only this row so the icon and count match the new values.
     */
    fun setLikedMessage(position: Int) {
        if (lists[position].isLiked) {
            lists[position].isLiked = false
            lists[position].likedCount = lists[position].likedCount - 1
        } else {
            lists[position].isLiked = true
            lists[position].likedCount = lists[position].likedCount + 1
        }

        notifyItemChanged(position)
    }

    /**
     * toMutableList makes a new list, so later adds or removes on the caller's list do not change
     * what the adapter holds; the TaskComment objects are still shared. notifyDataSetChanged
     * rebinds every visible row, which also lets the author-header check in bindItems see the new
     * neighbours.
     */
    fun setList(listOfSigns: List<TaskComment>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout params from the XML apply.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_task_comment, parent, false)
        return ViewHolder(v)
    }

    /**
     * Each tappable child is wired once here to this holder, so rebinding never adds listeners;
     * onClick tells the targets apart by view id.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener,
        View.OnLongClickListener{

        init {
            itemView.findViewById<ImageView>(R.id.commentImage).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.likeCommentWrapper).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.deleteCommentWrapper).setOnClickListener(this)
            // Only the data area reacts to long presses, not the whole row.
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)

        }

        /**
         * Returns the top-level MIME type of a URL from its extension, e.g. ".../photo.png" gives
         * extension "png", type "image/png", and the result "image". With no known extension the
         * map lookup yields null, so the result is null and bindItems falls into its
         * hide-everything branch.
         */
        private fun checkFileType(url: String): String? {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
            val mimeType =
                fileExtension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            return mimeType?.substringBefore("/")
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: TaskComment) {
            // submitDate is read with the pattern ending in a literal Z and shown with the day,
            // month name, year and time pattern, both handed to AppInfo.getLocalTime.
            val localTime = AppInfo.getLocalTime(item.submitDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy HH:mm")
            itemView.findViewById<TextView>(R.id.tvSubmitDate).text = localTime

            // History entries show author and action text on one line and hide every comment
            // control below.
            if (item.isHistory) {

                // The description goes through AppInfo.removeHtmlTags before being joined to the
                // name, since this line is plain text.
                itemView.findViewById<TextView>(R.id.tvMemberName).text =
                    "${item.memberName} ${AppInfo.removeHtmlTags(item.commentDesc) }"

                // Show the member header only for the first item or when the author changes
                val prevEqual = try {
                    // True for the first row or when the author differs from the row above; e.g.
                    // authors A, A, B give true, false, true, so A's second entry is drawn in the
                    // compact style. Any exception during the lookup, such as an index out of
                    // range, yields false.
                    this.adapterPosition == 0 || lists[this.adapterPosition].memberName != lists[this.adapterPosition-1].memberName
                } catch (e: Exception){
                    false
                }

                if (prevEqual) {
                    itemView.findViewById<RelativeLayout>(R.id.imageMemberWrapper).visibility = View.VISIBLE
                    // Horizontal padding is 20dp through dpToPx, while top and bottom use raw
                    // pixel values, 12 and 10 here against 6 and 5 for compact rows.
                    itemView.findViewById<LinearLayout>(R.id.dataLayout).setPadding(AppInfo.dpToPx(itemView, 20F), 12, AppInfo.dpToPx(itemView, 20F), 10)
                    itemView.findViewById<TextView>(R.id.tvMemberName).textSize = 13F
                    itemView.findViewById<TextView>(R.id.tvSubmitDate).textSize = 12F
                    // The initial in the placeholder circle is the first character of the name, or
                    // empty text for an empty name.
                    itemView.findViewById<TextView>(R.id.noImageText).text = item.memberName.take(1)

                    try {
                        // A null memberPhoto makes the !! throw, which the catch below turns into
                        // the initial placeholder; an empty string takes the else branch instead.
                        if (item.memberPhoto!!.isNotEmpty()) {
                            itemView.findViewById<ImageView>(R.id.imageMember).visibility = View.VISIBLE
                            itemView.findViewById<LinearLayout>(R.id.noImageMember).visibility = View.GONE
                            // skipMemoryCache(true) makes each bind fetch the avatar from Glide's
                            // disk cache or the network rather than its memory cache; circleCrop
                            // gives the round avatar.
                            Glide.with(itemView.context)
                                .load(item.memberPhoto)
                                .apply(
                                    RequestOptions()
                                        .circleCrop()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .priority(Priority.HIGH)
                                )
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any,
                                        target: Target<Drawable?>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageMember)?.visibility =
                                            View.GONE
                                        itemView.findViewById<LinearLayout>(R.id.noImageMember)?.visibility =
                                            View.VISIBLE
                                        // Returning false lets Glide go on and update the target
                                        // as usual; the listener only switches the spinner off and
                                        // shows the initial placeholder.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any,
                                        target: Target<Drawable?>?,
                                        dataSource: DataSource,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageMember)?.visibility =
                                            View.GONE
                                        return false
                                    }
                                })
                                .into(itemView.findViewById<ImageView>(R.id.imageMember)!!)
                        } else {
                            // Clearing cancels any load still pending for this recycled ImageView,
                            // so a previous row's avatar cannot arrive later and appear here.
                            Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.imageMember))
                            itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageMember)!!.visibility =
                                View.GONE
                            itemView.findViewById<LinearLayout>(R.id.noImageMember)!!.visibility =
                                View.VISIBLE
                        }
                    } catch (e: Exception) {
                        itemView.findViewById<ImageView>(R.id.imageMember)!!.visibility =
                            View.GONE
                        itemView.findViewById<LinearLayout>(R.id.noImageMember)!!.visibility =
                            View.VISIBLE
                    }
                } else {

                    itemView.findViewById<RelativeLayout>(R.id.imageMemberWrapper).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.dataLayout).setPadding(AppInfo.dpToPx(itemView, 20F), 6, AppInfo.dpToPx(itemView, 20F), 5)
                    itemView.findViewById<TextView>(R.id.tvMemberName).textSize = 11F
                    itemView.findViewById<TextView>(R.id.tvSubmitDate).textSize = 10F
                }


                // Every comment-only view is hidden so a recycled full-comment row does not leave
                // its text, attachment or buttons visible on a history line.
                itemView.findViewById<TextView>(R.id.commentDesc).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.imageCommentWrapper).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.likeCommentWrapper).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.deleteCommentWrapper).visibility = View.GONE
            } else {

                itemView.findViewById<TextView>(R.id.tvMemberName).text = item.memberName
                itemView.findViewById<RelativeLayout>(R.id.imageMemberWrapper).visibility = View.VISIBLE
                // Full comments always use the large header style, whatever the author of the
                // neighbouring row.
                itemView.findViewById<LinearLayout>(R.id.dataLayout).setPadding(AppInfo.dpToPx(itemView, 20F), 12, AppInfo.dpToPx(itemView, 20F), 10)
                itemView.findViewById<TextView>(R.id.tvMemberName).textSize = 13F
                itemView.findViewById<TextView>(R.id.tvSubmitDate).textSize = 12F
                itemView.findViewById<RelativeLayout>(R.id.imageCommentWrapper).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.noImageText).text = item.memberName.take(1)
                itemView.findViewById<LinearLayout>(R.id.likeCommentWrapper).visibility = View.VISIBLE

                // A commentId of 0 hides the delete button. Otherwise it is shown only when the
                // author's memberId equals the stored account id; with no stored id its visibility
                // is left as the last bind set it.
                if (item.commentId != 0) {
                    val accountId = PrefsHelperB.getAccountId()

                    if (accountId != null) {
                        if (item.memberId == accountId.toInt()) {
                            itemView.findViewById<LinearLayout>(R.id.deleteCommentWrapper).visibility =
                                View.VISIBLE
                        } else {
                            itemView.findViewById<LinearLayout>(R.id.deleteCommentWrapper).visibility =
                                View.GONE
                        }
                    }

                } else {
                    itemView.findViewById<LinearLayout>(R.id.deleteCommentWrapper).visibility =
                        View.GONE

                    itemView.findViewById<LinearLayout>(R.id.likeCommentWrapper).visibility =
                        View.GONE

                }

                // The icon is set as a background resource, so the liked and unliked drawables
                // fill the view's background rather than its image.
                if (item.isLiked) {
                    itemView.findViewById<ImageView>(R.id.likeIcon)
                        .setBackgroundResource(R.drawable.ic_liked)
                } else {
                    itemView.findViewById<ImageView>(R.id.likeIcon)
                        .setBackgroundResource(R.drawable.ic_unlike)
                }

                // A count of zero or below hides the number instead of showing "0".
                if (item.likedCount > 0) {
                    itemView.findViewById<TextView>(R.id.likeCount).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.likeCount).text =
                        item.likedCount.toString()
                } else {
                    itemView.findViewById<TextView>(R.id.likeCount).visibility = View.GONE
                }

                // This runs after the commentId check above, so the like button's final visibility
                // depends only on the type being exactly "MESSAGE".
                if (item.type == "MESSAGE") {
                    itemView.findViewById<LinearLayout>(R.id.likeCommentWrapper).visibility =
                        View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.likeCommentWrapper).visibility =
                        View.GONE
                }

                // Text and attachment are handled one after the other; here the image and file
                // views are hidden first, and the attachment block below may show one of them
                // again.
                if (item.commentDesc != "") {
                    itemView.findViewById<TextView>(R.id.commentDesc).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.commentImage).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).visibility =
                        View.GONE

                    // Line breaks are turned into br tags because HTML parsing folds raw newlines
                    // into spaces. trim drops leading and trailing blank space from the parsed
                    // text. Android N and later take a mode flag, older versions the one-argument
                    // call.
                    val spannedCommentDesc =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Html.fromHtml(
                                item.commentDesc.replace("\n", "<br>"),
                                Html.FROM_HTML_MODE_COMPACT
                            ).trim()
                        else Html.fromHtml(item.commentDesc.replace("\n", "<br>")).trim()

                    itemView.findViewById<TextView>(R.id.commentDesc).text = spannedCommentDesc
                    itemView.findViewById<TextView>(R.id.commentDesc).setMovementMethod(
                        LinkMovementMethod.getInstance()
                    ) // make link active

                } else {
                    itemView.findViewById<TextView>(R.id.commentDesc).visibility = View.GONE
                }

                // An empty attachment string hides both attachment views in the final else.
                if (item.commentAttachment != "") {
                    // Spaces and square brackets are percent-encoded before the URL is used for
                    // type detection, loading and display, e.g. "a b[1].pdf" becomes
                    // "a%20b%5B1%5D.pdf".
                    val encodeUrl: String =
                        item.commentAttachment.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D")
                    val mineType = checkFileType(encodeUrl)
                    // Taken from the text after the last dot and matched case-sensitively, so
                    // "PDF" or a URL with no dot gets the generic icon.
                    val fileExtension = encodeUrl.substringAfterLast(".")

                    try {
                        itemView.findViewById<ImageView>(R.id.fileAttachmentIcon)
                            .setBackgroundResource(
                                when (fileExtension) {
                                    "pdf" -> R.drawable.ic_file_pdf
                                    "doc" -> R.drawable.ic_file_doc
                                    "docx" -> R.drawable.ic_file_doc
                                    "xls" -> R.drawable.ic_file_xls
                                    "xlsx" -> R.drawable.ic_file_xls
                                    "ppt" -> R.drawable.ic_file_ppt
                                    "pptx" -> R.drawable.ic_file_ppt
                                    "jpeg" -> R.drawable.ic_file_jpg
                                    "jpg" -> R.drawable.ic_file_jpg
                                    "png" -> R.drawable.ic_file_png
                                    "zip" -> R.drawable.ic_file_zip
                                    "svg" -> R.drawable.ic_file_svg
                                    else -> R.drawable.ic_file_other
                                }
                            )

                    } catch (e: Exception) {
                    }

                    // The MIME group picks the layout: image shows an inline preview, application
                    // or text shows the file row, and any other group or null shows neither.
                    if (mineType == "image") {
                        itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).visibility =
                            View.GONE
                        itemView.findViewById<RelativeLayout>(R.id.imageCommentWrapper).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.commentImage).visibility = View.VISIBLE
                        // The spinner stays until one of the listener callbacks hides it; a failed
                        // load also hides the whole preview area.
                        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageComment)!!.visibility =
                            View.VISIBLE
                        Glide.with(itemView.context)
                            .load(encodeUrl)
                            .apply(
                                RequestOptions()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .priority(Priority.HIGH)
                            )
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any,
                                    target: Target<Drawable?>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageComment)
                                        .visibility = View.GONE
                                    itemView.findViewById<ImageView>(R.id.commentImage).visibility =
                                        View.GONE
                                    itemView.findViewById<RelativeLayout>(R.id.imageCommentWrapper).visibility = View.GONE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any,
                                    target: Target<Drawable?>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageComment).visibility =
                                        View.GONE
                                    return false
                                }
                            })
                            .into(itemView.findViewById<ImageView>(R.id.commentImage)!!)

                    } else if (mineType == "application" || mineType == "text") {
                        itemView.findViewById<ImageView>(R.id.commentImage).visibility = View.GONE
                        itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).visibility =
                            View.VISIBLE
                        val filename = encodeUrl.substringAfterLast("/")
                        itemView.findViewById<TextView>(R.id.commentFile).text = filename
                    } else {
                        itemView.findViewById<ImageView>(R.id.commentImage).visibility = View.GONE
                        itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).visibility = View.GONE
                    }

                } else {
                    itemView.findViewById<ImageView>(R.id.commentImage).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.commentFileWrapper).visibility =
                        View.GONE
                }

                // Same avatar logic as the history header: null photo is caught and shows the
                // initial, empty photo clears any pending load and shows the initial, otherwise a
                // round uncached Glide load runs.
                try {
                    if (item.memberPhoto!!.isNotEmpty()) {
                        itemView.findViewById<ImageView>(R.id.imageMember).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.noImageMember).visibility = View.GONE
                        Glide.with(itemView.context)
                            .load(item.memberPhoto)
                            .apply(
                                RequestOptions()
                                    .circleCrop()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .priority(Priority.HIGH)
                            )
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any,
                                    target: Target<Drawable?>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageMember)?.visibility =
                                        View.GONE
                                    itemView.findViewById<LinearLayout>(R.id.noImageMember)?.visibility =
                                        View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any,
                                    target: Target<Drawable?>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageMember)?.visibility =
                                        View.GONE
                                    return false
                                }
                            })
                            .into(itemView.findViewById<ImageView>(R.id.imageMember)!!)
                    } else {
                        Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.imageMember))
                        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageMember)!!.visibility =
                            View.GONE
                        itemView.findViewById<LinearLayout>(R.id.noImageMember)!!.visibility =
                            View.VISIBLE
                    }
                } catch (e: Exception) {
                    itemView.findViewById<ImageView>(R.id.imageMember)!!.visibility =
                        View.GONE
                    itemView.findViewById<LinearLayout>(R.id.noImageMember)!!.visibility =
                        View.VISIBLE
                }

            }
        }

        /**
         * adapterPosition is NO_POSITION while the row is being removed or the data set awaits a
         * layout; returning early avoids indexing lists with -1. Listeners get the whole row view,
         * the item and its current position, not the tapped child view.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {

                R.id.commentImage -> {
                    mClickListener.onClickImage(itemView, lists[this.adapterPosition], this.adapterPosition)
                }

                R.id.commentFileWrapper -> {
                    mClickListener.onClickAttachment(itemView, lists[this.adapterPosition], this.adapterPosition)
                }

                R.id.likeCommentWrapper -> {
                    mClickListener.onClickLike(itemView, lists[this.adapterPosition], this.adapterPosition)
                }

                R.id.deleteCommentWrapper -> {
                    mClickListener.onClickDelete(itemView, lists[this.adapterPosition], this.adapterPosition)
                }


            }
        }

        override fun onLongClick(v: View): Boolean {
            // Returning true on every path consumes the long press, so no normal click follows it.
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            if (::mLongClickListener.isInitialized) mLongClickListener.onLongClickItem(itemView, lists[this.adapterPosition], this.adapterPosition)
            return true
        }
        /**
         * Copies the current text with its spans, lays over each URLSpan a new URLSpan with the
         * same URL and range whose drawing turns underlining off, and writes the copy back as the
         * text.
         */
        fun TextView.removeLinksUnderline() {
            val spannable = SpannableString(text)
            for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                val url = span.url
                spannable.setSpan(object : URLSpan(url) {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = false
                    }
                }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
            }
            text = spannable
        }

    }



    /**
     * Each callback receives the row view, the item from the adapter's list and its adapter
     * position at the time of the tap.
     */
    interface OnItemClickListener {
        fun onClickImage(view: View, item: TaskComment, position: Int)
        fun onClickAttachment(view: View, item: TaskComment, position: Int)
        fun onClickLike(view: View, item: TaskComment, position: Int)
        fun onClickDelete(view: View, item: TaskComment, position: Int)
        fun onClickComment(view: View, item: TaskComment, position: Int)
        fun onClickMember(view: View, item: TaskComment, position: Int)
    }

    /**
     * Raised from a long press on the data area of a row.
     */
    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: TaskComment, position: Int)
    }

}
