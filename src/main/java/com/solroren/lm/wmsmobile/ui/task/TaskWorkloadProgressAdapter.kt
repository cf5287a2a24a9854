/*
 * Draws one row per TaskWorkload: a vertical progress bar whose height scales with the item's
 * total against maxTotal, and an avatar image that falls back to the user's initial. setList swaps
 * in a new list and redraws every row, and onBindViewHolder passes each item to
 * ViewHolder.bindItems. Clicks that reach ViewHolder.onClick from the options_menu view go to
 * mClickListener. setOnItemClickListener must therefore be called before any such click.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.solroren.lm.wmsmobile.data.model.TaskWorkload
import com.solroren.lm.wmsmobile.utilities.AppInfo

/**
 * maxTotal is the shared denominator for every row's bar height.
 */
class TaskWorkloadProgressAdapter(private val maxTotal: Int):RecyclerView.Adapter<TaskWorkloadProgressAdapter.ViewHolder>  () {

    private var lists = mutableListOf<TaskWorkload>()
    /**
     * This is lateinit, so reading it before setOnItemClickListener runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    //Pass the interface and item and position
    interface OnItemClickListener {  fun onClickItem(view: View, item: TaskWorkload, position: Int)}
    override fun getItemCount(): Int { return lists.size}

    // This is where you give the adapter the list data
    fun setList(listOfSigns: List<TaskWorkload>) {
        // toMutableList copies the caller's list, so later changes to that list do not reach the
        // adapter until setList is called again.
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }
    // This is where you pass the click listener
    fun setOnItemClickListener(aClickListener: OnItemClickListener) { mClickListener = aClickListener}

    // Inherit Abstract Methods
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    // This is where you inflate the Row XML File
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v= LayoutInflater.from(parent.context).inflate(R.layout.row_task_workload_progress,parent,false)
        return ViewHolder(v)
    }

    // ViewHolder inherits the View Properties
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        override fun onClick(v: View) {
            // NO_POSITION means the holder is no longer tied to a row, and indexing lists with it
            // would fail.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.options_menu -> mClickListener.onClickItem(itemView, lists[adapterPosition],adapterPosition)
            }
        }
        // bind the data to the view components
        fun bindItems(item: TaskWorkload) {
            val itemView=itemView

            // The total is turned into a percentage of maxTotal; for example, total 30 with
            // maxTotal 120 gives 25.0, so the bar is 175 × 0.25 = 43.75 dp tall.
            val number = ((item.total.toDouble() / maxTotal) * 100)
            // NaN (0/0) or under one percent, such as total 1 of 200 giving 0.5, gets a fixed 10
            // dp so the bar stays visible.
            if (number.isNaN() || number < 1) {
                // This changes the bar's existing layout params object in place rather than
                // assigning a new one.
                val layoutParams: ViewGroup.LayoutParams = itemView.findViewById<ProgressBar>(R.id.vertical_progressbar).getLayoutParams()
                layoutParams.height = AppInfo.dpToPx(itemView, 10.0f)
            } else {
                val layoutParams: ViewGroup.LayoutParams = itemView.findViewById<ProgressBar>(R.id.vertical_progressbar).getLayoutParams()
                layoutParams.height = AppInfo.dpToPx(itemView, (175*(number / 100)).toFloat())
            }


            itemView.findViewById<ProgressBar>(R.id.vertical_progressbar).progress = item.progress.toInt()
            // The first letter of u_name, upper-cased, is the fallback avatar text, and an empty
            // name shows "N".
            if(item.u_name != ""){
                itemView.findViewById<TextView>(R.id.noImageText).text = item.u_name.take(1).toUpperCase()
            }else{
                itemView.findViewById<TextView>(R.id.noImageText).text = "N"
            }

            // If anything below throws, the catch hides the image view and shows the initial
            // placeholder instead.
            try {
                itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.VISIBLE
                if(item.u_image.isNotEmpty()) {
                    // The image is loaded circle-cropped and skips the memory cache, so each bind
                    // loads it again.
                    Glide.with(itemView.context).load(item.u_image)
                        .apply(RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH))
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                            ): Boolean {
                                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                                // Returning false lets Glide go on with its own handling of the
                                // target after the placeholder is shown.
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                                isFirstResource: Boolean ): Boolean {
                                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE
                                return false
                            }

                        })
                        .into(itemView.findViewById<ImageView>(R.id.imageAssign))
                } else {
                    // Clearing cancels any load still pending from a row this recycled holder
                    // showed before, so an old avatar cannot appear here.
                    Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.imageAssign))
                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
            }

        }
    }
}
