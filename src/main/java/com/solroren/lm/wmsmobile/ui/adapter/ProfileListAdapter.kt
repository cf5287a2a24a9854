/*
 * Shows a list of Profile records as rows of row_profile_list, one row per element, in list order.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the element at that position to
 * ViewHolder.bindItems. bindItems fills three text fields and then handles the avatar area. There,
 * a Glide request listener switches between a loading indicator and a no-image placeholder. The
 * adapter never changes the list, and the row count is read from its size on each call.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.solroren.lm.wmsmobile.data.model.Profile
import com.wang.avi.AVLoadingIndicatorView

class ProfileListAdapter(
        private val profiles: List<Profile>,
        private val context: Context
) : RecyclerView.Adapter<ProfileListAdapter.ViewHolder>() {
    /**
     * The row count is the list size at the time of the call, so an empty list gives no rows.
     */
    override fun getItemCount(): Int {
        return profiles.size
    }

    override fun onBindViewHolder(holder: ProfileListAdapter.ViewHolder, position: Int) {
        holder.bindItems(profiles[position])
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. The parent is still
     * passed so the layout's own params are applied.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileListAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_profile_list, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A null uImage makes the !! throw. That exception, and any other thrown inside the try,
         * lands in the catch, which hides the image view and leaves the indicator and placeholder
         * as they were.
         */
        fun bindItems(profile: Profile) {
            itemView.findViewById<TextView>(R.id.tvProfileName).text = profile.uName
            itemView.findViewById<TextView>(R.id.tvPosition).text = profile.uPosition
            itemView.findViewById<TextView>(R.id.tvDepartment).text = profile.uDepartment
            try {
                if (profile.uImage!!.isNotEmpty()) {
                    itemView.findViewById<ImageView>(R.id.imageProfile).visibility = View.VISIBLE
                    // The request uses a circle crop, no animation and high priority. Because the
                    // memory cache is skipped, each bind goes past it to the disk cache or the
                    // source.
                    Glide.with(itemView.context).load(profile.uImage)
                            .apply(RequestOptions().circleCrop().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH))
                            .listener(object : RequestListener<Drawable?> {
                                // Returning false lets Glide go on to set the drawable into the
                                // ImageView itself; the listener only hides the indicator and the
                                // placeholder.
                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageProfile).visibility = View.GONE
                                    itemView.findViewById<LinearLayout>(R.id.noImageProfile).visibility = View.GONE
                                    return false
                                }

                                // On failure the indicator is hidden and the placeholder is shown.
                                // Returning false keeps Glide's usual failure handling for the
                                // target.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageProfile).visibility = View.GONE
                                    itemView.findViewById<LinearLayout>(R.id.noImageProfile).visibility = View.VISIBLE
                                    return false
                                }
                            }).into(itemView.findViewById<ImageView>(R.id.imageProfile))
                } else {
                    // An empty image string skips the load entirely and goes straight to the
                    // placeholder state.
                    itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageProfile).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.noImageProfile).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                itemView.findViewById<ImageView>(R.id.imageProfile).visibility = View.GONE
            }
        }
    }
}
