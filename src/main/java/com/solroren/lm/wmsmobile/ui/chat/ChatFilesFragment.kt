/*
 * Shows a chat room's shared files in three tabs (media, documents, links), giving each tab the
 * room id read from this fragment's arguments. onCreate reads the id before onCreateView builds
 * the pager, so the tabs receive it. The pager is built only if onAttach has stored an activity.
 * searchFileList sends a query to the open tab by its position, so the order the tabs are added
 * must match the positions it checks.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMediaDocument
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.chat.chatfiles.ChatFileDocumentFragment
import com.solroren.lm.wmsmobile.ui.chat.chatfiles.ChatFileLinkFragment
import com.solroren.lm.wmsmobile.ui.chat.chatfiles.ChatFileMediaFragment
import kotlinx.android.synthetic.main.fragment_chat_files.view.*

class ChatFilesFragment : Fragment(), ChatContract.View {

    private lateinit var rootView: View
    private var roomId: String? = null
    private var mActivity: Activity? = null
    private var hasLoadedOnce = false

    val presenter: ChatPresenter = ChatPresenter(this)

    private var adapter: ViewPagerAdapter? = null

    private fun setupViewPager() {
        mActivity?.let {
            // With exactly three tabs, a limit of 3 keeps every tab's fragment alive while the
            // user switches between them.
            rootView.chat_file_view_pager.offscreenPageLimit = 3
            // The child manager ties the tab fragments to this fragment's lifecycle rather than
            // the activity's.
            val fm = childFragmentManager
            adapter = ViewPagerAdapter(fm)

            // This one bundle is given to all three tabs, so each reads the same "room_id" key.
            val bundle = Bundle();
            bundle.putString("room_id", roomId)

            adapter?.apply {
                addFragment(ChatFileMediaFragment(), "Media", bundle)
                addFragment(ChatFileDocumentFragment(), "Documents", bundle)
                addFragment(ChatFileLinkFragment(), "Links", bundle)

                rootView.chat_file_view_pager.adapter = this
            }

            rootView.chat_file_tab_layout.setupWithViewPager(rootView.chat_file_view_pager)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            roomId = it.getString("room_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_chat_files, container, false)

        setupViewPager()
        return rootView
    }

    fun searchFileList(query: String) {
        adapter?.apply {
            // Positions 0, 1 and 2 follow the order of addFragment calls in setupViewPager; any
            // other position is ignored.
            when (rootView.chat_file_view_pager.currentItem) {
                0 -> (this.getItem(0) as ChatFileMediaFragment).searchFileList(query)
                1 -> (this.getItem(1) as ChatFileDocumentFragment).searchFileList(query)
                2 -> (this.getItem(2) as ChatFileLinkFragment).searchFileList(query)
            }
        }
    }

    // Row kinds for a file list, each carrying the layout resource it is drawn with: a file entry
    // or a date header.
    sealed class ViewItemMedia(val resource: Int) {
        class DataItem(val data: DataMediaDocument) : ViewItemMedia(resource = R.layout.row_chat_media)
        class DateItem(val createdAt: String) : ViewItemMedia(resource = R.layout.row_chat_date)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The flag flips once, the first time the fragment is both visible and reported visible to
        // the user.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
        }
    }
}
