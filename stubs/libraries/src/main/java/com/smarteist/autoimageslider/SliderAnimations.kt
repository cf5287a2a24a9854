// Stand-in for the autoimageslider library written for this app: the page transitions the slider offers.
package com.smarteist.autoimageslider

import android.view.View
import androidx.viewpager.widget.ViewPager

enum class SliderAnimations(internal val transformer: ViewPager.PageTransformer) {
    /** Pages slide side by side, unscaled and opaque. */
    SIMPLETRANSFORMATION(ViewPager.PageTransformer { page: View, _: Float ->
        page.translationX = 0f
        page.alpha = 1f
        page.scaleX = 1f
        page.scaleY = 1f
    })
}
