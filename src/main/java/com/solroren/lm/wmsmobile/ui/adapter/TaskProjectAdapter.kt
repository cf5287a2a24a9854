/*
 * Shows a list of projects. Each row shows the name, member count, a private or public label with
 * its icon, and either the project image or a coloured tile with the name's first letter.
 * bindItems chooses between image and tile: a non-empty image URL starts a Glide load, and its
 * listener hides the loading view and shows the tile only on failure. The tile colour comes from
 * projectColor, or a fixed default colour when that is empty. A tap on taskLayout reports the
 * project and its position to the OnItemClickListener, which must be set through
 * setOnItemClickListener first.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskProject
import kotlinx.android.synthetic.main.row_task_project.view.*

class TaskProjectAdapter(private val projects: List<TaskProject>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // This is lateinit, so a tap before setOnItemClickListener throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener: TaskProjectAdapter.OnItemClickListener

    override fun getItemCount(): Int {
        return projects.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates this ViewHolder.
        val itemHolder = holder as ViewHolder

        itemHolder.bindItems(projects[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_task_project, parent, false)

        return ViewHolder(v)
    }

    fun setOnItemClickListener(aClickListener: TaskProjectAdapter.OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: TaskProject, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.taskLayout.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(project: TaskProject) {
            itemView.tvTaskName.text = project.projectName
            // The count and label are joined with a space; for example, a count of 5 gives "5 "
            // followed by the R.string.members text.
            itemView.tvMember.text = project.totalMember.toString()+" "+itemView.context.getString(R.string.members)

            // Only these two exact strings set the views; any other type leaves tvType and both
            // icons unchanged by this bind.
            when (project.projectType) {
                "PRIVATE" -> {
                    itemView.tvType.text = itemView.context.getString(R.string.private_text)
                    itemView.iconPrivate.visibility = View.VISIBLE
                    itemView.iconPublic.visibility = View.GONE
                }
                "PUBLIC" -> {
                    itemView.tvType.text = itemView.context.getString(R.string.public_text)
                    itemView.iconPublic.visibility = View.VISIBLE
                    itemView.iconPrivate.visibility = View.GONE
                }
            }

            // Set on every bind so the tile is ready whenever the image is missing or fails; an
            // empty name gives an empty letter.
            itemView.noImageText.text = project.projectName.take(1).toUpperCase()
            try {
                // A null projectImage throws NullPointerException here, and the catch below turns
                // it into the tile fallback, so null and empty both end with the tile shown.
                if (project.projectImage!!.isNotEmpty()) {
                    // Made visible before loading because an earlier bind of this recycled view
                    // may have hidden it in the catch block.
                    itemView.imageTask!!.visibility = View.VISIBLE
                    // CenterCrop runs before RoundedCorners(16), so the image fills the view first
                    // and then has its corners rounded by 16 pixels; the memory cache is skipped
                    // and the request gets high priority.
                    Glide.with(itemView.context)
                        .load(project.projectImage )
                        .apply(
                            RequestOptions()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .transforms(CenterCrop(), RoundedCorners(16))
                                .priority(Priority.HIGH)
                        )
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // On failure the loading view is hidden and the tile shown, and
                                // returning false lets Glide still apply its own error handling to
                                // imageTask.
                                itemView.loadImageTask!!.visibility = View.GONE
                                itemView.noImageTask!!.visibility = View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // On success both the loading view and the tile are hidden, so
                                // only the image shows.
                                itemView.loadImageTask!!.visibility = View.GONE
                                itemView.noImageTask!!.visibility = View.GONE
                                return false
                            }
                        })
                        .into(itemView.imageTask!!)
                } else {
                    itemView.loadImageTask!!.visibility = View.GONE
                    itemView.noImageTask!!.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                itemView.imageTask!!.visibility = View.GONE
                itemView.loadImageTask!!.visibility = View.GONE
                itemView.noImageTask!!.visibility = View.VISIBLE
            }

            // projectColor goes to Color.parseColor unchanged, so it must be a colour string that
            // method accepts, such as "#RRGGBB".
            if (project.projectColor != "" ) {
                itemView.noImageTaskBg.setBackgroundColor(Color.parseColor(project.projectColor))
            }else {
                itemView.noImageTaskBg.setBackgroundColor(Color.parseColor("#F9A825"))
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.taskLayout -> {
                    // The position is read once and checked against NO_POSITION (-1), so a row
                    // that is being removed never indexes projects.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        mClickListener.onClickItem(v, projects[position], position)
                    }
                }
            }
        }
    }
}
