/*
 * Glide listener that settles the loading state of an announcement thumbnail inside the given item
 * view. The loading indicator is hidden in both outcomes; a failure shows the no-image placeholder
 * and hides the whole image wrapper, while success reveals the full-image view.
 */
package com.solroren.lm.wmsmobile.ui.announcement

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.wang.avi.AVLoadingIndicatorView

class AnnDetailImageListener(
    private val itemView: View
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.noImageAnnouncement).visibility = View.VISIBLE
        itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.GONE
        // Returning false lets Glide carry on with its normal handling, so the target still gets
        // its error placeholder or the loaded drawable.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.fullImageAnnouncement).visibility = View.VISIBLE
        return false
    }
}
