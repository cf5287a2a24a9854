/*
 * Shows each claim detail as one list row with its category, date, amounts in two currencies,
 * description, up to six optional fields and a horizontal strip of attachments. ClaimDetailAdapter
 * creates one ViewHolder per row, and bindItems fills that row from its Detail. Each bind gives
 * the row a new TaskAttchAdapter and swaps the row's touch listener, so a recycled row keeps
 * nothing from an earlier claim. Tapping a file attachment builds a local folder path and passes
 * the download to the ClaimContract.View listener. Tapping an image opens ImageSliderActivity with
 * the claim's image URLs and the position of the tapped one.
 */
package com.solroren.lm.wmsmobile.ui.claim

import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.claim.Detail
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimContract
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.gson.Gson
import java.io.File

/**
 * Rows map one-to-one onto listDetail in its given order. The listener only ever receives
 * requestDownload calls, and only from file-attachment taps.
 */
class ClaimDetailAdapter(private val listDetail: List<Detail>, val listener: ClaimContract.View): RecyclerView.Adapter<ClaimDetailAdapter.ViewHolder>(){
    /**
     * This is lateinit, so reading it before setOnItemClickListener has been called throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    override fun getItemCount(): Int {
        return listDetail.size
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listDetail[position]
        holder.bindItems(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_claim_detail, parent, false)
        return ViewHolder(view)
    }

    interface OnItemClickListener {
        fun onClickFile(view: View, item: Detail, position: Int)
    }

    /**
     * It is an inner class so the attachment callbacks can reach the outer adapter's listener.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Holds the touch listener added by the last bind, so a later bind of this recycled holder
         * can remove it first. Without this, listeners would pile up on the same attachment
         * RecyclerView.
         */
        private var attachTouchListener: RecyclerView.OnItemTouchListener? = null
        override fun onClick(v: View) {
            when (v.id) {
            }
        }

        /**
         * Returns only the top-level MIME type, or null when no type matches the URL's extension.
         * For example ".../photo.jpg" gives "image/jpeg" and so "image", and a PDF gives
         * "application".
         */
        fun checkFileType(url: String?): String? {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            var fileType: String? = null
            if (extension != null) {
                fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return fileType?.substringBefore("/")
        }

        /**
         * Every bind sets each view from the given detail, or hides it. This keeps values from a
         * previously bound claim out of a reused row.
         */
        fun bindItems(detail: Detail) {
            itemView.findViewById<TextView>(R.id.categoryName).text = detail.claimCategory
            itemView.findViewById<TextView>(R.id.tv_item_date).text = detail.detailDate
            // The actual amount uses the claim's own currency, and the default amount uses the
            // default currency. Both are formatted by AppInfo.calculateAmount.
            itemView.findViewById<TextView>(R.id.tv_item_actual).text = AppInfo.calculateAmount(detail.detailValue, detail.currencyCode)
            itemView.findViewById<TextView>(R.id.tv_item_default).text = AppInfo.calculateAmount(detail.detailValueDefault, detail.defaultCurrency)
            val desc = detail.detailDescription
            val file = detail.detailDocFileReal
            val addtional = detail.additional

            if (!addtional.isEmpty()) {
                    // Indexes 0 to 5 map to venue, address, name, position, company and industry
                    // in that fixed order. A non-empty list with fewer than six entries throws
                    // IndexOutOfBoundsException. When the list is empty, the six containers are
                    // hidden.
                    if (detail.additional[0].show == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.container_venue).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_venue).text = detail.addVenue
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.container_venue).visibility = View.GONE
                        // A hidden field still gets "-" instead of keeping the text left over from
                        // an earlier bind.
                        itemView.findViewById<TextView>(R.id.tv_venue).text = "-"
                    }
                    if (detail.additional[1].show == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.container_address).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_address).text = detail.addAddress
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.container_address).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tv_address).text = "-"
                    }
                    if (detail.additional[2].show == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.container_name).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_name).text = detail.addName
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.container_name).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tv_name).text = "-"
                    }
                    if (detail.additional[3].show == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.container_position).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_position).text = detail.addPosition
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.container_position).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tv_position).text = "-"
                    }
                    if (detail.additional[4].show == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.container_company).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_company).text = detail.addCompany
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.container_company).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tv_company).text = "-"
                    }
                    if (detail.additional[5].show == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.container_industry).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tv_industry).text = detail.addIndustry
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.container_industry).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tv_industry).text = "-"
                    }
            } else {
                // In this branch only the containers are hidden and their text is left as it was.
                // That text stays out of sight until a later bind shows the container and
                // overwrites it.
                itemView.findViewById<LinearLayout>(R.id.container_venue).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.container_address).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.container_name).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.container_position).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.container_company).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.container_industry).visibility = View.GONE
            }

            // A null or empty description shows the no_description string instead.
            if (desc != null && desc != "") {
                itemView.findViewById<TextView>(R.id.tv_item_desc).text = detail.detailDescription
            } else {
                itemView.findViewById<TextView>(R.id.tv_item_desc).text = itemView.context.getString(R.string.no_description)
            }

            // A new adapter and layout manager on each bind means the strip only ever lists this
            // detail's attachments.
            val attachAdapter = TaskAttchAdapter()
            itemView.findViewById<RecyclerView>(R.id.attachment_rv).layoutManager =
                LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.attachment_rv).adapter = attachAdapter

            val mScrollTouchListener = object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    val action = e.action
                    when (action) {
                        // Keep the parent from stealing horizontal swipes on the attachment list
                        MotionEvent.ACTION_MOVE -> rv.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    // Returning false leaves the gesture with the attachment RecyclerView, so it
                    // still scrolls and handles taps itself.
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                }

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

                }
            }



            // Remove the listener added by the previous bind before adding this one, then remember
            // it for the next rebind.
            attachTouchListener?.let { itemView.findViewById<RecyclerView>(R.id.attachment_rv).removeOnItemTouchListener(it) }
            itemView.findViewById<RecyclerView>(R.id.attachment_rv).addOnItemTouchListener(mScrollTouchListener)
            attachTouchListener = mScrollTouchListener

            val listAttachment = ArrayList<AttachmentAnnouncement>()
            // Temporary attachments take priority. The single detailDocFile entry is used only
            // when there are none, and nothing is listed when that is empty as well. Spaces in
            // URLs become %20, so ".../my file.pdf" turns into ".../my%20file.pdf".
            if (detail.attachmentsTemp.isNotEmpty()){
                for (t in detail.attachmentsTemp) {
                    // In this case file_name fills both of the first two fields. The single-file
                    // case uses detailDocFile and detailDocFileReal.
                    val temp = AttachmentAnnouncement(t.file_name,t.file_name,t.id,t.url.replace(" ", "%20"),false)
                    listAttachment.add(temp)
                }
            } else {
                if (detail.detailDocFile.isNotEmpty()){
                    listAttachment.add(AttachmentAnnouncement(
                        detail.detailDocFile,
                        detail.detailDocFileReal,
                        detail.id,
                        detail.fileUrl.replace(" ", "%20"),
                        false))
                }
            }

            attachAdapter.setList(listAttachment)
            attachAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                    val fileName = item.file_name
                    val url = item.url


                    val filePath: String
                    // Downloads go into a "WMS" folder under the app-specific external Documents
                    // directory, which is created on first use. Both branches produce the same
                    // path string.
                    val dir = File(itemView.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                    if (!dir.exists()) {
                        dir.mkdirs()
                        filePath = itemView.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                    } else {
                        filePath = itemView.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                    }

                    if (fileName != null) {
                        // The extension is the text after the last dot, so "receipt.final.pdf"
                        // gives "pdf". A name with no dot is returned whole. A null file name
                        // means no download is requested.
                        val extension = fileName.substringAfterLast(".")
                        listener.requestDownload(url, filePath, fileName, extension, view)
                    }

                }

                override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                    val intent = Intent(itemView.context, ImageSliderActivity::class.java)
                    val images = arrayListOf<String>()

                    // Temporary attachments are filtered to those whose URL resolves to an "image"
                    // MIME type. The single-file case adds fileUrl without checking its type.
                    if (detail.attachmentsTemp.isNotEmpty()){
                        for (img in detail.attachmentsTemp) {
                            if(checkFileType(img.url.replace(" ", "%20")) == "image") {
                                images.add(img.url.replace(" ", "%20"))
                            }
                        }
                    } else {
                        images.add(detail.fileUrl.replace(" ", "%20"))
                    }

                    // URLs are encoded the same way as when the list was built, so they compare
                    // equal. indexOf returns -1 when the tapped URL is not in the list, for
                    // example when its type did not resolve to "image".
                    val index = images.indexOf(item.url.replace(" ", "%20"))

                    // The list is sent as a Gson JSON string under "images", with the start
                    // position under "index". ImageSliderActivity has to read the same keys.
                    intent.putExtra("images", Gson().toJson(images))
                    intent.putExtra("index", index)
                    itemView.context.startActivity(intent)
                }

                override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {

                }
            })

        }

    }
}
