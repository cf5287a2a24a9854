package com.solroren.lm.wmsmobile.ui.task

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The frame around the reply box of dialog_discussion_reply; the discussion screens pad it above
 * the keyboard and hide it where replying is not offered.
 */
class CustomFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
