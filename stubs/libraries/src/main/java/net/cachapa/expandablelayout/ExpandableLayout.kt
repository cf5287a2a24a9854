// Stand-in for the expandablelayout library written for this app: a FrameLayout whose height opens and closes over its children.
package net.cachapa.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface OnExpansionUpdateListener {
        /** [expansionFraction] runs from 0 (closed) to 1 (open); [state] is one of [State]. */
        fun onExpansionUpdate(expansionFraction: Float, state: Int)
    }

    object State {
        const val COLLAPSED = 0
        const val COLLAPSING = 1
        const val EXPANDING = 2
        const val EXPANDED = 3
    }

    private var expanded = false
    /**
     * This value is kept only in memory; the library saves its expansion in the instance state,
     * but this stub comes back collapsed when the view is recreated.
     */
    private var fraction = 0f
    private var animator: ValueAnimator? = null
    private var listener: OnExpansionUpdateListener? = null

    init {
        visibility = GONE
    }

    fun setOnExpansionUpdateListener(listener: OnExpansionUpdateListener?) {
        this.listener = listener
    }

    /** Whether the layout is open or opening. */
    fun isExpanded(): Boolean = expanded

    fun setExpanded(expand: Boolean, animate: Boolean) {
        expanded = expand
        val target = if (expand) 1f else 0f
        animator?.cancel()
        animator = null
        if (!animate || fraction == target) {
            setFraction(target, if (expand) State.EXPANDED else State.COLLAPSED)
            return
        }
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            duration = 300L
            addUpdateListener {
                val value = it.animatedValue as Float
                val state = when {
                    value == target -> if (expand) State.EXPANDED else State.COLLAPSED
                    expand -> State.EXPANDING
                    else -> State.COLLAPSING
                }
                setFraction(value, state)
            }
            start()
        }
    }

    private fun setFraction(value: Float, state: Int) {
        fraction = value
        visibility = if (value == 0f) GONE else VISIBLE
        requestLayout()
        listener?.onExpansionUpdate(value, state)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, (measuredHeight * fraction).roundToInt())
    }
}
