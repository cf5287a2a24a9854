/*
 * Binds a list of TaskProject objects to grid cells, each showing a privacy badge, a favorite
 * icon, a cover image loaded with Glide or a grey placeholder, and a horizontal member list fed
 * with up to five members. onCreateViewHolder inflates the row and builds the inner ViewHolder,
 * whose init hooks three click targets; onBindViewHolder hands the project at that position to
 * bindItems. Clicks go to the OnItemClickListener stored by setOnItemClickListener. The adapter
 * reads the same ArrayList it was given, so projects the caller adds appear only once updateList
 * notifies the insertion.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskProject
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import kotlinx.android.synthetic.main.row_task_project_grid.view.*

class TaskProjectGridAdapter (val context: Context, private val projects: ArrayList<TaskProject>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Being lateinit, reading it before setOnItemClickListener throws
    // UninitializedPropertyAccessException, which onClick would do on the first tap.
    lateinit var mClickListener: OnItemClickListener

    // Each callback has an empty default body, so an implementer overrides only the events it
    // handles.
    interface OnItemClickListener {
        fun onClickFavorite(view: View, item: TaskProject) {}
        fun onClickMore(view: View, item: TaskProject) {}
        fun onClickItem(view: View, item: TaskProject) {}

    }

    override fun getItemCount(): Int {
        return projects.size
    }

    // The project's id, converted with toLong, serves as the row's item id.
    override fun getItemId(position: Int): Long {
        return projects[position].projectId.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only this inner ViewHolder type.
        val viewHolder = holder as ViewHolder
        val item = projects[position]
        viewHolder.bindItems(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_task_project_grid, parent, false)
        vh = ViewHolder(view)
        return vh
    }


    inner class ViewHolder(itemView: android.view.View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        @SuppressLint("DefaultLocale")
        fun bindItems(project: TaskProject) {
            // Only the exact strings PRIVATE and PUBLIC show a badge; any other value, including a
            // different case, hides the wrapper so a recycled row drops its old badge.
            if (project.projectType == "PRIVATE") {
                itemView.project_privacy_wrapper.visibility = View.VISIBLE
                itemView.project_privacy_iv.setBackgroundResource(R.drawable.ic_lock_green_14dp)
            } else if (project.projectType == "PUBLIC") {
                itemView.project_privacy_wrapper.visibility = View.VISIBLE
                itemView.project_privacy_iv.setBackgroundResource(R.drawable.ic_globe_green_14dp)
            } else {
                itemView.project_privacy_wrapper.visibility = View.GONE
            }


            itemView.project_title_tv.text = project.projectName

            // A favorite value of 1 shows the filled icon; every other value shows the unfavorite
            // one.
            if (project.favorite == 1) {
                itemView.project_favorite_icon.setBackgroundResource(R.drawable.ic_favorite)
            } else {
                itemView.project_favorite_icon.setBackgroundResource(R.drawable.ic_unfavorite)
            }

            try {
                if (project.projectImage.isNotEmpty()){
                    itemView.project_image_iv.visibility = View.VISIBLE
                    itemView.project_no_image.visibility = View.GONE
                    itemView.project_image_bg.setBackgroundResource(R.drawable.cornerfull_white_top_12dp)
                    // Skipping the memory cache makes each bind load the image again, and
                    // FitCenter scales the whole image to fit inside the view without cropping.
                    val options = RequestOptions().dontAnimate().skipMemoryCache(true).transforms(FitCenter()).priority(
                        Priority.HIGH)
                    Glide.with(itemView.context)
                        .load(project.projectImage)
                        .apply(options)
                        .listener(object : RequestListener<Drawable> {
                            // Both callbacks hide the loading indicator and return false, which
                            // lets Glide go on to set the loaded drawable or its failure handling
                            // on the target as usual.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.project_image_load.visibility = View.GONE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.project_image_load.visibility = View.GONE
                                return false
                            }

                        })
                        .into(itemView.project_image_iv)
                } else {
                    itemView.project_no_image.visibility = View.VISIBLE
                    itemView.project_image_bg.setBackgroundResource(R.drawable.cornerfull_grey_top_12dp)
                    itemView.project_image_iv.visibility = View.GONE
                    itemView.project_image_load.visibility = View.GONE
                }
            } catch (ex: Exception) {
                // Any exception thrown while setting up the image falls back to the same grey
                // placeholder state as an empty image string.
                itemView.project_no_image.visibility = View.VISIBLE
                itemView.project_image_bg.setBackgroundResource(R.drawable.cornerfull_grey_top_12dp)
                itemView.project_image_iv.visibility = View.GONE
                itemView.project_image_load.visibility = View.GONE
            }

            val members = project.members

            if (members != null && members.isNotEmpty()) {
                // Only the first five members are shown in the stack
                val miliators: ArrayList<DetailMember> = arrayListOf()
                // The loop visits every member but keeps indexes 0 to 4; for example, 8 members
                // give the stack adapter 5 members, the total 8 and the limit 5.
                members.forEachIndexed { inx, i ->
                    if (inx < 5) {
                        miliators.add(i)
                    }
                }

                val mStack = StackMemberAdapter(
                    miliators,
                    members.size,
                    5
                )
                // A new layout manager is made on every bind; reverseLayout together with
                // stackFromEnd lays the items out from the end of the row in reverse order.
                val layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
                layoutManager.reverseLayout = true
                layoutManager.stackFromEnd = true
                itemView.project_member_rv.layoutManager = layoutManager
                itemView.project_member_rv.adapter = mStack
            } else {
                // Clearing the adapter keeps a recycled row from still showing the members of the
                // project it displayed before.
                itemView.project_member_rv.adapter = null
            }
        }

        /**
         * The holder itself listens on the whole card, the more button and the favorite button,
         * registered once per created view rather than on each bind.
         */
        init {
            itemView.project_root_layout.setOnClickListener(this)
            itemView.project_more_btn.setOnClickListener(this)
            itemView.project_favorite_btn.setOnClickListener(this)

        }

        override fun onClick(v: View) {
            // NO_POSITION means the holder has no current adapter position, for example while its
            // row is being removed, so the click is dropped instead of indexing the list with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when(v.id) {
                R.id.project_root_layout -> {
                    // The project is read at click time from adapterPosition, so it matches the
                    // row's current place after insertions.
                    mClickListener.onClickItem(v, projects[adapterPosition])
                }

                R.id.project_more_btn -> {
                    mClickListener.onClickMore(v, projects[adapterPosition])
                }
                R.id.project_favorite_btn -> {
                    mClickListener.onClickFavorite(v, projects[adapterPosition])
                }
                else -> {

                }
            }
        }

    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    // Only notifies that the last index of the backing list is new; the caller must already have
    // appended the project to the list passed to the constructor.
    fun updateList(item: TaskProject) {
        notifyItemInserted(projects.size - 1)
    }

}
