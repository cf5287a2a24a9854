/*
 * Renders each business-trip detail as a list row with departure, destination, transport and
 * bold-labelled dates, plus a nested horizontal list of that trip's attachments. onBindViewHolder
 * hands each DetailBusinessTrip to ViewHolder.bindItems, which builds the styled text, a fresh
 * TaskAttchAdapter and its click handlers. Tapping a file attachment resolves a "WMS" folder under
 * the app's external documents directory and passes the file to the contract view's
 * requestDownload. Tapping an image gathers every image URL of the same trip and opens
 * ImageSliderActivity at the tapped one.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip

import android.content.Intent
import android.graphics.Typeface
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.DetailBusinessTrip
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripContract
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.google.gson.Gson
import kotlinx.android.synthetic.main.row_business_trip_detail.view.*

import java.io.File
import java.util.ArrayList

/**
 * listDetail is the fixed source of rows, and listener receives the download requests raised from
 * attachment taps.
 */
class BusinessTripDetailAdapter(private val listDetail: List<DetailBusinessTrip>, val listener: BusinessTripContract.View):RecyclerView.Adapter<BusinessTripDetailAdapter.ViewHolder>() {

    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickFile(view: View, item: DetailBusinessTrip, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        /**
         * Kept on the holder rather than the item, so it survives when a recycled holder is bound
         * to another row.
         */
        private var touchListenerAdded = false
        override fun onClick(v: View) {
            when (v.id) {

            }
        }

        /**
         * Maps the URL's extension to a MIME type and keeps the part before the slash, e.g.
         * ".../photo.jpg" gives "image/jpeg" and then "image". It returns null when the URL has no
         * extension or the type is unknown.
         */
        fun checkFileType(url: String?): String? {
            val array = MimeTypeMap.getFileExtensionFromUrl(url)?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    it)}
                ?.split("/")
            return array?.get(0)
        }

        fun bindItems(detail: DetailBusinessTrip) {
            itemView.tvDeparture.text = detail.bit_departure
            itemView.tvDestination.text = detail.bit_destination

            val name_for_view = detail.transportation_name
            // For example, transportation_name "Bus" with bit_type "TRAIN" becomes "Train", so the
            // row reads "Bus (Train)".
            val type = detail.bit_type.toLowerCase().capitalize()
            val concat = "$name_for_view ($type)"
            val text_trans : SpannableString = SpannableString(concat)
            // The bold span covers only the name part, characters 0 to its length, leaving "
            // (Train)" in normal weight.
            text_trans.setSpan(StyleSpan(Typeface.BOLD), 0, detail.transportation_name.toString().length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            itemView.tvTransportType.text = text_trans

            val concat_from = itemView.context.getString(R.string.travel_date)+" : "+detail.bit_travel_date
            val span_from : SpannableString = SpannableString(concat_from)
            // Only the localized label is bolded; the " : " separator and the date stay plain.
            span_from.setSpan(StyleSpan(Typeface.BOLD), 0, itemView.context.getString(R.string.travel_date).length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            itemView.tvTravelDate.text = span_from

            val concat_to = itemView.context.getString(R.string.return_date)+" : "+detail.bit_return_date
            val span_to : SpannableString = SpannableString(concat_to)
            span_to.setSpan(StyleSpan(Typeface.BOLD), 0, itemView.context.getString(R.string.return_date).length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            itemView.tvReturnDate.text = span_to

            // A new adapter is made on every bind so the nested list shows this row's attachments
            // and its handlers close over this detail.
            val adapterTemp = TaskAttchAdapter()
            itemView.attachment_rv.apply {
                layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
                adapter = adapterTemp
            }

            // Keeps the parent from stealing horizontal drags on the attachment list
            if (!touchListenerAdded) itemView.attachment_rv.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    // On move events the parent is asked to stop intercepting, so horizontal drags
                    // reach the nested list; returning false still lets the nested list handle the
                    // events itself.
                    if (e.action == MotionEvent.ACTION_MOVE) {
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    return false
                }
                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                }
            })
            // Set after the first bind so rebinding a recycled holder does not stack more touch
            // listeners on the same view.
            touchListenerAdded = true

            // Each attachment is converted for TaskAttchAdapter, with file_name filling both name
            // fields and spaces in the URL encoded as %20.
            val listAttch = mutableListOf<AttachmentAnnouncement>()
            if (detail.attachments.isNotEmpty()){
                for (attachment in detail.attachments){
                    listAttch.add(AttachmentAnnouncement(
                        attachment.file_name,
                        attachment.file_name,
                        attachment.id,
                        attachment.url.replace(" ","%20"),
                        false
                    ))
                }
            }

            adapterTemp.setList(listAttch)
            adapterTemp.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener{
                override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                    val filename = item.file_name
                    val url = item.url

                    // The folder is created with mkdirs when absent; either way dirPath becomes
                    // the documents directory path followed by "/WMS".
                    val animDir = File( itemView.context.getExternalFilesDir(
                        Environment.DIRECTORY_DOCUMENTS), "WMS"
                    )

                    var dirPath = ""

                    if (!animDir.exists()) {
                        animDir.mkdirs()
                        dirPath = "" + itemView.context.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS) + "/WMS"
                    } else {
                        dirPath = "" + itemView.context.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS) + "/WMS"
                    }

                    // With no file name there is nothing to save under, so no download is
                    // requested.
                    if (filename != null) {
                        // Takes the text after the last dot, e.g. "report.final.pdf" gives "pdf";
                        // a name with no dot is returned whole.
                        val extension = filename.substringAfterLast(".")
                        listener.requestDownload(url,dirPath,filename,extension,view)
                    }

                }

                override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                    val intent = Intent (itemView.context, ImageSliderActivity::class.java)
                    val imgList: ArrayList<String> = arrayListOf()
                    // The image list is rebuilt from the trip's attachments with the same %20
                    // encoding as the adapter items, so the lookup below compares equal strings.
                    if (detail.attachments.isNotEmpty()){
                        for (attachment in detail.attachments){
                            if (checkFileType(attachment.url.replace(" ","%20")) == "image") {
                                imgList.add(
                                    attachment.url.replace(" ","%20")
                                )
                            }
                        }
                    }

                    val data_item = item.url.replace(" ", "%20")
                    // indexOf gives -1 when the tapped URL is not among the image URLs.
                    val position = imgList.indexOf(data_item)

                    // The URLs travel as one JSON array string under "images", with the start
                    // position under "index".
                    val array_string = Gson().toJson(imgList)
                    intent.putExtra("images", array_string)
                    intent.putExtra("index", position)
                    itemView.context.startActivity(intent)
                }

                override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {

                }

            })

        }
    }

    /**
     * One row per detail entry.
     */
    override fun getItemCount(): Int {
        return listDetail.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_business_trip_detail, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each bind rebuilds the whole row from this detail, including its attachment adapter.
        val detail : DetailBusinessTrip = listDetail[position]
        holder.bindItems(detail)
    }
}
