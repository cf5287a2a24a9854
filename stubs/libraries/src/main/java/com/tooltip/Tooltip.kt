// Stand-in for the tooltip library written for this app: a rounded text bubble in a PopupWindow, with an arrow at its anchor view.
package com.tooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.DimenRes

class Tooltip private constructor(builder: Builder) {

    private val anchor = builder.anchor
    private val context: Context = anchor.context
    /**
     * The library also places a tooltip to the left or right for Gravity.LEFT, RIGHT, START and
     * END; this stub puts all of these under the anchor.
     */
    private val above = builder.gravity == Gravity.TOP
    private val arrow = Arrow(context, builder.backgroundColor, above)
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val bubble = TextView(context).apply {
            text = builder.text
            setTextColor(builder.textColor)
            setPadding(builder.padding, builder.padding, builder.padding, builder.padding)
            maxWidth = (resources.displayMetrics.widthPixels * 0.8f).toInt()
            background = GradientDrawable().apply {
                setColor(builder.backgroundColor)
                cornerRadius = builder.cornerRadius
            }
        }
        val arrowSize = (8 * resources.displayMetrics.density).toInt()
        val arrowParams = LinearLayout.LayoutParams(arrowSize * 2, arrowSize)
        if (above) addView(bubble)
        if (builder.arrowEnabled) addView(arrow, arrowParams)
        if (!above) addView(bubble)
        if (builder.dismissOnClick) setOnClickListener { dismiss() }
    }
    private val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = builder.cancelable
        isFocusable = false
    }

    /** Shows the bubble centred over (or under) the anchor, kept on screen, its arrow at the anchor's centre. */
    fun show() {
        if (popup.isShowing || anchor.windowToken == null) return
        val screenWidth = context.resources.displayMetrics.widthPixels
        content.measure(
            View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorCentre = location[0] + anchor.width / 2
        val x = (anchorCentre - content.measuredWidth / 2).coerceIn(0, (screenWidth - content.measuredWidth).coerceAtLeast(0))
        val y = if (above) location[1] - content.measuredHeight else location[1] + anchor.height
        (arrow.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.leftMargin = (anchorCentre - x - it.width / 2).coerceIn(0, (content.measuredWidth - it.width).coerceAtLeast(0))
            arrow.layoutParams = it
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
    }

    fun dismiss() {
        popup.dismiss()
    }

    private class Arrow(context: Context, color: Int, private val pointsDown: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            path.reset()
            val w = width.toFloat()
            val h = height.toFloat()
            if (pointsDown) {
                path.moveTo(0f, 0f); path.lineTo(w, 0f); path.lineTo(w / 2, h)
            } else {
                path.moveTo(0f, h); path.lineTo(w, h); path.lineTo(w / 2, 0f)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    class Builder(internal val anchor: View) {
        internal var text: CharSequence = ""
        internal var padding = 0
        internal var textColor = Color.WHITE
        internal var cornerRadius = 0f
        internal var gravity = Gravity.BOTTOM
        internal var dismissOnClick = false
        internal var cancelable = false
        internal var arrowEnabled = false
        internal var backgroundColor = Color.DKGRAY

        fun setText(text: CharSequence) = apply { this.text = text }

        /** Padding around the text, in pixels. */
        fun setPadding(padding: Int) = apply { this.padding = padding }

        fun setTextColor(color: Int) = apply { textColor = color }

        fun setCornerRadius(@DimenRes radiusRes: Int) = apply {
            cornerRadius = anchor.resources.getDimension(radiusRes)
        }

        /** Gravity.TOP puts the bubble over the anchor; anything else puts it under. */
        fun setGravity(gravity: Int) = apply { this.gravity = gravity }

        fun setDismissOnClick(dismiss: Boolean) = apply { dismissOnClick = dismiss }

        /** Whether a touch outside the bubble closes it. */
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setArrowEnabled(enabled: Boolean) = apply { arrowEnabled = enabled }

        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

        fun build(): Tooltip = Tooltip(this)
    }
}
