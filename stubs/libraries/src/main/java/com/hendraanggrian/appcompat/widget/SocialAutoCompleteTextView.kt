// Stand-in for the socialview library's SocialAutoCompleteTextView written for this app: an AutoCompleteTextView that colours #hashtags, @mentions and links as they are typed.
package com.hendraanggrian.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

class SocialAutoCompleteTextView private constructor(
    context: Context,
    attrs: AttributeSet?,
    helper: SocialHelper
) : AutoCompleteTextView(context, attrs), SocialView by helper {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, SocialHelper())

    init {
        helper.attach(this)
    }
}
