/*
 * Glide request listener that shows the noAddImageAssign placeholder inside the given view when an
 * image load fails and hides it once the image is ready. The layout is looked up on every
 * callback. Neither method consumes the event, so Glide's own handling still runs.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R

class TaskBoardActivityImageAddListener(private val view: View) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable?>?,
        isFirstResource: Boolean
    ): Boolean {
        val assigneeLayout = view.findViewById<LinearLayout>(R.id.noAddImageAssign)
        assigneeLayout.visibility = View.VISIBLE
        // Returning false lets Glide apply its own error handling to the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable?>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        val assigneeLayout = view.findViewById<LinearLayout>(R.id.noAddImageAssign)
        assigneeLayout.visibility = View.GONE
        // Returning false lets Glide set the loaded drawable on the target itself.
        return false
    }
}
