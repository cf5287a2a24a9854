/*
 * A Glide listener for a discussion reply's image that replaces the loading spinner with a result
 * once the load settles. On failure it shows the rep_url_no_image placeholder. On success it hides
 * both the spinner and the placeholder, and it makes rep_url_image open the image dialog for
 * discussion.url.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskDiscussion

class ReplyImageRequestListener(private val view: View, private val fragment: TaskDiscussionFragment, private val discussion: TaskDiscussion) :
    RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        view.findViewById<ProgressBar>(R.id.rep_url_load_image).visibility = View.GONE
        view.findViewById<ImageView>(R.id.rep_url_no_image).visibility = View.VISIBLE
        // Returning false leaves Glide to apply its own failure handling to the target after this.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        view.findViewById<ProgressBar>(R.id.rep_url_load_image).visibility = View.GONE
        view.findViewById<ImageView>(R.id.rep_url_no_image).visibility = View.GONE
        // This listener attaches the click handler only after a successful load, so tapping opens
        // the dialog only for an image that actually loaded.
        view.findViewById<ImageView>(R.id.rep_url_image).setOnClickListener {
            fragment.openImageDialog(discussion.url)
        }
        return false
    }
}
