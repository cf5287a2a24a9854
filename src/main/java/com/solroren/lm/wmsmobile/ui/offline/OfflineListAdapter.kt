/*
 * Lists offline records in a RecyclerView and picks one of two row layouts for each item from its
 * isLoading flag. getItemViewType maps the flag to LIST or LOADING, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder casts the holder back using the same flag.
 * Regular rows fill coordinates, place, time, selection background, error text, status and image
 * from the item. They pass taps and long presses to listeners that must be set through the two
 * setters before the user touches a row.
 */
package com.solroren.lm.wmsmobile.ui.offline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import kotlinx.android.synthetic.main.row_offline_item.view.*

class OfflineListAdapter(private val listItem: List<RecordOfflineItem>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // This is lateinit, so it must be set through setOnItemClickListener before any row is tapped,
    // or onClick throws UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener
    // Same rule for long presses: set it through setOnLongClickListener before any row is
    // long-pressed.
    lateinit var mLongClickListener: OnItemLongClickListener

    override fun getItemCount(): Int {
        return listItem.size
    }


    // The cast works only because getItemViewType chose the holder class from this same isLoading
    // flag. If an item's flag changes without notifying the adapter, a recycled holder of the
    // other class makes the cast throw ClassCastException.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItem[position].isLoading) {
            val holderAdd = holder as ViewHolderAdd
            holderAdd.bindItems(listItem[position])
        } else {
            val holderShow = holder as ViewHolder
            holderShow.bindItems(listItem[position])
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, isLoading false gives LIST (1), which uses row_offline_item, and true gives
        // LOADING (0).
        return if (!listItem[position].isLoading) LIST else LOADING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than LIST gets the loading layout.
        if (viewType == LIST) {
            val syswiseView = LayoutInflater.from(parent.context).inflate(
                R.layout.row_offline_item, parent,
                false
            )
            return ViewHolder(syswiseView)
        }else {
            val syswiseView = LayoutInflater.from(parent.context).inflate(
                R.layout.row_offline_loading, parent,
                false
            )
            return ViewHolderAdd(syswiseView)
        }

    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    // Holders are recycled across positions, so the listeners are attached once in init and each
    // bind must reset every view it may have changed.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {

        @SuppressLint("SetTextI18n")
        fun bindItems(item: RecordOfflineItem) {
            // For example, lat "1.5" and long "2.0" display as "1.5, 2.0".
            itemView.lat_long_offline.text = item.lat + ", " + item.long
            // These reset the views that a "Loading" bind hides or shows, so a recycled holder
            // doesn't keep the progress state.
            itemView.offline_item_status.visibility = View.VISIBLE
            itemView.progress_item.visibility = View.GONE
            // An empty location name shows the fixed placeholder text instead.
            if (item.location_name == ""){
                itemView.site_name_offline.text = "No Address"
            } else {
                itemView.site_name_offline.text = item.location_name
            }

            // For example, timezone_id "X" with datetime "D" shows "X, D". An empty id shows only
            // the datetime.
            if (item.timezone_id == ""){
                itemView.gmt_offline.text = item.datetime
            }else{
                itemView.gmt_offline.text = item.timezone_id +", "+item.datetime
            }

            // Both branches set a background, so a recycled row never keeps another item's
            // highlight.
            if (item.isSelected) {
                itemView.dataLayout.setBackgroundResource(R.drawable.cornerfull_blue_secondary)

            } else {
                itemView.dataLayout.setBackgroundResource(R.drawable.cornerfull_white)
            }

            // A non-empty isErrorMsg is shown as text, and an empty one hides the whole wrapper.
            if (item.isErrorMsg != ""){
                itemView.errorMessage.text = item.isErrorMsg
                itemView.errorMessageWrapper.visibility = View.VISIBLE
            } else {
                itemView.errorMessageWrapper.visibility = View.GONE
            }

            // Matching is exact and case-sensitive ("success" but "Pending"). A status matching no
            // branch leaves the status text, colour and detail message as the last item bound to
            // this holder set them.
            when (item.status) {
                "success" -> {
                    itemView.offline_item_status.text = itemView.context.getString(R.string.success)
                    itemView.message_detail_offline.visibility = View.GONE
                    itemView.offline_item_status.setTextColor(Color.parseColor("#009236"))
                }
                "not allowed" -> {
                    itemView.offline_item_status.text = itemView.context.getString(R.string.not_allowed)
                    itemView.message_detail_offline.visibility = View.VISIBLE
                    itemView.message_detail_offline.text = item.status_message
                    itemView.offline_item_status.setTextColor(Color.parseColor("#F89767"))
                }
                "Pending" -> {
                    itemView.offline_item_status.text = itemView.context.getString(R.string.pending)
                    itemView.message_detail_offline.visibility = View.GONE
                    itemView.offline_item_status.setTextColor(Color.parseColor("#F89767"))
                }
                "Loading" -> {
                    // Only visibility changes here, so the text colour stays whatever it was
                    // before.
                    itemView.offline_item_status.text = itemView.context.getString(R.string.loading)
                    itemView.offline_item_status.visibility = View.GONE
                    itemView.message_detail_offline.visibility = View.GONE
                    itemView.progress_item.visibility = View.VISIBLE
                }
                "Failed" -> {
                    itemView.offline_item_status.text = itemView.context.getString(R.string.failed)
                    itemView.message_detail_offline.visibility = View.VISIBLE
                    itemView.message_detail_offline.text = item.status_message
                    itemView.offline_item_status.setTextColor(Color.parseColor("#F44336"))
                }
            }

            // The image comes from the item's uri string. Memory caching is skipped, only the
            // decoded resource is cached on disk, and no fade animation runs.
            val uri = Uri.parse(item.uri)
            Glide.with(itemView.context)
                .load(uri)
                .apply(
                    RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .dontAnimate())
                .into(itemView.offline_image)

        }

        init {
            itemView.dataLayout.setOnClickListener(this)
            itemView.dataLayout.setOnLongClickListener(this)
        }


        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION while the item is being removed or a layout is
            // pending, and the tap is ignored then.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (v.id == R.id.dataLayout) {
                mClickListener.onClickItem(v, listItem[adapterPosition], adapterPosition)
            }
        }

        override fun onLongClick(v: View): Boolean {
            // Returning true in every case consumes the long press, so no click is delivered after
            // it.
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(v, listItem[adapterPosition], adapterPosition)
            return true
        }
    }

    // The listener receives the tapped view, the record at that adapter position and the position
    // itself.
    interface OnItemClickListener {
        fun onClickItem(view: View, item: RecordOfflineItem, position: Int)
    }

    inner class ViewHolderAdd(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: RecordOfflineItem) {

        }

    }

    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: RecordOfflineItem, position: Int)
    }

    companion object{
        /**
         * These values are returned by getItemViewType and compared in onCreateViewHolder.
         */
        const val LIST = 1
        const val LOADING = 0
    }



}
