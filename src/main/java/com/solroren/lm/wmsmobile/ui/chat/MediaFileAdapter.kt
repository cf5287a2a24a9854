/*
 * Shows chat media attachments as rows, each with the file name cut from the item's URL, an icon
 * and coloured wrapper picked by extension, and a line with the upper-cased type and the size.
 * setList swaps in a new list and redraws every row. onCreateViewHolder inflates the row layout.
 * Each ViewHolder keeps the layout's own backgrounds, so bindItems can put them back when a reused
 * row shows a file that is neither pdf nor mp3.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataChatMedia

import java.util.Locale

class MediaFileAdapter : RecyclerView.Adapter<MediaFileAdapter.ViewHolder>() {

    /**
     * Only setList assigns this list, replacing it whole.
     */
    private var lists : MutableList<DataChatMedia> = mutableListOf()
    /**
     * Reading this before setOnItemClickListener has run throws, because the property is lateinit.
     */
    lateinit var mClickListener : OnItemClickListener

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns : List<DataChatMedia>){
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // adapter.
        lists = listOfSigns.toMutableList()
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    interface OnItemClickListener{
        fun onClickItem(view : View, item : DataChatMedia, position: Int)
    }
    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_chat_media_file,parent,false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        /**
         * Read once when the holder is built, before any bind, so these are the layout's defaults
         * and not a pdf or mp3 colour left over from a reused row.
         */
        private val defaultIconBackground = itemView.findViewById<ImageView>(R.id.chat_media_file_icon).background
        private val defaultWrapperBackground = itemView.findViewById<LinearLayout>(R.id.chat_media_file_icon_wrapper).background

        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item : DataChatMedia){

            // substringAfterLast returns the whole string when the delimiter is missing. For
            // "files/report.pdf" this gives "pdf" and "report.pdf". The match below is
            // case-sensitive, so "PDF" falls to the default branch.
            val file_extension = item.url.substringAfterLast(".")
            val file_name = item.url.substringAfterLast("/")
            when (file_extension) {
                "pdf" -> {
                    itemView.findViewById<ImageView>(R.id.chat_media_file_icon).setBackgroundResource(R.drawable.ic_attachment_document_white)
                    itemView.findViewById<LinearLayout>(R.id.chat_media_file_icon_wrapper).setBackgroundResource(R.drawable.cornerfull_red_5dp)
                }
                "mp3" -> {
                    itemView.findViewById<ImageView>(R.id.chat_media_file_icon).setBackgroundResource(R.drawable.ic_attachment_audio_white)
                    itemView.findViewById<LinearLayout>(R.id.chat_media_file_icon_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
                }
                else -> {
                    // Restoring the saved backgrounds stops a reused row from keeping the previous
                    // item's red or blue styling.
                    itemView.findViewById<ImageView>(R.id.chat_media_file_icon).background = defaultIconBackground
                    itemView.findViewById<LinearLayout>(R.id.chat_media_file_icon_wrapper).background = defaultWrapperBackground
                }
            }
            itemView.findViewById<TextView>(R.id.chat_media_file_title).text = file_name
            // For a pdf this reads "PDF files • " followed by file_size as given.
            itemView.findViewById<TextView>(R.id.chat_media_file_type_size).text = "${file_extension.uppercase(Locale.getDefault())} files • ${item.file_size}"
        }

        override fun onClick(v: View) {
            when(v.id){
            }
        }
    }
}
