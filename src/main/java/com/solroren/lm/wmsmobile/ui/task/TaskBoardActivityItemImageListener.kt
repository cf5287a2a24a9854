/*
 * Glide request listener that shows the noImageAssign placeholder inside the given view when a
 * load fails and hides it when the image is ready. Both callbacks return false, so Glide still
 * handles the target itself.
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

class TaskBoardActivityItemImageListener(private val view: View) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable?>?,
        isFirstResource: Boolean
    ): Boolean {
        // The !! throws a NullPointerException if the view has no noImageAssign layout.
        val layout = view.findViewById<LinearLayout>(R.id.noImageAssign)!!
        layout.visibility = View.VISIBLE
        return false
    }
    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable?>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // The same lookup and null assertion as the failure path, but here the placeholder is
        // hidden.
        val layout = view.findViewById<LinearLayout>(R.id.noImageAssign)!!
        layout.visibility = View.GONE
        return false
    }
}
