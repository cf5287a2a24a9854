/*
 * Defines both sides of the blog screen's view–presenter pair. The presenter issues category,
 * list, detail and log-store requests, and the answers come back through the matching resolve
 * methods on the view.
 */
package com.solroren.lm.wmsmobile.ui.blog

import com.solroren.lm.wmsmobile.data.model_payload.BlogDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogListPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogLogStorePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogCategoryResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogListResponse

interface BlogContract {
    /**
     * Every view method has an empty default body, so an implementer overrides only the callbacks
     * it uses; BlogActivity leaves showToast, dismissErrorProgress, resolveGetBlogDetail and
     * resolveLogStoreBlog as no-ops.
     */
    interface View {
        fun dismissProgress(){}
        fun showProgress(){}
        fun showToast(message: String){}
        fun dismissErrorProgress(){}
        fun resolveGetBlogCategory(response: BlogCategoryResponse){}
        fun resolveGetBlogList(response: BlogListResponse, tag: String){}
        fun resolveGetBlogDetail(response: BlogDetailResponse){}
        fun resolveLogStoreBlog(response: CommonResponse){}
    }

    /**
     * Presenter methods have no defaults; BlogActivity calls onDestroy when it is torn down.
     */
    interface Presenter {
        fun getBlogCategory()
        fun getBlogList(payload: BlogListPayload, tag: String)
        fun getBlogDetail(payload: BlogDetailPayload)
        fun logStoreBlog(payload: BlogLogStorePayload)
        fun onDestroy()
    }
}
