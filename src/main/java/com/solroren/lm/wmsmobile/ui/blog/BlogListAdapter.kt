/*
 * Holds a private copy of the posts, which setList replaces wholesale before redrawing every row.
 * Each row binds from that copy: it reads the app language on every bind and loads the featured
 * image with Glide from AppInfo.BLOG_URL plus the post's image path. Each holder is its own click
 * listener and forwards a tap to mClickListener, so the listener has to be set before the first
 * tap.
 */
package com.solroren.lm.wmsmobile.ui.blog

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.blog.DetailBlog
import com.solroren.lm.wmsmobile.utilities.AppInfo

/**
 * The blog posts of one category: image, title in the app language, author, date and reading
 * time. A tap hands the post and its position to the listener.
 */
class BlogListAdapter(val context: Context) : RecyclerView.Adapter<BlogListAdapter.ViewHolder>() {
    /**
     * Replaced rather than edited by setList, so whatever list the caller passed in never reaches
     * the adapter directly.
     */
    private var lists: MutableList<DetailBlog> = ArrayList()
    /**
     * lateinit: a row tap before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount() = lists.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_blog, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    fun setList(listOfSigns: List<DetailBlog>) {
        // toMutableList makes a copy, so later changes to the caller's list do not show. No diff
        // is computed, so every row is rebound.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DetailBlog, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: DetailBlog) {
            // The language is read on each bind, so after a language change the rows bound from
            // then on use the new one.
            val language = AppInfo.getLanguage(context)
            itemView.findViewById<TextView>(R.id.blog_item_title).text =
                BlogDetailViewHolder.localized(item.title_en, item.title_id, item.title_th, language)
            itemView.findViewById<TextView>(R.id.blog_item_info).text = BlogDetailViewHolder.info(item)
            // The stored image path is appended to the base URL. dontAnimate skips Glide's
            // fade-in, and the crop runs before the 12-pixel corner rounding.
            Glide.with(context).load(AppInfo.BLOG_URL + item.featured_image)
                .apply(RequestOptions().dontAnimate().transforms(CenterCrop(), RoundedCorners(12)))
                .into(itemView.findViewById<ImageView>(R.id.blog_item_image))
        }

        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION while a row is being removed or the data has been
            // reset but not yet laid out. The guard drops such taps instead of indexing lists with
            // -1.
            if (adapterPosition != RecyclerView.NO_POSITION) mClickListener.onClickItem(v, lists[adapterPosition], adapterPosition)
        }
    }
}
