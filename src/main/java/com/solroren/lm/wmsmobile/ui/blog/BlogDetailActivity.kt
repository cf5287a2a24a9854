/*
 * Shows a single blog post by id and records that it was viewed. onCreate reads blogId, which is 0
 * when the extra is missing, and asks BlogPresenter for the detail. The presenter calls back
 * through the BlogContract.View methods: the progress toggles and resolveGetBlogDetail. A
 * successful reply is bound through BlogDetailViewHolder onto this screen's own layout and then
 * logged with blog/log-store. An empty or failed reply hides the content and shows a toast.
 */
package com.solroren.lm.wmsmobile.ui.blog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.BlogDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogLogStorePayload
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.DetailBlog
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.wang.avi.AVLoadingIndicatorView

/**
 * One blog post opened from a notification (extra blogId): loads blog/detail, shows it like a
 * pager page and records the view with blog/log-store.
 */
class BlogDetailActivity : AppCompatActivity(), BlogContract.View {

    /**
     * Built when the activity is constructed, with this screen as its view for the callbacks.
     */
    val presenter = BlogPresenter(this)
    private var blogId = 0

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_detail)
        blogId = intent.getIntExtra("blogId", 0)
        findViewById<View>(R.id.blog_detail_back).setOnClickListener { finish() }
        presenter.getBlogDetail(BlogDetailPayload(blogId))
    }

    private fun bindBlog(blog: DetailBlog) {
        // Wraps the activity's root in the pager's view holder, so the same binding code fills
        // these views; its back action closes the screen.
        val holder = BlogDetailViewHolder(findViewById(R.id.blog_detail_root), this, object : BlogDetailAdapter.OnItemClickListener {
            override fun onTapBack(view: View, item: DetailBlog?, position: Int?) {
                finish()
            }
        })
        holder.bindItems(blog, 0)
    }

    override fun resolveGetBlogDetail(response: BlogDetailResponse) {
        // Only the first post in data is shown; a 200 reply with an empty list counts as a
        // failure.
        if (response.response_code == 200 && response.data.isNotEmpty()) {
            val blog = response.data[0]
            bindBlog(blog)
            // An account id that is not a number is sent as 0.
            presenter.logStoreBlog(BlogLogStorePayload(blog.id, PrefsHelperB.accountId.toIntOrNull() ?: 0, "notification"))
        } else {
            dismissErrorProgress()
            showToast(response.message)
        }
    }

    override fun showProgress() {
        findViewById<AVLoadingIndicatorView>(R.id.blog_detail_loading).visibility = View.VISIBLE
        findViewById<NestedScrollView>(R.id.blog_detail_content_wrapper).visibility = View.GONE
    }

    override fun dismissProgress() {
        findViewById<AVLoadingIndicatorView>(R.id.blog_detail_loading).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.blog_detail_content_wrapper).visibility = View.VISIBLE
    }

    // A failed load leaves the empty screen with its back button.
    override fun dismissErrorProgress() {
        findViewById<AVLoadingIndicatorView>(R.id.blog_detail_loading).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.blog_detail_content_wrapper).visibility = View.GONE
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // The presenter is told first, before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }
}
