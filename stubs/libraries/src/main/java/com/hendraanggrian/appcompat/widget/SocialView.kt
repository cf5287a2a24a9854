// Stand-in for the socialview library written for this app: what a text view that finds #hashtags, @mentions and links offers.
package com.hendraanggrian.appcompat.widget

interface SocialView {
    fun setHashtagEnabled(enabled: Boolean)
    fun setMentionEnabled(enabled: Boolean)
    fun setHyperlinkEnabled(enabled: Boolean)

    /** Called with the view and the tapped name, without the '@'. */
    fun setOnMentionClickListener(listener: ((view: SocialView, text: CharSequence) -> Unit)?)

    /** Called with the view and the tapped link as written. */
    fun setOnHyperlinkClickListener(listener: ((view: SocialView, text: CharSequence) -> Unit)?)

    /** The links in the current text, in order (empty while links are off). */
    val hyperlinks: List<String>
}
