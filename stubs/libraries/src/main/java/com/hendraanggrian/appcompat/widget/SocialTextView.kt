// Stand-in for the socialview library's SocialTextView written for this app: a TextView whose #hashtags, @mentions and links are coloured and tappable.
package com.hendraanggrian.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class SocialTextView private constructor(
    context: Context,
    attrs: AttributeSet?,
    helper: SocialHelper
) : TextView(context, attrs), SocialView by helper {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, SocialHelper())

    init {
        helper.attach(this)
    }
}
