/*
 * Shows blog categories as a horizontal list, the selected category's posts as a paged vertical
 * list, and a full-screen dialog pager for post details. onCreate asks the presenter for
 * categories. resolveGetBlogCategory selects the first category and calls refreshList("cleared").
 * Posts come back through resolveGetBlogList with the same tag: "cleared" restarts the list and
 * "scrolled" appends the next page. skip tracks how many posts are loaded and canScroll gates
 * further paging. blogList is shared by the list adapter and the detail adapter, and both are
 * refreshed after each page.
 */
package com.solroren.lm.wmsmobile.ui.blog

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.HorizontalItem
import com.solroren.lm.wmsmobile.data.model_payload.BlogListPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterBlog
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogCategoryResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogListResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.DetailBlog
import com.solroren.lm.wmsmobile.ui.adapter.HorizontalListAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import kotlinx.android.synthetic.main.activity_blog.*
import kotlinx.android.synthetic.main.dialog_blog_detail.view.*

class BlogActivity : AppCompatActivity(), BlogContract.View {

    // The presenter keeps this view; onDestroy forwards to presenter.onDestroy before
    // super.onDestroy.
    val presenter = BlogPresenter(this)

    private var categoryAdapter: HorizontalListAdapter = HorizontalListAdapter(this)
    private var categoryList: ArrayList<HorizontalItem> = ArrayList()

    private var blogAdapter: BlogListAdapter = BlogListAdapter(this)
    private var blogList: ArrayList<DetailBlog> = ArrayList()

    // limit is the page size, skip is the offset (the number of posts already loaded), and
    // category is the selected category's name sent in the filter.
    private var limit = 10
    private var skip = 0
    private var order = "created_at"
    private var sort = "DESC"
    private var category = ""

    private var filters: FilterBlog? = null

    // True only when the last page had 10 or more posts; it gates paging from both the list scroll
    // and the detail pager.
    private var canScroll = false

    // blog detail dialog
    private var dialogBlogDetail: AlertDialog? = null
    // Fed the same blogList, so pager positions match list positions.
    private var adapterBlogDetail: BlogDetailAdapter = BlogDetailAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog)
        initButtons()
        initRVCategory()
        initRVList()
        presenter.getBlogCategory()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    private fun initButtons(){
        back_wrapper.setOnClickListener { finish() }
    }

    private fun initRVCategory() {
        rv_blog_category.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_blog_category.adapter = categoryAdapter
        categoryAdapter.setList(categoryList)
        categoryAdapter.setOnItemClickListener(object : HorizontalListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: HorizontalItem, position: Int) {
                // Only the tapped item stays selected, matched by id. refreshList passes
                // categoryList to the adapter again, which makes the change show.
                categoryList.forEach { it.isSelected = it.id == item.id }
                // The filter uses the category title, not its id.
                category = item.title
                showProgress()
                refreshList("cleared")
            }
        })
    }

    private fun initRVList() {
        rv_blog_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_blog_list.adapter = blogAdapter
        blogAdapter.setList(blogList)
        blogAdapter.setOnItemClickListener(object : BlogListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DetailBlog, position: Int) {
                showBlogDialog(item, position)
            }
        })
        rv_blog_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list is at its bottom edge. The bottom
                // loader shows while a page is loading, so no second request starts meanwhile.
                if (!recyclerView.canScrollVertically(1) && canScroll && load_scroll_blog_list.visibility != View.VISIBLE) {
                    refreshList("scrolled")
                }
            }
        })
    }

    // Nothing is requested when the stored cusId is null or empty; toInt throws if cusId is not a
    // decimal integer.
    private fun refreshList(tag: String) {
        val cusId = PrefsHelperB.cusId
        if (cusId != null && cusId != "") {
            tvNoData.visibility = View.GONE
            categoryAdapter.setList(categoryList)
            // "cleared" restarts at offset 0. Any other tag keeps skip and shows the bottom
            // loader, which also stops the scroll listener from firing again until dismissProgress
            // hides it.
            if (tag == "cleared") {
                skip = 0
            } else {
                load_scroll_blog_list.visibility = View.VISIBLE
            }
            // Filters on status "published" and the selected category name, with an empty second
            // field.
            filters = FilterBlog(listOf("published"), "", listOf(category))
            // Example: after two full pages of 10, skip is 20, so this asks for posts from offset
            // 20.
            val payload = BlogListPayload(PrefsHelperB.token, cusId.toInt(), limit, skip, order, sort, filters)
            presenter.getBlogList(payload, tag)
        }
    }

    override fun resolveGetBlogCategory(response: BlogCategoryResponse) {
        // Only response code 200 is handled; any other code leaves the list as it was.
        if (response.response_code == 200) {
            categoryList.clear()
            // The first category becomes both selected and the filter; with no categories,
            // category keeps its previous value.
            response.data.forEachIndexed { index, blog ->
                if (index == 0) {
                    category = blog.Name
                }
                categoryList.add(HorizontalItem("${blog.id}", blog.Name, index == 0))
            }
            refreshList("cleared")
        }
    }

    override fun resolveGetBlogList(response: BlogListResponse, tag: String) {
        if (response.response_code == 200) {
            // Both adapters are emptied first, so posts from the previous category vanish even
            // when the new page is empty.
            if (tag == "cleared") {
                blogList.clear()
                blogAdapter.setList(blogList)
                adapterBlogDetail.setList(blogList)
            }
            if (response.data.isNotEmpty()) {
                tvNoData.visibility = View.GONE
                response.data.forEach { blogList.add(it) }
            } else if (tag == "cleared") {
                tvNoData.visibility = View.VISIBLE
            }
            // A page with fewer than 10 posts counts as the last one. The literal 10 equals limit.
            if (response.data.size >= 10){
                // Padding is in pixels: 48 on each side, with 240 at the bottom while more pages
                // may follow.
                rv_blog_list.setPadding(16 * 3, 16 * 3, 16 * 3, 16 * 15)
                canScroll = true
            }else{
                rv_blog_list.setPadding(16 * 3, 16 * 3, 16 * 3, 16 * 3)
                canScroll = false
            }
            blogAdapter.setList(blogList)
            adapterBlogDetail.setList(blogList)
            // Example: 10 after the first page, 20 after the second.
            skip = blogList.size
        }
    }

    // Hiding load_scroll_blog_list here lets the scroll listener request the next page again.
    override fun dismissProgress() {
        load_blog_list.visibility = View.GONE
        rv_blog_list.visibility = View.VISIBLE
        load_scroll_blog_list.visibility = View.GONE
    }

    override fun showProgress() {
        load_blog_list.visibility = View.VISIBLE
        rv_blog_list.visibility = View.GONE
    }

    // Points the pager at blogList and opens it on the tapped post. Landing on the last loaded
    // post asks for the next page, and that page reaches the pager through resolveGetBlogList.
    private fun setBlogDetail(viewDetail: View?, item: DetailBlog, position: Int) {
        viewDetail?.let {
            it.vp_blog_detail.apply { // blog detail
                clipToPadding = false
                clipChildren = false
                offscreenPageLimit = 3
                adapter = adapterBlogDetail
                adapterBlogDetail.setList(blogList)
                // false jumps straight to the tapped post without a smooth scroll.
                setCurrentItem(position, false)
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // Example: with 20 posts loaded and canScroll true, selecting position 19
                        // loads the next page.
                        if (blogList.size - 1 == position && canScroll) {
                            refreshList("scrolled")
                        }
                    }
                })
                adapterBlogDetail.setOnItemClickListener(object : BlogDetailAdapter.OnItemClickListener {
                    override fun onTapBack(view: View, item: DetailBlog?, position: Int?) {
                        dialogBlogDetail?.dismiss()
                    }
                })
            }
            // Opening on the last loaded post requests the next page right away, whatever
            // canScroll holds.
            if (blogList.size -1 == position) {
                refreshList("scrolled")
            }
        }
    }

    // Steps run by API level and later ones override earlier ones: on 28 the translucent flag is
    // added, cleared at the 21+ step, then added again.
    private fun setStatusBar(newDialogWorkout: AlertDialog?) {
        if (Build.VERSION.SDK_INT in 19..20) {
            newDialogWorkout?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            newDialogWorkout?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        //make fully Android Transparent Status bar
        if (Build.VERSION.SDK_INT >= 21) {
            newDialogWorkout?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            newDialogWorkout?.window?.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT in 27..28) {
            newDialogWorkout?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun showBlogDialog(item: DetailBlog, position: Int) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val secondLayoutInflater = layoutInflater
        val view = secondLayoutInflater.inflate(R.layout.dialog_blog_detail, null)
        // The pager is wired on the inflated view before the dialog is built from it.
        setBlogDetail(view, item, position)
        val viewDetail = view
        builder.setView(viewDetail)
        val dialog = builder.create()
        dialogBlogDetail = dialog
        // Android requires window features to be requested before content is shown, so this comes
        // before show().
        dialogBlogDetail?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBlogDetail?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        dialogBlogDetail?.show()
        // Returning true consumes every key. Back dismisses only on key-down, so the key-up that
        // follows does nothing.
        dialogBlogDetail?.setOnKeyListener { dialog, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                dialogBlogDetail?.dismiss()
            }
            true
        }
        // The status bar styling is applied after show().
        setStatusBar(dialogBlogDetail)
    }

}
