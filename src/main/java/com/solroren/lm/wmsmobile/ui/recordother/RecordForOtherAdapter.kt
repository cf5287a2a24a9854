/*
 * Shows a list of RecordSelected rows in a RecyclerView, each with a name, an upload status, an
 * optional photo, an editable remark and a nested attachment list. setList or removeItem changes
 * the backing list and redraws every row, and bindItems maps each item's flags and messageResponse
 * onto view visibility. Clicks, long clicks and remark focus go from ViewHolder to three lateinit
 * listeners. These must be set through the setters before the user touches a row, or the first
 * callback throws UninitializedPropertyAccessException. Remark edits and attachment deletions
 * write straight into lists, so the host can read its current state from there.
 */
package com.solroren.lm.wmsmobile.ui.recordother

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.solroren.lm.wmsmobile.data.model.RecordSelected
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.wang.avi.AVLoadingIndicatorView

class RecordForOtherAdapter(): RecyclerView.Adapter<RecordForOtherAdapter.ViewHolder>() {

    /**
     * setList replaces this with a new mutable copy, but the RecordSelected objects are shared
     * with the caller, so remark and attachment edits made here show up in the caller's objects
     * too.
     */
    var lists : MutableList<RecordSelected> = mutableListOf()
    /**
     * Used without an isInitialized check in onClick, onLongClick and onFocusChange, so each
     * listener must be assigned before rows can receive input.
     */
    lateinit var mClickListener: RecordForOtherAdapter.OnItemClickListener
    lateinit var mLongClickListener: RecordForOtherAdapter.OnItemLongClickListener
    lateinit var mFocusListener: RecordForOtherAdapter.OnItemFocusListener

    /**
     * Called on both gaining and losing focus, since the hasFocus flag is not passed on.
     */
    interface OnItemFocusListener {
        fun onFocusEditText(view: View, position: Int)

    }

    /**
     * Each callback receives the row's itemView rather than the tapped child, plus the item and
     * its current adapter position.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: RecordSelected, position: Int)
        fun onClickRemove(view: View, item: RecordSelected, position: Int)
        fun onClickPhoto(view: View, item: RecordSelected, position: Int)
        fun onClickAttachment(view: View, item: RecordSelected, position: Int)
    }

    /**
     * Unlike the click callbacks, this receives the tapped view (dataLayout) rather than itemView.
     */
    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: RecordSelected, position: Int)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordForOtherAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_record_selected, parent, false))
    }

    override fun onBindViewHolder(holder: RecordForOtherAdapter.ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun getItemCount(): Int = lists.size

    /**
     * Removes the first element equal to item by RecordSelected.equals. If none matches, nothing
     * is removed, but every row is still redrawn.
     */
    fun removeItem(item: RecordSelected) {
        lists.remove(item)
        notifyDataSetChanged()
    }

    fun setList(listOfSigns: List<RecordSelected>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnFocusListener(aClickListener: RecordForOtherAdapter.OnItemFocusListener) {
        mFocusListener = aClickListener
    }

    fun setOnItemClickListener(aClickListener: RecordForOtherAdapter.OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: RecordForOtherAdapter.OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    /**
     * Child listeners are wired once in init, while bindItems runs again on every rebind of a
     * recycled holder, so all per-item state must be reset there.
     */
    inner class ViewHolder (itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener,
            View.OnFocusChangeListener, View.OnLongClickListener {
        /**
         * Keeps the watcher added by the last bind so the next bind can detach it. Otherwise
         * watchers would pile up on a recycled EditText.
         */
        private var remarkWatcher: TextWatcher? = null
        init {
            itemView.findViewById<RelativeLayout>(R.id.takePhotoBtn).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvAttachBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.removeListBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)
            itemView.findViewById<EditText>(R.id.etRemark).onFocusChangeListener = this
        }
        @SuppressLint("SetTextI18n")
        fun bindItems(item : RecordSelected) {
            itemView.run {
                findViewById<TextView>(R.id.tvEmployeeNameId).text = item.name.toString()

                // The attach button is shown only for activity records, so onClickAttachment can
                // fire only for them.
                findViewById<TextView>(R.id.tvAttachBtn).visibility = if(item.isActivityRecord) VISIBLE else GONE

                findViewById<LinearLayout>(R.id.wrapperProgress).visibility = if(item.isLoading) VISIBLE else GONE
                findViewById<TextView>(R.id.tvProgress).text = item.message
                // Four known status values set the progress icons and the remove button. For
                // example, "loading" and "success" hide remove, while "failed" and "" show it. Any
                // other value leaves the visibilities from the row's previous bind.
                when(item.messageResponse) {
                    "loading" -> {
                        findViewById<AVLoadingIndicatorView>(R.id.loadProgress).visibility = VISIBLE
                        findViewById<ImageView>(R.id.successProgress).visibility = GONE
                        findViewById<ImageView>(R.id.failedProgress).visibility = GONE
                        findViewById<LinearLayout>(R.id.removeListBtn).visibility = GONE
                    }
                    "success" ->  {
                        findViewById<AVLoadingIndicatorView>(R.id.loadProgress).visibility = GONE
                        findViewById<ImageView>(R.id.successProgress).visibility = VISIBLE
                        findViewById<ImageView>(R.id.failedProgress).visibility = GONE
                        findViewById<LinearLayout>(R.id.removeListBtn).visibility = GONE
                    }
                    "failed" -> {
                        findViewById<AVLoadingIndicatorView>(R.id.loadProgress).visibility = GONE
                        findViewById<ImageView>(R.id.successProgress).visibility = GONE
                        findViewById<ImageView>(R.id.failedProgress).visibility = VISIBLE
                        findViewById<LinearLayout>(R.id.removeListBtn).visibility = VISIBLE
                    }
                    "" -> {
                        findViewById<AVLoadingIndicatorView>(R.id.loadProgress).visibility = GONE
                        findViewById<ImageView>(R.id.successProgress).visibility = GONE
                        findViewById<ImageView>(R.id.failedProgress).visibility = GONE
                        findViewById<LinearLayout>(R.id.removeListBtn).visibility = VISIBLE
                    }
                }
                // Runs after the status block, so a selected row hides the remove button even when
                // its status is "failed" or "". Being unselected leaves the button as the status
                // block set it.
                if(item.isSelected) {
                    findViewById<LinearLayout>(R.id.dataLayout).setBackgroundResource(R.drawable.cornerfull_blue_secondary)
                    findViewById<LinearLayout>(R.id.removeListBtn).visibility = GONE
                } else {
                    findViewById<LinearLayout>(R.id.dataLayout).setBackgroundResource(R.drawable.cornerfull_white)
                }
                // Reapplied after setBackgroundResource because setting a background drawable can
                // replace the view's padding with the drawable's own. The values are raw pixels,
                // not dp.
                findViewById<LinearLayout>(R.id.dataLayout).setPadding(36,36,36, 36)

                if(item.image != "") {
                    // Skips the memory cache but keeps the transformed result on disk, then
                    // center-crops and rounds the corners by 16 px.
                    Glide.with(context)
                            .load(item.image) // image url
                            .apply(RequestOptions()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .transforms(CenterCrop(), RoundedCorners(16))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .priority(Priority.HIGH)
                            )  // cache settings
                            .listener(object : RequestListener<Drawable> {
                                // On failure the row falls back to the take-photo prompt.
                                // Returning false lets Glide go on to its normal failure handling
                                // on the target.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    findViewById<RelativeLayout>(R.id.containerTakePhoto).visibility = VISIBLE
                                    findViewById<LinearLayout>(R.id.editImage).visibility = GONE
                                    return false

                                }

                                // Returning false lets Glide still put the drawable into
                                // recordImage. The listener only swaps the take-photo prompt for
                                // the edit controls.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    findViewById<RelativeLayout>(R.id.containerTakePhoto).visibility = GONE
                                    findViewById<LinearLayout>(R.id.editImage).visibility = VISIBLE
                                    return false

                                }
                            })
                            .into(findViewById<ImageView>(R.id.recordImage))
                } else {
                    // Cancels any request still pending on this recycled ImageView, so an image
                    // from an earlier row cannot arrive late, and resets the view.
                    Glide.with(context).clear(findViewById<ImageView>(R.id.recordImage))
                    findViewById<RelativeLayout>(R.id.containerTakePhoto).visibility = VISIBLE
                    findViewById<LinearLayout>(R.id.editImage).visibility = GONE
                }
                // Detached before setText so the old watcher does not fire for the programmatic
                // text change.
                findViewById<EditText>(R.id.etRemark).removeTextChangedListener(remarkWatcher)
                findViewById<EditText>(R.id.etRemark).setText(item.remark)

                findViewById<EditText>(R.id.etRemark).addTextChangedListener (object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    // Writes every keystroke into the item at the position current at edit time,
                    // not the item captured at bind. The NO_POSITION check skips edits while the
                    // holder has no valid position.
                    override fun onTextChanged(str: CharSequence?, start: Int, before: Int, count: Int) {
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            lists[adapterPosition].remark = str.toString()
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }

                }.also { remarkWatcher = it })
                // A fresh nested adapter is built on every bind. Rows with no attachments hide the
                // nested list instead.
                if(item.attachment.size > 0) {
                    val adapter = AttachmentListAdapter()
                    findViewById<RecyclerView>(R.id.rvRecordSelected).visibility = VISIBLE
                    findViewById<RecyclerView>(R.id.rvRecordSelected).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    findViewById<RecyclerView>(R.id.rvRecordSelected).adapter = adapter
                    adapter.setList(item.attachment)
                    adapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
                        // Removes the attachment from the outer row's list and redraws the whole
                        // outer list, which rebuilds this nested adapter. For example, deleting
                        // the only attachment leaves size 0, so the rebind hides rvRecordSelected.
                        override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                            if (adapterPosition == RecyclerView.NO_POSITION) return
                            lists[adapterPosition].attachment.remove(item)
                            notifyDataSetChanged()
                        }
                    })
                } else {
                    findViewById<RecyclerView>(R.id.rvRecordSelected).visibility = GONE
                }
            }

        }

        /**
         * The NO_POSITION check stops lists from being indexed with -1 for a row that has been
         * removed but not yet laid out again.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when(v.id) {
                R.id.takePhotoBtn -> {
                    mClickListener.onClickPhoto(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.dataLayout -> {
                    mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.removeListBtn -> {
                    mClickListener.onClickRemove(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.tvAttachBtn -> {
                    mClickListener.onClickAttachment(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * This has no NO_POSITION check, so the focus listener can receive -1.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            when(v.id) {
                R.id.etRemark -> {
                    mFocusListener.onFocusEditText(itemView, adapterPosition)
                }
            }
        }

        /**
         * Returning true consumes the long press, so no ordinary click follows it.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(
                    v, lists[adapterPosition], adapterPosition
            )
            return true
        }
    }
}
