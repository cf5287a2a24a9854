// Stand-in for the socialview library written for this app: finds #hashtags, @mentions and links in a TextView's text and colours them.
package com.hendraanggrian.appcompat.widget

import android.text.Editable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import java.util.regex.Pattern

internal class SocialHelper : SocialView, TextWatcher {
    private lateinit var view: TextView
    private lateinit var social: SocialView
    private var hashtagEnabled = true
    private var mentionEnabled = true
    private var hyperlinkEnabled = true
    private var onMentionClick: ((SocialView, CharSequence) -> Unit)? = null
    private var onHyperlinkClick: ((SocialView, CharSequence) -> Unit)? = null

    fun <T> attach(view: T) where T : TextView, T : SocialView {
        this.view = view
        social = view
        view.addTextChangedListener(this)
        if (view.text.isNotEmpty()) view.text = view.text
    }

    override fun setHashtagEnabled(enabled: Boolean) {
        hashtagEnabled = enabled
        refresh()
    }

    override fun setMentionEnabled(enabled: Boolean) {
        mentionEnabled = enabled
        refresh()
    }

    override fun setHyperlinkEnabled(enabled: Boolean) {
        hyperlinkEnabled = enabled
        refresh()
    }

    override fun setOnMentionClickListener(listener: ((view: SocialView, text: CharSequence) -> Unit)?) {
        onMentionClick = listener
        makeLinksClickable()
    }

    override fun setOnHyperlinkClickListener(listener: ((view: SocialView, text: CharSequence) -> Unit)?) {
        onHyperlinkClick = listener
        makeLinksClickable()
    }

    override val hyperlinks: List<String>
        get() = if (hyperlinkEnabled) find(Patterns.WEB_URL, view.text).map { view.text.substring(it.first, it.last + 1) } else emptyList()

    /** Taps reach the spans only through a link movement method, which an editor must not lose. */
    private fun makeLinksClickable() {
        if (!view.onCheckIsTextEditor() && view.movementMethod !is LinkMovementMethod) {
            view.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun refresh() {
        (view.editableText ?: return).let { afterTextChanged(it) }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        s.getSpans(0, s.length, SocialSpan::class.java).forEach { s.removeSpan(it) }
        val taken = mutableListOf<IntRange>()
        if (hyperlinkEnabled) mark(s, Patterns.WEB_URL, taken, 0) { onHyperlinkClick }
        if (mentionEnabled) mark(s, MENTION, taken, 1) { onMentionClick }
        // Hashtag spans never call a listener, because this stub has no hashtag click listener;
        // the socialview library's SocialView offers setOnHashtagClickListener for hashtag taps.
        if (hashtagEnabled) mark(s, HASHTAG, taken, 1) { null }
    }

    /** Spans each match that overlaps no earlier one; [skip] leading characters are left out of the reported text. */
    private fun mark(
        s: Editable,
        pattern: Pattern,
        taken: MutableList<IntRange>,
        skip: Int,
        listener: () -> ((SocialView, CharSequence) -> Unit)?
    ) {
        for (range in find(pattern, s)) {
            if (taken.any { it.first <= range.last && range.first <= it.last }) continue
            taken += range
            val text = s.subSequence(range.first + skip, range.last + 1).toString()
            s.setSpan(SocialSpan(underline = skip == 0) { listener()?.invoke(social, text) },
                range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun find(pattern: Pattern, text: CharSequence): List<IntRange> {
        val matcher = pattern.matcher(text)
        val found = mutableListOf<IntRange>()
        while (matcher.find()) {
            if (matcher.end() > matcher.start()) found += matcher.start() until matcher.end()
        }
        return found
    }

    private inner class SocialSpan(
        private val underline: Boolean,
        private val onClick: () -> Unit
    ) : ClickableSpan() {
        override fun onClick(widget: View) = onClick()

        override fun updateDrawState(ds: TextPaint) {
            // Hashtags, mentions and links all take the view's link colour here, or its text
            // colour when there is none, where the socialview library colours each kind by its own
            // colour setting.
            ds.color = view.linkTextColors?.defaultColor ?: view.currentTextColor
            ds.isUnderlineText = underline
        }
    }

    private companion object {
        val HASHTAG: Pattern = Pattern.compile("#[\\p{L}\\p{N}_]+")
        val MENTION: Pattern = Pattern.compile("@[\\p{L}\\p{N}_.]*[\\p{L}\\p{N}_]")
    }
}
