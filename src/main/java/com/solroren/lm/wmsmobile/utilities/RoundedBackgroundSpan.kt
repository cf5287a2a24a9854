/*
 * Replaces its text span with a coloured, rounded background and white text, then puts the paint
 * back as it was.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/** Draws its text in white on a pill of the given colour, as a count badge. */
class RoundedBackgroundSpan(context: Context, @ColorRes backgroundColor: Int) : ReplacementSpan() {

    /**
     * The colour resource is resolved once, when the span is built.
     */
    private val backgroundColor = ContextCompat.getColor(context, backgroundColor)

    /**
     * The width is just the text width with no padding, so the pill fits the text exactly.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        paint.measureText(text, start, end).roundToInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val textColor = paint.color
        val rect = RectF(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat())
        // Half the line height as the corner radius makes the ends fully round; a 40 px line gives
        // a radius of 20.
        val radius = rect.height() / 2
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.color = Color.WHITE
        canvas.drawText(text ?: "", start, end, x, y.toFloat(), paint)
        // The paint is shared with the rest of the text, so its colour is put back after drawing.
        paint.color = textColor
    }
}
