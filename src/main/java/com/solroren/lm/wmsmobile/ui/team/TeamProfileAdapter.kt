/*
 * Shows team member Profile records as rows of a RecyclerView. setList copies the given list and
 * redraws every row, onCreateViewHolder inflates row_profile, and onBindViewHolder passes the
 * Profile at that position to ViewHolder.bindItems. bindItems copies the text fields into the
 * row's views and loads the photo through Glide as a circle. A tap on a loaded photo opens
 * LeaveAttachmentImage with the image URL and a title.
 */
package com.solroren.lm.wmsmobile.ui.team

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Profile
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import kotlinx.android.synthetic.main.row_profile.view.*

class TeamProfileAdapter: RecyclerView.Adapter<TeamProfileAdapter.ViewHolder>() {

    // Replaced as a whole by setList, and starts empty, so getItemCount returns 0 until the first
    // call.
    private var lists: MutableList<Profile> = mutableListOf()

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<Profile>) {
        // toMutableList builds a new list, so later changes to the caller's list do not reach the
        // adapter until setList runs again.
        lists = listOfSigns.toMutableList()
        // No per-item difference is worked out, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_profile, parent, false)
        return ViewHolder(inflatedView)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * item.run makes the Profile the receiver, so uName, uImage and the other names below are
         * the item's own properties.
         */
        fun bindItems(item: Profile) = item.run {
            val view: View = itemView
            view.tv_name.text = uName
            view.tv_email.text = uEmail
            view.tv_id.text = uNip
            view.tv_department.text = uDepartment
            view.tv_position.text = uPosition
            view.tv_mobile.text = uMobile


            // A non-empty uImage is loaded and becomes tappable, and a null or empty one shows
            // the placeholder drawable.
            view.iv_profile.setOnClickListener(null)
            // Rows are recycled, so clearing the listener first stops a row that earlier showed a
            // photo from opening it after being rebound to a profile without one.
            if (uImage != null) {
                if (uImage!!.isNotEmpty()) {
                    val requestOptions = RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .placeholder(R.drawable.user_profile)

                    Glide.with(view.context)
                            .load(uImage)
                            .apply(requestOptions)
                            .into(itemView.findViewById<ImageView>(R.id.iv_profile))

                    // The tap passes the same uImage string that Glide loaded above as URL_IMAGE,
                    // with the localized profile_photo text as TEXT_TITLE.
                    view.iv_profile.setOnClickListener {
                        val intent = Intent(view.context, LeaveAttachmentImage::class.java)
                        intent.putExtra("URL_IMAGE", uImage)
                        intent.putExtra("TEXT_TITLE", itemView.context.getString(R.string.profile_photo))
                        view.context.startActivity(intent)
                    }
                } else {
                    val requestOptions = RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .placeholder(R.drawable.user_profile)

                    // For an empty string the placeholder drawable itself is loaded, so the row
                    // still shows a circle-cropped default picture.
                    Glide.with(view.context)
                            .load(R.drawable.user_profile)
                            .apply(requestOptions)
                            .into(itemView.findViewById<ImageView>(R.id.iv_profile))
                }
            } else {
                // The null case differs from the empty case only in leaving out the placeholder
                // option.
                Glide.with(view.context)
                        .load(R.drawable.user_profile)
                        .apply(RequestOptions().circleCrop().dontAnimate())
                        .into(itemView.findViewById<ImageView>(R.id.iv_profile))
            }
        }

    }

}
