/*
 * Fills one blog post's views and handles its back and share taps. bindItems stores the bound item
 * and position for the click listeners that init wires once, then sets the localized title, the
 * info line, the optional featured image and the HTML content in a WebView. share builds a
 * title-plus-link message from the same localized text. The companion helpers localized and info
 * are also usable without a holder.
 */
package com.solroren.lm.wmsmobile.ui.blog

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.blog.DetailBlog
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils

/**
 * Shows one blog post (title and content in the app language, featured image, author, date,
 * reading time and views) with back and share. Serves the detail pager and BlogDetailActivity;
 * the context must be an Activity.
 */
class BlogDetailViewHolder(itemView: View, val context: Context, val mClickListener: BlogDetailAdapter.OnItemClickListener) : RecyclerView.ViewHolder(itemView) {
    /**
     * Set by bindItems. Before the first bind, share does nothing and back passes nulls.
     */
    private var theItem: DetailBlog? = null
    private var thePosition: Int? = null

    /**
     * Listeners are attached once and read theItem and thePosition when tapped, so a recycled
     * holder acts on whatever it last bound.
     */
    init {
        itemView.findViewById<LinearLayout>(R.id.blog_detail_back).setOnClickListener {
            mClickListener.onTapBack(itemView, theItem, thePosition)
        }
        itemView.findViewById<LinearLayout>(R.id.blog_detail_share).setOnClickListener {
            theItem?.let { share(it) }
        }
    }

    fun bindItems(item: DetailBlog, positionItem: Int) {
        theItem = item
        thePosition = positionItem
        val language = AppInfo.getLanguage(context)
        itemView.findViewById<TextView>(R.id.blog_detail_title).text = localized(item.title_en, item.title_id, item.title_th, language)
        itemView.findViewById<TextView>(R.id.blog_detail_info).text = info(item)
        val image = itemView.findViewById<ImageView>(R.id.blog_detail_image)
        // An empty image name hides the ImageView; otherwise the name is appended to BLOG_URL.
        if (item.featured_image.isNotEmpty()) {
            image.visibility = View.VISIBLE
            Glide.with(context).load(AppInfo.BLOG_URL + item.featured_image)
                .apply(RequestOptions().dontAnimate().transform(CenterCrop()))
                .into(image)
        } else {
            image.visibility = View.GONE
        }
        // Same wrapping as the announcement pages: the app font, no margins.
        val content = localized(item.content_en, item.content_id, item.content_th, language)
        val wrappedData = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/Varela-Round-Regular.ttf\")}body {font-family: MyFont; margin:0px; padding:0px 1px; line-height: 1.6;}</style></head><body>$content</body></html>"
        val webView = itemView.findViewById<WebView>(R.id.blog_detail_content)
        // With no base URL, only the asset URL given in the font rule points at local files.
        webView.loadDataWithBaseURL(null, wrappedData, "text/html", "utf-8", null)
        // A transparent background lets the card behind show through around the text.
        webView.setBackgroundColor(context.resources.getColor(R.color.transparent))
    }

    private fun share(item: DetailBlog) {
        val language = AppInfo.getLanguage(context)
        val title = localized(item.title_en, item.title_id, item.title_th, language)
        // The link uses the slug in the same language as the title, falling back to the English
        // slug when that one is empty.
        val link = AppInfo.BLOG_DETAIL_URL + localized(item.slug_en, item.slug_id, item.slug_th, language)
        // With no featured image, an empty string is passed as the image to share.
        val image = if (item.featured_image.isNotEmpty()) AppInfo.BLOG_URL + item.featured_image else ""
        AppInfo.openShareOption(context as Activity, "$title $link", image)
    }

    companion object {
        /** The text for the app language ("in" is Indonesian, "th" Thai), English when that one is empty. */
        fun localized(en: String, id: String, th: String, language: String): String {
            val text = when (language) {
                "in" -> id
                "th" -> th
                else -> en
            }
            return if (text.isNotEmpty()) text else en
        }

        /** "author · date · n min read · n views", the date taken from publish_on. */
        fun info(item: DetailBlog): String {
            // When parsing yields null, the raw publish_on text is shown in its place.
            val date = DateUtils.parse(item.publish_on, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy") ?: item.publish_on
            return "${item.author_name} · $date · ${item.read_estimation} min read · ${item.total_view} views"
        }
    }
}
