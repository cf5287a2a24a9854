/*
 * Hides the rep_image_load indicator whenever a reply image load ends. The rep_no_image layout is
 * shown on failure and hidden on success. Unlike ReplyImageRequestListener, this listener attaches
 * no click handler.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.wang.avi.AVLoadingIndicatorView

class ReplyNoImageRequestListener(private val view: View) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        val imgLoad: AVLoadingIndicatorView = view.findViewById(R.id.rep_image_load)
        imgLoad.visibility = View.GONE
        val imgLayout: LinearLayout = view.findViewById(R.id.rep_no_image)
        imgLayout.visibility = View.VISIBLE
        // Returning false lets Glide still apply its own error handling to the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        val imgLoad: AVLoadingIndicatorView = view.findViewById(R.id.rep_image_load)
        imgLoad.visibility = View.GONE
        val imgLayout: LinearLayout = view.findViewById(R.id.rep_no_image)
        imgLayout.visibility = View.GONE
        // Returning false lets Glide set the loaded drawable on the target itself.
        return false
    }
}
