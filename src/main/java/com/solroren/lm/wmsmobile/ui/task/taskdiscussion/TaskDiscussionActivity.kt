/*
 * Hosts a three-tab pager of discussion, pinned and file fragments for one task request. onCreate
 * sets up the status bar before inflating the layout, then builds the pager and links the tab
 * layout to it. The project, request and parent ids arrive as string extras on the intent and are
 * parsed to Int, with 0 when absent; together with the type they go into one Bundle that every
 * fragment receives. A type of "Discussion File" opens directly on the files tab.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import kotlinx.android.synthetic.main.activity_task_discussion.*

class TaskDiscussionActivity : AppCompatActivity() {

    private fun setStatusBar() {
        val api = Build.VERSION.SDK_INT
        if (api in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // From API 19 up, content is laid out behind the status bar.
        if (api >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // On 21 and up the translucent flag set for 19–20 is cleared again and a transparent bar
        // color is used instead, while the layout flags above still draw content under the bar.
        if (api >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // With three pages, a limit of 2 keeps every fragment alive whichever tab is showing.
        viewPager.offscreenPageLimit = 2
        val adapter = ViewPagerAdapter(supportFragmentManager)

        // One Bundle instance is passed to all three fragments.
        val bundle = Bundle()
        bundle.putInt("projectId", projectId())
        bundle.putInt("requestId", requestId())
        bundle.putInt("parentId", parentId())
        bundle.putString("type", tabType())

        adapter.addFragment(TaskDiscussionFragment(), getString(R.string.discussion), bundle)
        adapter.addFragment(TaskPinnedFragment(), getString(R.string.pinned), bundle)
        adapter.addFragment(TaskFileFragment(), getString(R.string.files), bundle)

        viewPager.adapter = adapter

        // Index 2 is TaskFileFragment; false skips the page-change animation.
        if (tabType() == "Discussion File") {
            viewPager.setCurrentItem(2, false)
        }
    }

    private fun projectId(): Int {
        val id = intent.getStringExtra("projectId")
        // A non-numeric extra makes toInt throw NumberFormatException; only an absent extra yields
        // 0.
        return id?.toInt() ?: 0
    }

    private fun requestId(): Int {
        val id = intent.getStringExtra("requestId")
        return id?.toInt() ?: 0
    }

    private fun parentId(): Int {
        val id = intent.getStringExtra("parentId")
        return id?.toInt() ?: 0
    }

    private fun tabType(): String {
        return intent.getStringExtra("type") ?: ""
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Passing 0, 0 removes the exit transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_task_discussion)

        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)

        iv_back.setOnClickListener {
            onBackPressed()
        }
    }
}
