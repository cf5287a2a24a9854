/*
 * Puts a drawable resource into text as a span aligned to the text baseline. The drawable is
 * loaded from the stored context and resource id whenever DynamicDrawableSpan asks for it.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import androidx.annotation.DrawableRes

class MyDynamicDrawableSpan(context: Context, @DrawableRes resourceId: Int) : DynamicDrawableSpan(ALIGN_BASELINE) {

    private val mContext: Context = context
    private val mResourceId: Int = resourceId

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun getDrawable(): Drawable {
        // The !! turns a null result into a NullPointerException.
        val drawable = mContext.getDrawable(mResourceId)!!
        // The span measures and draws the drawable from its bounds, so these are set to the
        // drawable's own size. Without them, the bounds would be empty.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        return drawable
    }

}
