package com.solroren.lm.wmsmobile.ui.task

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.woxthebox.draglistview.DragItem

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    // Copies a task card from the clicked view into the drag view and animates the card's elevation.
    inner class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        /**
         * Copies text, typeface, visibility and the priority background field by field from the
         * clicked card. Every id must exist in both layouts, since a missing view makes its cast
         * throw.
         */
        override fun onBindDragView(clickedView: View, dragView: View) {
            (dragView.findViewById<View>(R.id.taskTitle) as TextView).text = (clickedView.findViewById<View>(R.id.taskTitle) as TextView).text
            (dragView.findViewById<View>(R.id.tvTaskCode) as TextView).text = (clickedView.findViewById<View>(R.id.tvTaskCode) as TextView).text
            (dragView.findViewById<View>(R.id.taskTitle) as TextView).typeface = (clickedView.findViewById<View>(R.id.taskTitle) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskDueDate) as TextView).text = (clickedView.findViewById<View>(R.id.taskDueDate) as TextView).text
            (dragView.findViewById<View>(R.id.taskDueDate) as TextView).typeface = (clickedView.findViewById<View>(R.id.taskDueDate) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskDueDate) as TextView).visibility = (clickedView.findViewById<View>(R.id.taskDueDate) as TextView).visibility
            (dragView.findViewById<View>(R.id.noImageText) as TextView).text = (clickedView.findViewById<View>(R.id.noImageText) as TextView).text
            (dragView.findViewById<View>(R.id.noImageText) as TextView).typeface = (clickedView.findViewById<View>(R.id.noImageText) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskStatus) as ImageView).visibility = (clickedView.findViewById<View>(R.id.taskStatus) as ImageView).visibility
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).text = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).text
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).typeface = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).visibility = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).visibility
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).background = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).background
            (dragView.findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility = (clickedView.findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalFile) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalFile) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalComment) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalComment) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalFile) as TextView).typeface = (clickedView.findViewById<View>(R.id.tvTotalFile) as TextView).typeface
            (dragView.findViewById<View>(R.id.tvTotalComment) as TextView).typeface = (clickedView.findViewById<View>(R.id.tvTotalComment) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility = (clickedView.findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility

            (dragView.findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility

            (dragView.findViewById<View>(R.id.tvTotalSubtask) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalSubtask) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalTag) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalTag) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalCollab) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalCollab) as TextView).text
            (dragView.findViewById<View>(R.id.tvTaskNew) as TextView).visibility = (clickedView.findViewById<View>(R.id.tvTaskNew) as TextView).visibility

            val dragCard = dragView.findViewById<View>(R.id.card) as CardView
            val clickedCard = clickedView.findViewById<View>(R.id.card) as CardView

            // Raised to 40f, the same value the start animation climbs to. Keep the two in step if
            // either changes.
            dragCard.maxCardElevation = 40f
            // The drag copy starts at the clicked card's elevation, so the start animation rises
            // from where the card already was.
            dragCard.cardElevation = clickedCard.cardElevation
            // Layers the drag foreground drawable over the copy only; the clicked card is left
            // untouched.
            dragCard.foreground = clickedView.getResources().getDrawable(R.drawable.card_view_drag_foreground)
        }

        /**
         * Sizes the drag view from the clicked view's measured size, so the clicked view must
         * already be measured.
         */
        override fun onMeasureDragView(clickedView: View, dragView: View) {
            val dragCard = dragView.findViewById<View>(R.id.card) as CardView
            val clickedCard = clickedView.findViewById<View>(R.id.card) as CardView
            // The drag card's padding can differ from the clicked card's, so the difference is
            // added to keep the content area the same size. For example, with drag padding 12+12
            // and clicked padding 8+8, widthDiff is 8, and a 300px clicked card gives a 308px drag
            // view.
            val widthDiff = dragCard.paddingLeft - clickedCard.paddingLeft + dragCard.paddingRight - clickedCard.paddingRight
            val heightDiff = dragCard.paddingTop - clickedCard.paddingTop + dragCard.paddingBottom - clickedCard.paddingBottom
            val width = clickedView.getMeasuredWidth() + widthDiff
            val height = clickedView.getMeasuredHeight() + heightDiff
            dragView.layoutParams = FrameLayout.LayoutParams(width, height)

            // EXACTLY specs make the drag view take this size whatever its own content asks for.
            // The layout params above and this measure must use the same width and height.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            dragView.measure(widthSpec, heightSpec)
        }

        override fun onStartDragAnimation(dragView: View?) {
            // Throws if the library passes a null view. This replaces the default start animation,
            // since super is not called.
            val dragCard = dragView!!.findViewById<View>(R.id.card) as CardView
            // ObjectAnimator finds setCardElevation by reflection from the name "CardElevation",
            // so renaming the string breaks the animation without a compile error. It starts from
            // the card's current elevation, so nothing jumps.
            val cardElevation = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.cardElevation, 40f)
            cardElevation.interpolator = DecelerateInterpolator()
            cardElevation.duration = 250
            cardElevation.start()
        }

        override fun onEndDragAnimation(dragView: View?) {
            val dragCard = dragView!!.findViewById<View>(R.id.card) as CardView
            // The card always settles at 6f, whatever elevation the clicked card had.
            val cardElevation = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.cardElevation, 6f)
            cardElevation.interpolator = DecelerateInterpolator()
            cardElevation.duration = 250
            cardElevation.start()
        }
    }

    // Copies a whole column (header and visible task cards) into the drag view.
    inner class MyColumnDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {
        override fun onBindDragView(clickedView: View, dragView: View) {
            // Expects the clicked view to be a LinearLayout with the header at child 0 and the
            // RecyclerView at child 1. Any other shape throws on the casts.
            val headerLayout = clickedView as LinearLayout
            val title = headerLayout.getChildAt(0)
            val list = headerLayout.getChildAt(1) as RecyclerView

            // The drag layout must provide drag_header, drag_scroll_view and drag_list, or the
            // casts and calls below throw.
            val dragHeader = dragView.findViewById<View>(R.id.drag_header)
            val scrollView = dragView.findViewById<ScrollView>(R.id.drag_scroll_view)
            val layout = dragView.findViewById<LinearLayout>(R.id.drag_list)

            val background = headerLayout.getBackground()
            // A null background leaves the drag view's own background in place.
            if (background != null) {
                ViewCompat.setBackground(dragView, background)
            }

            val listBg = list.getBackground()
            // Same for the list: the copy keeps its default background when the RecyclerView has
            // none.
            if (listBg != null) {
                ViewCompat.setBackground(layout, listBg)
            }
            // Clears cards left from any earlier bind so rows do not pile up in the copied column.
            layout.removeAllViews()

            (dragHeader.findViewById<View>(R.id.boardTitle) as TextView).text = (title.findViewById<View>(R.id.boardTitle) as TextView).text
            (dragHeader.findViewById<View>(R.id.boardTitle) as TextView).setTextColor((title.findViewById<View>(R.id.boardTitle) as TextView).currentTextColor)
            (dragHeader.findViewById<View>(R.id.boardTitleIcon) as ImageView).visibility = (title.findViewById<View>(R.id.boardTitleIcon) as ImageView).visibility

            // childCount covers only the rows the RecyclerView currently has attached, not every
            // item in the adapter. An empty or unlaid column copies no cards and leaves the scroll
            // position alone.
            val itemCount = list.childCount

            run {
                var i = 0
                while (i < itemCount) {
                    // A fresh card is inflated per attached row. With a null root, the card's root
                    // layout attributes are not applied when it is added.
                    val item = View.inflate(dragView.context, R.layout.column_item, null)
                    (item.findViewById<View>(R.id.taskTitle) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.taskTitle) as TextView).text
                    (item.findViewById<View>(R.id.tvTaskCode) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTaskCode) as TextView).text
                    (item.findViewById<View>(R.id.taskDueDate) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.taskDueDate) as TextView).text
                    (item.findViewById<View>(R.id.noImageText) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.noImageText) as TextView).text
                    (item.findViewById<View>(R.id.taskTitle) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.taskTitle) as TextView).typeface
                    (item.findViewById<View>(R.id.taskDueDate) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.taskDueDate) as TextView).typeface
                    (item.findViewById<View>(R.id.noImageText) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.noImageText) as TextView).typeface
                    (item.findViewById<View>(R.id.taskStatus) as ImageView).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskStatus) as ImageView).visibility
                    (item.findViewById<View>(R.id.taskDueDate) as TextView).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskDueDate) as TextView).visibility
                    (item.findViewById<View>(R.id.taskPriority) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).text
                    (item.findViewById<View>(R.id.taskPriority) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).typeface
                    (item.findViewById<View>(R.id.taskPriority) as TextView).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).visibility
                    (item.findViewById<View>(R.id.taskPriority) as TextView).background = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).background
                    (item.findViewById<View>(R.id.imageAssign) as ImageView).setImageDrawable((list.getChildAt(i).findViewById<View>(R.id.imageAssign) as ImageView).drawable)
                    (item.findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalFile) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalFile) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalComment) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalComment) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalFile) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.tvTotalFile) as TextView).typeface
                    (item.findViewById<View>(R.id.tvTotalComment) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.tvTotalComment) as TextView).typeface
                    (item.findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility

                    (item.findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility

                    (item.findViewById<View>(R.id.tvTotalSubtask) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalSubtask) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalTag) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalTag) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalCollab) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalCollab) as TextView).text
                    (item.findViewById<View>(R.id.tvTaskNew) as TextView).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTaskNew) as TextView).visibility

                    layout.addView(item)

                    // The first attached row can sit partly above the list's top edge. Scrolling
                    // the copy by its negated top keeps the same offset; for example, a top of -40
                    // gives scrollY 40.
                    if (i == 0) {
                        scrollView.scrollY = -list.getChildAt(i).top
                    }
                    i++
                }
            }

            // The pivot is at the top edge, horizontally centred, so the 0.9 scale shrinks the
            // column toward its header. Integer division rounds down: a width of 301 gives a pivot
            // of 150.
            dragView.pivotY = 0f
            dragView.pivotX = (clickedView.getMeasuredWidth() / 2).toFloat()
        }

        /**
         * super runs first so the default start animation still plays, and the scale-down is added
         * on top of it.
         */
        override fun onStartDragAnimation(dragView: View?) {
            super.onStartDragAnimation(dragView)
            dragView!!.animate().scaleX(0.9f).scaleY(0.9f).start()
        }

        override fun onEndDragAnimation(dragView: View?) {
            super.onEndDragAnimation(dragView)
            // Scales back to full size, undoing the 0.9 set when the drag started.
            dragView!!.animate().scaleX(1f).scaleY(1f).start()
        }
    }

    companion object
}
