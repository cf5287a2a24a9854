/*
 * Runs the chat home screen: a ViewPager of four fragments under a TabLayout, a back button and a
 * collapsible search box whose text goes through searchOn to whichever page is current. onCreate
 * builds the pager first, then wires the tabs, the search toggle and a page listener that clears
 * the old page's filter and closes the box on a swipe. Each onResume asks the presenter for the
 * unread total, and resolveGetTotalUnread stores it in PrefsHelperB and writes it into the first
 * tab's label. Text from the launching intent reaches only the rooms fragment, through its
 * arguments bundle.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_response.chat.GetTotalUnreadResponse
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

/**
 * Chat home: tabs for the rooms, the pinned messages, the followed threads and the files of every
 * room, with one search box that goes to the tab on show. Text shared into the app (ACTION_SEND)
 * is handed to the room list as "shared_text", which then asks for the room to send it to.
 */
class ChatActivity : AppCompatActivity(), ChatContract.View {

    /**
     * Created with this activity as its view; answers come back through resolveGetTotalUnread and
     * showToast, and onDestroy releases it.
     */
    private val presenter = ChatPresenter(this)
    private var adapter: ViewPagerAdapter? = null
    /**
     * True while the search wrapper is open. toggleSearch flips it, and the page listener reads it
     * to decide whether to close the box.
     */
    private var searchMode = false

    /**
     * The four fragments are created once per activity and held in fields, so searchOn calls their
     * filter methods directly.
     */
    private val chatFragment = ChatFragment()
    private val pinnedFragment = ChatPinnedFragment()
    private val threadFragment = ChatThreadFragment()
    private val filesFragment = ChatFilesFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // The pager gets its adapter here before setupWithViewPager, which builds the tabs from
        // the adapter's page titles.
        setupViewPager(findViewById(R.id.chat_view_pager))
        findViewById<TabLayout>(R.id.chat_tab_layout).setupWithViewPager(findViewById(R.id.chat_view_pager))

        findViewById<LinearLayout>(R.id.iv_back_chat).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.chat_search_btn).setOnClickListener { toggleSearch() }
        findViewById<TextInputEditText>(R.id.chat_search_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null text becomes an empty query, which clears the filter of the current page.
                search(s?.toString() ?: "")
            }
        })

        // A new tab starts unfiltered, so the search box is closed when the page changes.
        findViewById<ViewPager>(R.id.chat_view_pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Page shown before the swipe. Its filter is the one to clear, because currentItem
            // already points at the new page when onPageSelected runs.
            private var lastPage = 0
            override fun onPageSelected(position: Int) {
                if (searchMode) {
                    // The old page is cleared first. toggleSearch then empties the EditText, which
                    // fires onTextChanged and also sends an empty query to the newly selected
                    // page.
                    searchOn(lastPage, "")
                    toggleSearch()
                }
                lastPage = position
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Asked again on every resume, so the badge is recomputed whenever the user comes back to
        // this screen.
        getTotalUnread()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * A system share (ACTION_SEND with type text/plain) gives EXTRA_TEXT; any other intent gives
     * its "shared_text" extra, or null when that is absent.
     */
    private fun sharedText(): String? {
        val intent = intent ?: return null
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            return intent.getStringExtra(Intent.EXTRA_TEXT)
        }
        return intent.getStringExtra("shared_text")
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Four tabs, all kept alive so every list keeps its rows and its search.
        viewPager.offscreenPageLimit = 3
        adapter = ViewPagerAdapter(supportFragmentManager)

        // Only the rooms page gets arguments, and its bundle stays empty when nothing was shared.
        val chatArgs = Bundle()
        sharedText()?.let { chatArgs.putString("shared_text", it) }

        adapter?.apply {
            // The order of these calls fixes the page indexes 0 to 3 that searchOn and
            // resolveGetTotalUnread use.
            addFragment(chatFragment, getString(R.string.chat_tab_rooms), chatArgs)
            addFragment(pinnedFragment, getString(R.string.chat_tab_pinned), Bundle())
            addFragment(threadFragment, getString(R.string.chat_tab_threads), Bundle())
            addFragment(filesFragment, getString(R.string.chat_tab_files), Bundle())
        }
        viewPager.adapter = adapter
    }

    private fun toggleSearch() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val searchEt = findViewById<TextInputEditText>(R.id.chat_search_et)
        // Flipped first so the branch below applies the new state. Opening shows the wrapper,
        // swaps the icon to a close mark, focuses the field and raises the keyboard; closing
        // undoes each of these.
        searchMode = !searchMode
        if (searchMode) {
            findViewById<LinearLayout>(R.id.chat_search_wrapper).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.chat_search_ic).setBackgroundResource(R.drawable.ic_close_white)
            searchEt.requestFocus()
            imm.showSoftInput(searchEt, InputMethodManager.SHOW_IMPLICIT)
        } else {
            findViewById<LinearLayout>(R.id.chat_search_wrapper).visibility = View.GONE
            findViewById<ImageView>(R.id.chat_search_ic).setBackgroundResource(R.drawable.ic_search)
            searchEt.clearFocus()
            // Emptying the field fires onTextChanged, so the current page gets an empty query and
            // drops its filter.
            searchEt.setText("")
            imm.hideSoftInputFromWindow(searchEt.windowToken, 0)
        }
    }

    private fun search(query: String) {
        searchOn(findViewById<ViewPager>(R.id.chat_view_pager).currentItem, query)
    }

    /**
     * Pages 1 and 2 have a separate clear call for an empty query, while pages 0 and 3 take the
     * empty string as is. Any other index does nothing.
     */
    private fun searchOn(page: Int, query: String) {
        when (page) {
            0 -> chatFragment.chatListQuery(query)
            1 -> if (query.isEmpty()) pinnedFragment.clearPinnedList() else pinnedFragment.searchPinnedList(query)
            2 -> if (query.isEmpty()) threadFragment.clearPinnedList() else threadFragment.searchPinnedList(query)
            3 -> filesFragment.searchFileList(query)
        }
    }

    /**
     * Asks for the unread total of every room; the answer becomes the badge on the rooms tab.
     */
    fun getTotalUnread() {
        // An empty stored customer id is sent as 0; any other value goes through toInt.
        val cusId = PrefsHelperB.cusId
        presenter.getTotalUnread(GetRoomPayload(if (cusId != "") cusId.toInt() else 0))
    }

    override fun resolveGetTotalUnread(response: GetTotalUnreadResponse) {
        // Answers other than 200 change nothing, so the tab keeps its previous label.
        if (response.response_code == 200) {
            PrefsHelperB.totalUnread = response.data
            val tab = findViewById<TabLayout>(R.id.chat_tab_layout).getTabAt(0)
            // For example, data 3 gives "<rooms label> (3)", while 0 restores the plain label.
            tab?.text = if (response.data > 0) "${getString(R.string.chat_tab_rooms)} (${response.data})"
            else getString(R.string.chat_tab_rooms)
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }
}
