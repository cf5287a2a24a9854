/*
 * Feeds a RecyclerView with task discussion rows: setList stores the messages, getFilter narrows
 * what is shown by message text, and ViewHolder.bindItems draws each row. Two lists back the data:
 * tempLists keeps every row last given to setList and lists holds the rows on screen, so filtering
 * always starts from the full set, and the positions used by getItemCount, onBindViewHolder and
 * clicks refer to the filtered list. For each row, bindItems decides whether the message text, a
 * named file link or an image preview of item.url is shown, sets the file icon, loads the poster's
 * avatar with Glide and styles the card by item.type. Taps on the more button, the replies label
 * and the link views go to the OnItemClickListener, which must be set with setOnItemClickListener
 * before any of those views is tapped.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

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
import com.solroren.lm.wmsmobile.data.model.TaskDiscussion
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import kotlinx.android.synthetic.main.row_task_discussion.view.*

class TaskDiscussionAdapter : RecyclerView.Adapter<TaskDiscussionAdapter.ViewHolder>() {

    // Set through setOnItemClickListener; because it is lateinit, a click that reaches onClick
    // before it is set throws instead of being ignored.
    lateinit var mClickListener              : OnItemClickListener
    // Rows currently displayed; after getFilter it holds only the matches, and every position the
    // adapter hands out indexes into it.
    private var lists                        : MutableList<TaskDiscussion>
    // Full copy of the last setList input, left untouched by getFilter so that a later query can
    // widen the result again.
    private var tempLists                    : MutableList<TaskDiscussion>
    // Scratch list rebuilt on every getFilter call before its contents are copied into lists.
    private var searchList: MutableList<TaskDiscussion>


    init
    {
        lists       = mutableListOf()
        tempLists   = mutableListOf()
        searchList  = mutableListOf()
    }

    // Empties all three lists and redraws, leaving zero rows until setList is called again.
    fun resetList()
    {
        lists.clear()
        tempLists.clear()
        searchList.clear()
        notifyDataSetChanged()
    }


    // Rebuilds lists from tempLists with each row whose message contains query, keeping the
    // original order, then redraws everything. An empty query matches every message, so
    // getFilter("") restores the full list.
    fun getFilter(query:String){

        searchList.clear()
        for(data in tempLists){

            // The message is lowercased and the query is not, so the test ignores case only when
            // the query is itself lowercase; e.g. query "box" matches "Box ready", while "Box"
            // matches nothing.
            if(data.message.toLowerCase().contains(query)){
                searchList.add(data)
            }
        }

        // Copies rather than aliases searchList, since searchList is cleared at the start of the
        // next call.
        lists.clear()
        lists.addAll(searchList)

        notifyDataSetChanged()


    }

    // Counts the filtered rows in lists, not tempLists.
    override fun getItemCount() = lists.count()

    // toMutableList makes two separate copies, so clearing lists in getFilter never empties
    // tempLists, and the caller's list is not changed by this adapter.
    fun setList(listOfSigns: List<TaskDiscussion> )
    {
        this.lists     = listOfSigns.toMutableList()
        this.tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener)
    {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_task_discussion, parent, false)
        return ViewHolder(v)
    }

    // Each callback receives the whole row view, the row's TaskDiscussion and its position within
    // the currently filtered list.
    interface OnItemClickListener
    {
        fun onClickMore(view: View, item: TaskDiscussion, position: Int)
        fun onClickReplies(view: View, item: TaskDiscussion, position: Int)
        // Fired for taps on both dis_url and dis_url_image.
        fun onClickUrl(view: View, item: TaskDiscussion, position: Int)
    }


    // Inner so that onClick can read lists and mClickListener of the enclosing adapter.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init
        {
            // The holder is the listener for all four views; onClick tells them apart by view id.
            itemView.dis_more_wrapper.setOnClickListener(this)
            itemView.dis_replies.setOnClickListener(this)
            itemView.dis_url.setOnClickListener(this)
            itemView.dis_url_image.setOnClickListener(this)

        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: TaskDiscussion) {

            // Binds all strings into their proper TextView
            itemView.dis_name.text      =  item.u_name
            // First character of the name for the avatar placeholder; an empty name yields an
            // empty string.
            itemView.dis_no_image_text.text =  item.u_name.take(1)
            // The stored timestamp is parsed with the first pattern and rendered with the second,
            // which gives day, full month name, year and 24-hour time.
            itemView.dis_date.text      =  AppInfo.getLocalTime(item.created_at,"yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy HH:mm")
            // Reset on every bind because rows are recycled, and the avatar catch block below may
            // have hidden this view for an earlier item.
            itemView.dis_image.visibility = View.VISIBLE

            // true when the url should be previewed as an image
            var urlEmpty:Boolean = false

            // Any type other than "files" starts with the link row hidden and the message text
            // shown; later branches may hide the text again.
            if (item.type != "files"){
                itemView.dis_url.visibility = View.GONE
                itemView.icon_wrapper.visibility= View.GONE
                // The true flag removes "<br>" in any letter case before HTML parsing, so line
                // breaks written that way do not appear.
                var captionStr  = item.message.replace("<br>","",true)
                val tempHtmlToString = Html.fromHtml(captionStr)

                // Messages that are empty or only whitespace after HTML parsing hide dis_desc
                // rather than leaving a blank gap.
                if(tempHtmlToString.trim().isNotEmpty()){
                    itemView.dis_desc.visibility= View.VISIBLE
                    itemView.dis_desc.text = tempHtmlToString.trim()
                    // LinkMovementMethod makes the links produced by Html.fromHtml respond to
                    // taps.
                    itemView.dis_desc.movementMethod = LinkMovementMethod.getInstance()
                    itemView.dis_desc.removeLinksUnderline()
                }else{
                    itemView.dis_desc.visibility= View.GONE
                }
            }
            // Text after the last dot, with its case kept; a name with no dot is returned whole,
            // so "report" gives "report" and falls to the other-file icon, and "PHOTO.JPG" gives
            // "JPG", which matches none of the lowercase cases.
            val fileExtension = item.file_name.substringAfterLast(".")




            // True only when the part of the url after its last "=" is exactly "drive_web"; a url
            // with no "=" is compared whole.
            val isItGoogleDrive= item.url.substringAfterLast("=")=="drive_web"

            // Files rows show a type icon as the background of dis_image instead of an avatar,
            // since the Glide avatar load runs only for other types.
            if(item.type == "files"){
                // Set inside the when below; true only for jpg, jpeg and png, the types that can
                // be previewed.
                var handledImages = false;
                itemView.dis_image.setBackgroundResource(when (fileExtension) {
                    "pptx"  -> {handledImages =false;R.drawable.ic_file_ppt}
                    "ppt"   -> {handledImages =false;R.drawable.ic_file_ppt}
                    "docx"  -> {handledImages =false;R.drawable.ic_file_doc}
                    "doc"   -> {handledImages =false;R.drawable.ic_file_doc}
                    "svg"   -> {handledImages =false;R.drawable.ic_file_svg}
                    "xlsx"  -> {handledImages =false;R.drawable.ic_file_xls}
                    "xls"   -> {handledImages =false;R.drawable.ic_file_xls}
                    "jpg"   -> {handledImages =true;R.drawable.ic_file_jpg}
                    "jpeg"  -> {handledImages =true;R.drawable.ic_file_jpg}
                    "png"   ->{handledImages =true; R.drawable.ic_file_png}
                    "zip"   ->{handledImages =false; R.drawable.ic_file_zip}
                    "pdf"   ->{handledImages =false; R.drawable.ic_file_pdf}
                    else    ->{handledImages =false; R.drawable.ic_file_other}
                })

                // The loading and placeholder views belong to the avatar and are hidden for files
                // rows.
                itemView.dis_image_load.visibility = View.GONE
                itemView.dis_no_image.visibility   = View.GONE
                // Images whose link passes isItGoogleDrive get the name link; other images get an
                // inline preview instead.
                if(handledImages){

                    if(isItGoogleDrive){
                        itemView.dis_desc.visibility  =  View.GONE
                        itemView.dis_url.visibility = View.VISIBLE
                        itemView.icon_wrapper.visibility= View.VISIBLE
                        // The first 19 characters (the stored name's stamp) are dropped from the
                        // shown name; a name of 19 or fewer is shown whole. The same cut is made
                        // wherever dis_url gets its text.
                        itemView.dis_url.text =  if (item.file_name.length > 19) item.file_name.subSequence(19,item.file_name.length).toString() else item.file_name
                    }else{
                        itemView.dis_url.visibility = View.GONE
                        itemView.icon_wrapper.visibility= View.GONE
                        itemView.dis_desc.visibility  =  View.GONE
                        // Read by the preview block after the replies check, which then loads
                        // item.url into dis_url_image.
                        urlEmpty = true
                    }

                }else{

                    // For other files, a link that passes isItGoogleDrive may override the
                    // extension icon according to its path.
                    if(isItGoogleDrive){

                        try{
                            val firstPartUrl = item.url.split("/")
                            var targetTypeFile =firstPartUrl[3]

                            // Path segments other than the three listed keep the icon chosen from
                            // the extension.
                            when(targetTypeFile){
                                "presentation"-> itemView.dis_image!!.setBackgroundResource(R.drawable.ic_file_ppt)
                                "document"-> itemView.dis_image!!.setBackgroundResource(R.drawable.ic_file_doc)
                                "spreadsheets"-> itemView.dis_image!!.setBackgroundResource(R.drawable.ic_file_xls)

                            }


                        }catch (ex:Exception){

                        }



                    }


                    // Every non-image file ends here with the name link shown, whatever the
                    // isItGoogleDrive result.
                    itemView.dis_desc.visibility  =  View.GONE
                    itemView.dis_url.visibility = View.VISIBLE
                    itemView.icon_wrapper.visibility= View.VISIBLE
                    itemView.dis_url.text =  if (item.file_name.length > 19) item.file_name.subSequence(19,item.file_name.length).toString() else item.file_name
                }


            }else{
                // An empty url leaves dis_url hidden as set at the top of bindItems, so only the
                // message text can show.
                if (item.url!=""){

                    // Same split as the files branch, but the icon goes into fileAttachmentIcon,
                    // and dis_image keeps the avatar.
                    when(fileExtension){
                        "jpg" ->{
                            // Within this case fileExtension is "jpg", so the inner when below
                            // always picks ic_file_jpg; the png and jpeg cases behave the same
                            // with their own icons.
                            if(isItGoogleDrive!=true){
                                urlEmpty=true;
                            }else{
                                itemView.dis_desc.visibility= View.GONE
                                itemView.dis_url.visibility = View.VISIBLE
                                itemView.icon_wrapper.visibility= View.VISIBLE
                                itemView.dis_url.text =  if (item.file_name.length > 19) item.file_name.subSequence(19,item.file_name.length).toString() else item.file_name
                                itemView.fileAttachmentIcon.setBackgroundResource(when (fileExtension) {
                                    "pptx"  -> R.drawable.ic_file_ppt
                                    "ppt"   -> R.drawable.ic_file_ppt
                                    "docx"  -> R.drawable.ic_file_doc
                                    "doc"   -> R.drawable.ic_file_doc
                                    "svg"   -> R.drawable.ic_file_svg
                                    "xlsx"  -> R.drawable.ic_file_xls
                                    "xls"   -> R.drawable.ic_file_xls
                                    "jpg"   -> R.drawable.ic_file_jpg
                                    "jpeg"  -> R.drawable.ic_file_jpg
                                    "png"   -> R.drawable.ic_file_png
                                    "zip"   -> R.drawable.ic_file_zip
                                    "pdf"   -> R.drawable.ic_file_pdf
                                    else    -> R.drawable.ic_file_other
                                })


                            }
                        }
                        "png" ->{
                            if(isItGoogleDrive!=true){
                                urlEmpty=true;
                            }else{
                                itemView.dis_desc.visibility= View.GONE
                                itemView.dis_url.visibility = View.VISIBLE
                                itemView.icon_wrapper.visibility= View.VISIBLE
                                itemView.dis_url.text =  if (item.file_name.length > 19) item.file_name.subSequence(19,item.file_name.length).toString() else item.file_name
                                itemView.fileAttachmentIcon.setBackgroundResource(when (fileExtension) {
                                    "pptx"  -> R.drawable.ic_file_ppt
                                    "ppt"   -> R.drawable.ic_file_ppt
                                    "docx"  -> R.drawable.ic_file_doc
                                    "doc"   -> R.drawable.ic_file_doc
                                    "svg"   -> R.drawable.ic_file_svg
                                    "xlsx"  -> R.drawable.ic_file_xls
                                    "xls"   -> R.drawable.ic_file_xls
                                    "jpg"   -> R.drawable.ic_file_jpg
                                    "jpeg"  -> R.drawable.ic_file_jpg
                                    "png"   -> R.drawable.ic_file_png
                                    "zip"   -> R.drawable.ic_file_zip
                                    "pdf"   -> R.drawable.ic_file_pdf
                                    else    -> R.drawable.ic_file_other
                                })

                            }
                        }
                        "jpeg" ->{

                            if(isItGoogleDrive!=true){
                                urlEmpty=true;
                            }else{
                                itemView.dis_desc.visibility= View.GONE
                                itemView.dis_url.visibility = View.VISIBLE
                                itemView.icon_wrapper.visibility= View.VISIBLE
                                itemView.dis_url.text =  if (item.file_name.length > 19) item.file_name.subSequence(19,item.file_name.length).toString() else item.file_name
                                itemView.fileAttachmentIcon.setBackgroundResource(when (fileExtension) {
                                    "pptx"  -> R.drawable.ic_file_ppt
                                    "ppt"   -> R.drawable.ic_file_ppt
                                    "docx"  -> R.drawable.ic_file_doc
                                    "doc"   -> R.drawable.ic_file_doc
                                    "svg"   -> R.drawable.ic_file_svg
                                    "xlsx"  -> R.drawable.ic_file_xls
                                    "xls"   -> R.drawable.ic_file_xls
                                    "jpg"   -> R.drawable.ic_file_jpg
                                    "jpeg"  -> R.drawable.ic_file_jpg
                                    "png"   -> R.drawable.ic_file_png
                                    "zip"   -> R.drawable.ic_file_zip
                                    "pdf"   -> R.drawable.ic_file_pdf
                                    else    -> R.drawable.ic_file_other
                                })

                            }

                        }
                        else ->{
                            // Any other extension, including a name with no dot, shows the name
                            // link and hides the message text.
                            itemView.dis_desc.visibility= View.GONE
                            itemView.dis_url.visibility = View.VISIBLE
                            itemView.icon_wrapper.visibility= View.VISIBLE
                            itemView.dis_url.text =  if (item.file_name.length > 19) item.file_name.subSequence(19,item.file_name.length).toString() else item.file_name
                            itemView.fileAttachmentIcon.setBackgroundResource(when (fileExtension) {
                                "pptx"  -> R.drawable.ic_file_ppt
                                "ppt"   -> R.drawable.ic_file_ppt
                                "docx"  -> R.drawable.ic_file_doc
                                "doc"   -> R.drawable.ic_file_doc
                                "svg"   -> R.drawable.ic_file_svg
                                "xlsx"  -> R.drawable.ic_file_xls
                                "xls"   -> R.drawable.ic_file_xls
                                "jpg"   -> R.drawable.ic_file_jpg
                                "jpeg"  -> R.drawable.ic_file_jpg
                                "png"   -> R.drawable.ic_file_png
                                "zip"   -> R.drawable.ic_file_zip
                                "pdf"   -> R.drawable.ic_file_pdf
                                else    -> R.drawable.ic_file_other
                            })

                            // Same path-based override as in the files branch, applied to
                            // fileAttachmentIcon.
                            if(isItGoogleDrive){

                                try{
                                    val firstPartUrl = item.url.split("/")
                                    var targetTypeFile =firstPartUrl[3]

                                    when(targetTypeFile){
                                        "presentation"-> itemView.fileAttachmentIcon.setBackgroundResource(R.drawable.ic_file_ppt)
                                        "document"-> itemView.fileAttachmentIcon.setBackgroundResource(R.drawable.ic_file_doc)
                                        "spreadsheets"-> itemView.fileAttachmentIcon.setBackgroundResource(R.drawable.ic_file_xls)

                                    }


                                }catch (ex:Exception){

                                }



                            }


                        }
                    }

                }
               // Avatar load; the catch hides dis_image if building or starting the request
               // throws.
               try {
                   if (item.u_image.isNotEmpty())
                   {
                       // circleCrop rounds the avatar, and skipMemoryCache(true) makes Glide fetch
                       // it again rather than reuse an in-memory copy.
                       Glide.with(itemView.context)
                           .load(item.u_image)
                           .apply(RequestOptions()
                               .circleCrop()
                               .dontAnimate()
                               .skipMemoryCache(true)
                               .priority(Priority.HIGH))

                           .listener(object : RequestListener<Drawable> {
                               // Returning false lets Glide carry on with its own failure
                               // handling, while dis_no_image is shown in the avatar's place.
                               override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                   itemView.dis_image_load.visibility = View.GONE
                                   itemView.dis_no_image.visibility   = View.VISIBLE
                                   return false
                               }

                               // Returning false lets Glide put the drawable into dis_image
                               // itself.
                               override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                   itemView.dis_image_load.visibility = View.GONE
                                   itemView.dis_no_image.visibility   = View.GONE
                                   return false
                               }
                           })

                           .into(itemView.dis_image)
                   }
                   else
                   {
                       // No image url: Glide is skipped and dis_no_image is shown straight away.
                       itemView.dis_image_load.visibility = View.GONE
                       itemView.dis_no_image.visibility   = View.VISIBLE
                   }
               }catch (ex:Exception){
                   itemView.dis_image.visibility   = View.GONE
               }

            }

            // With a null child, dis_replies is hidden.
            if(item.child!=null) {
                // An empty child list also hides it, so the label appears only when there is at
                // least one reply.
                itemView.dis_replies.visibility   = if (item.child!!.isNotEmpty()) View.VISIBLE else View.GONE
            } else {
                itemView.dis_replies.visibility   = View.GONE
            }

            try {
                // Runs only when an image branch set urlEmpty; every other row hides the preview
                // wrapper, which matters because a recycled row may still show an earlier preview.
                if (urlEmpty)
                {
                    if (item.url.isNotEmpty())
                    {
                        // Shown before loading so that the image has room; a failed load hides it
                        // again in onLoadFailed.
                        itemView.dis_url_image_wrapper.visibility = View.VISIBLE
                        Glide.with(itemView.context)
                            .load(item.url)
                            .apply(RequestOptions()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH))
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    itemView.dis_url_image_wrapper.visibility = View.GONE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    // Returning false lets Glide set the loaded image into
                                    // dis_url_image.
                                    return false
                                }
                            })
                            .into(itemView.dis_url_image)
                    }
                    else
                    {
                        itemView.dis_url_image_wrapper.visibility = View.GONE
                    }
                }
                else{
                    itemView.dis_url_image_wrapper.visibility = View.GONE
                }

            }catch (ex:Exception){
                itemView.dis_url_image_wrapper.visibility = View.GONE
            }


            // Pinned and files rows get a flat bordered card, and all other types a raised card;
            // padding is 6dp on every side in both.
            if (item.type == "pinned" || item.type == "files")
            {
                // elevation exists only from API 21, so older devices get the background change
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    itemView.dis_root.elevation = 0f
                }
                itemView.dis_root.setBackgroundResource(R.drawable.cornerfull_white_stroke_grey)
                itemView.dis_root.setPadding(
                    AppInfo.dpToPx(itemView, 6F),
                    AppInfo.dpToPx(itemView, 6F),
                    AppInfo.dpToPx(itemView, 6F),
                    AppInfo.dpToPx(itemView, 6F)
                )
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    itemView.dis_root.elevation = 8f
                }
                itemView.dis_root.setBackgroundResource(R.drawable.cornerfull_white2)
                itemView.dis_root.setPadding(
                    AppInfo.dpToPx(itemView, 6F),
                    AppInfo.dpToPx(itemView, 6F),
                    AppInfo.dpToPx(itemView, 6F),
                    AppInfo.dpToPx(itemView, 6F)
                )
            }

            // Shown for each non-reply row and for replies written by the signed-in account.
            // Because of ||, accountId is read only for replies; there, !! throws if it is null
            // and toInt throws if it is not a whole number.
            itemView.dis_more_wrapper.visibility = if (item.type != "reply" || item.u_id == PrefsHelperB.accountId!!.toInt()){
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        override fun onClick(v: View) {
            // NO_POSITION means the row is being removed or is not yet laid out, so there is no
            // item to report.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                // The item is looked up in lists, the filtered list, so the position matches what
                // is on screen; itemView, not the tapped view v, is passed on.
                R.id.dis_more_wrapper -> { mClickListener.onClickMore(itemView, lists[adapterPosition], adapterPosition) }
                R.id.dis_replies      -> { mClickListener.onClickReplies(itemView, lists[adapterPosition], adapterPosition) }
                R.id.dis_url          -> { mClickListener.onClickUrl(itemView, lists[adapterPosition], adapterPosition) }
                R.id.dis_url_image    -> { mClickListener.onClickUrl(itemView, lists[adapterPosition], adapterPosition) }
            }
        }
        /**
         * Rebuilds the current text as a SpannableString and, over the range of each URLSpan, adds
         * a URLSpan to the same url whose drawing turns underline off. It reads the text already
         * set, so it is called after the text is assigned.
         */
        fun TextView.removeLinksUnderline() {
            val spannable: SpannableString = SpannableString(text)

            // Add a span without underline over every URL
            val spans: Array<URLSpan> = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            for (span in spans) {
                val span_url = span.url
                // The original span is not removed; the new one is added with flags 0 over the
                // same start and end.
                spannable.setSpan(
                    object : URLSpan(span_url) {
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }
                    },
                    spannable.getSpanStart(span),
                    spannable.getSpanEnd(span),
                    0
                )
            }
            // Assigning the spannable back is what makes the added spans take effect on screen.
            text = spannable

        }
    }
}
