/*
 * Makes an autocomplete field show its suggestions at once, with no text needed.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/** An AutoCompleteTextView whose list shows with no text typed, and opens when it gets focus. */
class InstantAutoComplete : AppCompatAutoCompleteTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Always returning true skips the threshold check, so filtering runs even on empty text.
     */
    override fun enoughToFilter(): Boolean = true

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Filters with the current text before showing, so the list matches what is typed. This
        // runs only when an adapter is set and the window is visible.
        if (focused && adapter != null && windowVisibility == View.VISIBLE) {
            performFiltering(text, 0)
            showDropDown()
        }
    }
}
