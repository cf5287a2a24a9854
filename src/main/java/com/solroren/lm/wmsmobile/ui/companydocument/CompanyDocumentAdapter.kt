/*
 * Shows a list of DataDocument rows in a RecyclerView, each with a title, department, description,
 * formatted submit date, an underlined file label and one of four download-state views.
 * onCreateViewHolder inflates row_company_document, and onBindViewHolder hands the document at
 * that position to the inner ViewHolder to fill in. Taps on a row's file area go back out through
 * the OnItemClickListener given to setOnItemClickListener. Binding and click handling both index
 * the same list passed to the constructor.
 */
package com.solroren.lm.wmsmobile.ui.companydocument

import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataDocument
import com.solroren.lm.wmsmobile.utilities.DateUtils
import kotlinx.android.synthetic.main.row_company_document.view.*

class CompanyDocumentAdapter(private val documents: List<DataDocument>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Assigned only through setOnItemClickListener. A tap on a file area before that reads an
    // uninitialized lateinit property and throws.
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount(): Int {
        return documents.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's inner
        // ViewHolder.
        holder as ViewHolder
        holder.bindItems(documents[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.row_company_document, parent, false))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            // Only wrapper_file is wired to this listener, so onClick only receives taps from that
            // view.
            itemView.wrapper_file.setOnClickListener(this)
        }


        @SuppressLint("SetTextI18n")
        fun bindItems(document: DataDocument) {
            with(itemView){

                // is_request_download picks which one of the four status views is visible: an
                // empty string shows the download icon, and loading, success and failed show the
                // matching view. Any other value leaves the four visibilities as they were.
                when (document.is_request_download) {
                    "" -> {
                        fileDownloadIcon.visibility = View.VISIBLE
                        fileDownloadLoading.visibility = View.GONE
                        fileDownloadSuccess.visibility = View.GONE
                        fileDownloadError.visibility = View.GONE
                    }
                    "loading" -> {
                        fileDownloadIcon.visibility = View.GONE
                        fileDownloadLoading.visibility = View.VISIBLE
                        fileDownloadSuccess.visibility = View.GONE
                        fileDownloadError.visibility = View.GONE
                    }
                    "success" -> {
                        fileDownloadIcon.visibility = View.GONE
                        fileDownloadLoading.visibility = View.GONE
                        fileDownloadSuccess.visibility = View.VISIBLE
                        fileDownloadError.visibility = View.GONE
                    }
                    "failed" -> {
                        fileDownloadIcon.visibility = View.GONE
                        fileDownloadLoading.visibility = View.GONE
                        fileDownloadSuccess.visibility = View.GONE
                        fileDownloadError.visibility = View.VISIBLE
                    }
                }

                // Converts created_at from the yyyy-MM-dd HH:mm:ss form into a weekday, day, month
                // and year label.
                tvDateSubmit.text = DateUtils.parse(
                    document.created_at,
                    "yyyy-MM-dd HH:mm:ss",
                    "EEE, dd MMM yyyy"
                )
                tvComDocTitle.text = document.name
                tvForDoc.text = document.department
                tvDescriptionDoc.text = document.description
                // An empty file_url labels the row as a zip file. Otherwise the file name is
                // shown, or the no-file-name string when the name is empty.
                if (document.file_url != ""){
                    tvFilename.text = if (document.file_name != "") document.file_name else context.getString(R.string.no_file_name)
                }else{
                    tvFilename.text = context.getString(R.string.zip_file)
                }
                // ORs in the underline flag so the paint flags already set on the view are kept.
                tvFilename.paintFlags = tvFilename.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG
            }
        }

        override fun onClick(v: View) {
            // NO_POSITION is reported when the holder has no adapter position, and indexing
            // documents with it would throw, so such taps are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.wrapper_file -> {
                    mClickListener.onClickFile(v, documents[adapterPosition],adapterPosition)
                }
            }
        }
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickFile(view: View, item: DataDocument, position: Int)
    }
}
