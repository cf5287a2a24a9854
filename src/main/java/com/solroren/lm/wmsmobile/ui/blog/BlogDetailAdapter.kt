/*
 * Backs the detail pager with one page per post. Each page is inflated from row_blog_detail and
 * handed its item and position through BlogDetailViewHolder, together with the shared tap-back
 * listener.
 */
package com.solroren.lm.wmsmobile.ui.blog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.blog.DetailBlog

class BlogDetailAdapter(val context: Context) : RecyclerView.Adapter<BlogDetailViewHolder>() {
    private var lists: MutableList<DetailBlog> = ArrayList()
    /**
     * setOnItemClickListener must run before the first view holder is created; otherwise reading
     * this lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    override fun getItemCount() = lists.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogDetailViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_blog_detail, parent, false)
        return BlogDetailViewHolder(view, context, mClickListener)
    }

    override fun onBindViewHolder(holder: BlogDetailViewHolder, position: Int) {
        holder.bindItems(lists[position], position)
    }

    fun setList(listOfSigns: List<DetailBlog>) {
        // Copies the list, so later changes to the caller's list show only after another setList
        // call.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }


    interface OnItemClickListener {
        fun onTapBack(view: View, item: DetailBlog?, position: Int?)
    }

    /**
     * Adds to the adapter's own copy only and does not notify the adapter.
     */
    fun updateList(item: DetailBlog) {
        lists.add(item)
    }
}
