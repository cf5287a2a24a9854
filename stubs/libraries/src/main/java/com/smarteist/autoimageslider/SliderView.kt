// Stand-in for the autoimageslider library written for this app: a ViewPager of slides with a dot indicator along the bottom.
package com.smarteist.autoimageslider

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType

class SliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    companion object {
        const val AUTO_CYCLE_DIRECTION_RIGHT = 0
        const val AUTO_CYCLE_DIRECTION_LEFT = 1
        const val AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2
    }

    private val pager = ViewPager(context)
    private val indicator = Indicator(context)
    private var adapter: SliderViewAdapter<*>? = null
    private var cycleDirection = AUTO_CYCLE_DIRECTION_RIGHT
    private var movingBack = false
    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() = indicator.invalidate()
    }

    init {
        pager.id = generateViewId()
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val dp = resources.displayMetrics.density
        addView(indicator, LayoutParams(LayoutParams.MATCH_PARENT, (24 * dp).toInt(), Gravity.BOTTOM).apply {
            bottomMargin = (8 * dp).toInt()
        })
        pager.addOnPageChangeListener(indicator)
    }

    fun setSliderAdapter(adapter: SliderViewAdapter<*>) {
        this.adapter?.unregisterDataSetObserver(dataObserver)
        this.adapter = adapter
        adapter.registerDataSetObserver(dataObserver)
        pager.adapter = adapter
        indicator.invalidate()
    }

    fun setIndicatorAnimation(type: IndicatorAnimationType) {
        indicator.animationType = type
        indicator.invalidate()
    }

    fun setSliderTransformAnimation(animation: SliderAnimations) {
        pager.setPageTransformer(false, animation.transformer)
    }

    /** One of the AUTO_CYCLE_DIRECTION_* values: the way [slideToNextPosition] moves. */
    fun setAutoCycleDirection(direction: Int) {
        cycleDirection = direction
        movingBack = direction == AUTO_CYCLE_DIRECTION_LEFT
    }

    fun setIndicatorSelectedColor(color: Int) {
        indicator.selectedPaint.color = color
        indicator.invalidate()
    }

    fun setIndicatorUnselectedColor(color: Int) {
        indicator.unselectedPaint.color = color
        indicator.invalidate()
    }

    /**
     * Moves one slide in the cycle direction. At an end it wraps round, or for
     * back-and-forth turns and moves the other way.
     */
    fun slideToNextPosition() {
        // Turns a page only when called; this stub has no timer of its own, while the library's
        // SliderView can turn pages by itself at a set interval.
        val count = adapter?.count ?: 0
        if (count < 2) return
        val current = pager.currentItem
        if (cycleDirection == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH) {
            if (!movingBack && current == count - 1) movingBack = true
            if (movingBack && current == 0) movingBack = false
        }
        val next = if (movingBack) current - 1 else current + 1
        pager.setCurrentItem((next + count) % count, true)
    }

    private inner class Indicator(context: Context) : View(context), ViewPager.OnPageChangeListener {
        val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
        var animationType: IndicatorAnimationType? = null
        private var position = 0
        private var offset = 0f
        private val radius = 3 * resources.displayMetrics.density
        private val rect = RectF()

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            this.position = position
            offset = positionOffset
            invalidate()
        }

        override fun onPageSelected(position: Int) {
            if (offset == 0f) {
                this.position = position
                invalidate()
            }
        }

        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onDraw(canvas: Canvas) {
            val count = adapter?.count ?: 0
            if (count == 0) return
            val gap = radius * 4
            val start = (width - gap * (count - 1)) / 2f
            val cy = height / 2f
            fun x(i: Int) = start + gap * i.coerceIn(0, count - 1)
            for (i in 0 until count) canvas.drawCircle(x(i), cy, radius, unselectedPaint)
            if (animationType == IndicatorAnimationType.WORM) {
                val from = x(position)
                val to = x(position + 1)
                val head = from + (to - from) * (offset * 2).coerceAtMost(1f)
                val tail = from + (to - from) * (offset * 2 - 1).coerceAtLeast(0f)
                rect.set(tail - radius, cy - radius, head + radius, cy + radius)
                canvas.drawRoundRect(rect, radius, radius, selectedPaint)
            } else {
                canvas.drawCircle(x(if (offset < 0.5f) position else position + 1), cy, radius, selectedPaint)
            }
        }
    }
}
