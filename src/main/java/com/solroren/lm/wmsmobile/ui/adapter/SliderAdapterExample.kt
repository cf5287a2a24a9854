/*
 * Feeds an auto image slider with pages built from a list of image URLs, where each page's
 * ImageView is loaded through Glide.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.smarteist.autoimageslider.SliderViewAdapter

/**
 * Pages of the image slider: one image URL a page, loaded with Glide.
 */
class SliderAdapterExample(private val context: Context) : SliderViewAdapter<SliderAdapterExample.SliderAdapterVH>() {

    /**
     * The list the caller passes to renewItems becomes this list itself; it is not copied.
     */
    private var mSliderItems: ArrayList<String> = ArrayList()

    /** Replaces the pages; null leaves the slider empty. */
    fun renewItems(sliderItems: ArrayList<String>?) {
        mSliderItems = sliderItems ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = mSliderItems.size

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.row_image_slider, parent, false)
        return SliderAdapterVH(inflate)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // Glide is keyed to the adapter's context. The placeholder shows until the URL loads, and
        // fitCenter scales the whole image into the view.
        Glide.with(context)
            .load(mSliderItems[position])
            .apply(RequestOptions().fitCenter().placeholder(R.drawable.ic_placeholder))
            .into(viewHolder.imageViewBackground)
    }

    class SliderAdapterVH(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        val imageViewBackground: ImageView = itemView.findViewById(R.id.iv_auto_image_slider)
    }
}
