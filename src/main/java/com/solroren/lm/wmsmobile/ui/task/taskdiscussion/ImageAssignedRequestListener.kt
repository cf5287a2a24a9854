/*
 * Glide request listener for the task detail image. In both outcomes it hides the
 * loadImageTaskDetail indicator, and it shows the noImageAssign layout only when the load fails.
 * Both views are looked up in the given root view on every callback.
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

class ImageAssignedRequestListener(private val view: View) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // The !! throws if the root view has no noImageAssign child.
        view.findViewById<LinearLayout>(R.id.noImageAssign)!!.visibility = View.VISIBLE
        view.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
        // Returning false lets Glide go on with its normal failure handling on the target, such as
        // showing any error drawable.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        view.findViewById<LinearLayout>(R.id.noImageAssign)!!.visibility = View.GONE
        view.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
        // False lets Glide put the loaded drawable into the target itself.
        return false
    }
}
