/*
 * Shows the link messages of a chat room in a paged, searchable list, and opens each link in a
 * browser or jumps back to its place in the chat. The first time the page becomes visible it
 * builds the RecyclerView and asks the presenter for links. Every request goes through
 * getLinkList, and the presenter answers through resolveGetLink, which replaces the whole shown
 * list. Paging never moves an offset: the request limit grows by 10 and the full list up to that
 * limit is fetched again, while pull-to-refresh drops the limit back to 10. The other contract
 * callbacks only pass on to the interface defaults.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatfiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.AddGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteAllMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetDirectMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMediaDocumentList
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetTotalUnreadResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetFavoriteRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetMemberRoleResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetNotificationRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetPinnedMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UpdateRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UpdateRoomWallpaperResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UploadFileResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.chat.ChatContract
import com.solroren.lm.wmsmobile.ui.chat.ChatPinnedAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatPresenter
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialView

/**
 * Acts as the ChatContract.View for its own ChatPresenter, so only the link callback has behaviour
 * of its own here.
 */
class ChatFileLinkFragment : Fragment(), ChatContract.View{

    /**
     * Host activity captured in onAttach. It is the Context for the layout manager, toasts and
     * started activities, and is checked for null before navigation.
     */
    private var mActivity: Activity? = null
    /**
     * Built at construction with this fragment as its view, so presenter results come back to the
     * resolve methods below.
     */
    val presenter = ChatPresenter(this)
    private lateinit var rootView: View
    /**
     * Guards the one-time setup in setUserVisibleHint so the adapter, scroll listener and refresh
     * listener are not attached twice.
     */
    private var hasLoadedOnce:Boolean = false
    /**
     * Read from the "room_id" argument; null means the list is not tied to one room, which also
     * changes how goToChatRoom navigates.
     */
    private var roomId:String? = null
    private var chatLinkAdapter: ChatPinnedAdapter? = null
    /**
     * Holds the links now shown. resolveGetLink empties and refills it on every response, and the
     * scroll listener compares its size with limitLink to decide whether another page may exist.
     */
    private var linkLists: ArrayList<DataMessage> = arrayListOf()
    /**
     * Number of links asked for. With the offset fixed at 0, it is also the total the list should
     * hold after the next response, e.g. 10, then 20 after one scroll to the bottom.
     */
    private var limitLink = 10
    /**
     * Search text sent with every request; an empty string is what clearFileList restores.
     */
    private var searchTerm = ""
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before any request, so roomId is already set when getLinkList builds
        // its payload.
        arguments?.let {
            roomId = it.getString("room_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_chat_file_link, container, false)
        return rootView
    }

    /**
     * Loads data lazily: setup happens the first time the page is both visible to the user and
     * actually shown, not in onCreateView.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is only true once the fragment's view exists, which keeps the lateinit
        // rootView from being read before onCreateView.
        if(isVisible && isVisibleToUser && !hasLoadedOnce){
            hasLoadedOnce = true
            initRVLinks()
            getLinkList("cleared")
            // Pull-to-refresh restarts paging at the first 10 links with the current search term;
            // resolveGetLink stops the spinner when the answer arrives.
            rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_link_refresh).setOnRefreshListener {
                    limitLink = 10
                    getLinkList("cleared")
                }
        }
    }

    /**
     * Builds the request from the stored customer id, limitLink, searchTerm and roomId. The result
     * arrives later in resolveGetLink, not as a return value.
     */
    private fun getLinkList(tag: String){
        var cusId = PrefsHelperB.cusId
        // With no stored customer id nothing is requested, so resolveGetLink is not reached for
        // this call.
        if (cusId != null) {
            // An empty customer id is sent as 0. The offset is always 0, so each call returns the
            // list from the start up to limitLink.
            var get = GetPinnedPayload(
                cus_id = if(cusId!="") cusId.toInt() else 0,
                limit = limitLink,
                offset = 0,
                search = searchTerm,
                room_id = roomId,
                message_response = null
            )
            presenter.getLink(get, null)
        }
    }

    /**
     * Wires the adapter, its click handling, the vertical layout and the paging scroll listener
     * onto chat_files_link_rv. It is called once from setUserVisibleHint, before the first
     * request.
     */
    private fun initRVLinks(){
        chatLinkAdapter = ChatPinnedAdapter()
        // Only link, URL and "show" clicks have handling here; the rest fall back to the
        // listener's default methods.
        chatLinkAdapter?.setOnItemClickListener(object : ChatPinnedAdapter.OnItemClickListener {
            override fun onClickMedia(view: View, message: DataMessage, position: Int) {
                super.onClickMedia(view, message, position)
            }

            override fun onClickDocument(view: View, message: DataMessage, position: Int) {
                super.onClickDocument(view, message, position)
            }

            override fun onClickLink(view: View, item: DataMessage, position: Int) {
                openLink(item,null)
            }

            override fun onClickSubmission(view: View, message: DataMessage, position: Int) {
                super.onClickSubmission(view, message, position)
            }

            override fun onClickTask(view: View, message: DataMessage, position: Int) {
                super.onClickTask(view, message, position)
            }

            override fun onClickShow(view: View, item: DataMessage, position: Int) {
                goToChatRoom(item)
            }

            override fun onClickUrl(view: SocialView, url: String, position: Int) {
                openLink(null,url)
            }

            override fun onClickMention(view: SocialView, username: String, position: Int) {
                super.onClickMention(view, username, position)
            }

            override fun onClickItem(view: View, message: DataMessage, position: Int) {
                super.onClickItem(view, message, position)
            }
        })
        this.rootView.findViewById<RecyclerView>(com.solroren.lm.wmsmobile.R.id.chat_files_link_rv).layoutManager = LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL,false)
        this.rootView.findViewById<RecyclerView>(com.solroren.lm.wmsmobile.R.id.chat_files_link_rv).adapter = chatLinkAdapter
        rootView.findViewById<RecyclerView>(com.solroren.lm.wmsmobile.R.id.chat_files_link_rv).addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once the bottom is reached and the current page was full
                if (!recyclerView.canScrollVertically(1) && linkLists.size >= limitLink) {
                    // Example: with 10 links shown and a limit of 10, reaching the bottom raises
                    // the limit to 20 and asks for the first 20 links again. If fewer than 20 come
                    // back, the size check stops further requests.
                    limitLink += 10
                    // This footer spinner is hidden again in resolveGetLink.
                    rootView.findViewById<RelativeLayout>(com.solroren.lm.wmsmobile.R.id.load_new_files).visibility = View.VISIBLE
                    getLinkList("scrolled")
                }
            }
        })
        // Gives the adapter the initial empty list; rows appear once resolveGetLink fills it.
        chatLinkAdapter?.setList(linkLists)
    }

    /**
     * Inside one room's file screen, it hands the message back to the host ChatFilesActivity.
     * Without a room id, it opens ChatRoomActivity directly on the message or on its thread.
     */
    private fun goToChatRoom(item:DataMessage){
        if(roomId!=null){
            // A message without an id is ignored; a missing parent_id or room_id is passed on as
            // an empty string.
            if(item.message_id != null){
                (activity as ChatFilesActivity).backToRoom(messageId = item.message_id!!, parentId = item.parent_id ?: "", to = item.to, roomId = item.room_id ?: "")
            }
        }else if(mActivity!=null){
            val i = Intent(mActivity, ChatRoomActivity::class.java)
            i.putExtra("chat_id",item.room_id)
            // A null or empty parent_id marks a top-level message, which opens directly on the message.
            // Any other value opens the thread on the parent message.
            if(item.parent_id.isNullOrEmpty()){
                i.putExtra("chat_message_id",item.message_id)
                i.putExtra("is_direct",true)
            }else{
                i.putExtra("chat_message_id",item.parent_id)
                i.putExtra("is_thread",true)
            }
            // A null or non-numeric "to" makes this throw; the exception is swallowed and the
            // activity starts without "chat_acc_id".
            try {
                i.putExtra("chat_acc_id",item.to!!.toInt())
            } catch (ex: Exception) { }
            mActivity?.startActivity(i)
        }
    }

    /**
     * An explicit url wins over the message's own links; otherwise the first entry of item.link is
     * used. Any failure, such as an empty link list or no app to handle the intent, is shown as a
     * toast with the exception text.
     */
    private fun openLink(item:DataMessage?, url: String?) {
        if(mActivity!=null) {
            try {
                var link: String? = null
                if(url!=null){
                    link = url
                }else if (item?.link != null) {
                    link = (item.link) !![0]
                }
                if (link != null) {
                    // The scheme is checked only at the start of the string, ignoring case.
                    val isHttp = link.indexOf("http://", ignoreCase = true)
                    val isHttps = link.indexOf("https://", ignoreCase = true)
                    // Links without a scheme are opened as http
                    if (isHttp != 0 && isHttps != 0) {
                        link = "http://$link"
                    }
                    // Hands the URI to whichever installed app handles ACTION_VIEW for it.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    mActivity?.startActivity(i)
                }
            } catch (ex: Exception) {
                showToast(ex.toString())
            }
        }
    }

    /**
     * Drops the search term and reloads from offset 0; limitLink keeps its current value.
     */
    fun clearFileList(){
        searchTerm = ""
        getLinkList("cleared")
    }

    /**
     * The response to this search replaces the list, so earlier results are not kept alongside the
     * new ones.
     */
    fun searchFileList(search: String){
        searchTerm = search
        getLinkList("cleared")
    }

    /**
     * Progress callbacks defer to the defaults; this fragment's own loading views are hidden in
     * resolveGetLink instead.
     */
    override fun showProgress(value: String) {
        super.showProgress(value)
    }

    override fun dismissProgress() {
        super.dismissProgress()
    }

    /**
     * Uses the host activity captured in onAttach as the context.
     */
    override fun showToast(message: String) {
        Toast.makeText(mActivity,message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Callbacks for other chat requests have no behaviour here and defer to ChatContract.View's
     * default implementations.
     */
    override fun resolveGetPinned(response: GetMessageResponse, reset_refresh: View?) { super.resolveGetPinned(response, reset_refresh) }

    override fun resolveGetDocument(response: GetMessageResponse, reset_refresh: View?) { super.resolveGetDocument(response, reset_refresh) }

    /**
     * Handles every link response the same way, whether first load, refresh or next page. It hides
     * both loading indicators, stops pull-to-refresh, then replaces the list.
     */
    override fun resolveGetLink(response: GetMessageResponse, reset_refresh: View?) {
        rootView.findViewById<RelativeLayout>(com.solroren.lm.wmsmobile.R.id.chat_files_load).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(com.solroren.lm.wmsmobile.R.id.load_new_files).visibility = View.GONE
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_link_refresh).isRefreshing){
            rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_link_refresh).isRefreshing = false
        }
        // Clearing first lets each larger-limit response stand for the whole list without
        // duplicates.
        linkLists.clear()
        // Only a 200 code fills the list; any other code leaves it empty and shows the no-data
        // view.
        if(response.response_code == 200){
            if (response.data.isNotEmpty()) {
                this.rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_link).visibility = View.GONE
                for (data in response.data) linkLists.add(data)
            } else this.rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_link).visibility = View.VISIBLE
            // Example: a response with 20 items after a scroll leaves linkLists at 20, equal to
            // limitLink, so the next bottom scroll can ask for 30.
            chatLinkAdapter?.setList(linkLists)
        }else {
            this.rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_link).visibility = View.VISIBLE
            chatLinkAdapter?.setList(linkLists)
        }
    }

    override fun resolveGetThread(response: GetMessageResponse, reset_refresh: View?) { super.resolveGetThread(response, reset_refresh) }

    override fun resolveGetGroupMember(response: GetMemberResponse, viewDialog: View?) { super.resolveGetGroupMember(response, viewDialog) }

    override fun resolveGetListEmployee(reponse: MemberNotInReponse) { super.resolveGetListEmployee(reponse) }

    override fun resolveGetTotalUnread(response: GetTotalUnreadResponse) { super.resolveGetTotalUnread(response) }

    override fun resolveUploadFileChat(response: UploadFileResponse) { super.resolveUploadFileChat(response) }

    override fun resolveGetMessage(response: GetMessageResponse, value: String) { super.resolveGetMessage(response, value) }

    override fun resolveGetMessageBefore(response: GetMessageResponse, value: String) { super.resolveGetMessageBefore(response, value) }

    override fun resolveGetMessageThread(response: GetMessageResponse, value: String) { super.resolveGetMessageThread(response, value) }

    override fun resolveGetDirectToMessage(response: GetDirectMessageResponse, value: String) { super.resolveGetDirectToMessage(response, value) }

    override fun resolveGetMessageAfter(response: GetMessageResponse, value: String) { super.resolveGetMessageAfter(response, value) }

    override fun resolveSearchMessage(response: GetMessageResponse, reset_refresh: View?) { super.resolveSearchMessage(response, reset_refresh) }

    override fun resolveCreateMessage(response: CreateMessageResponse) { super.resolveCreateMessage(response) }

    override fun resolveUploadFileRoom(response: UploadFileResponse) { super.resolveUploadFileRoom(response) }

    override fun resolveCreateRoom(response: CreateRoomResponse) { super.resolveCreateRoom(response) }

    override fun resolveReadLastMessage(response: GetMessageResponse) { super.resolveReadLastMessage(response) }

    override fun resolveGetRoom(response: GetRoomResponse, reset_refresh: View?) { super.resolveGetRoom(response, reset_refresh) }

    override fun resolveSetNotificationRoom(response: SetNotificationRoomResponse) { super.resolveSetNotificationRoom(response) }

    override fun resolveUpdateRoom(response: UpdateRoomResponse, reset_refresh: View?) { super.resolveUpdateRoom(response, reset_refresh) }

    override fun resolveDeleteRoom(response: DeleteRoomResponse) { super.resolveDeleteRoom(response) }

    override fun resolveDeleteMessage(response: DeleteMessageResponse) { super.resolveDeleteMessage(response) }

    override fun resolveAddGroupMember(response: AddGroupMemberResponse) { super.resolveAddGroupMember(response) }

    override fun resolveDeleteAllMessage(response: DeleteAllMessageResponse) { super.resolveDeleteAllMessage(response) }

    override fun resolveSetMemberRole(response: SetMemberRoleResponse) { super.resolveSetMemberRole(response) }

    override fun resolveDeleteGroupMember(response: DeleteGroupMemberResponse) { super.resolveDeleteGroupMember(response) }

    override fun resolveDeleteFileRoom(response: CommonResponse) { super.resolveDeleteFileRoom(response) }

    override fun resolveDeleteFileChat(response: CommonResponse) { super.resolveDeleteFileChat(response) }

    override fun resolveSetFavoriteRoom(response: SetFavoriteRoomResponse) { super.resolveSetFavoriteRoom(response) }

    override fun resolveGetRoomDetail(response: GetRoomDetailResponse) { super.resolveGetRoomDetail(response) }

    override fun resolveSetPinnedMessage(response: SetPinnedMessageResponse) { super.resolveSetPinnedMessage(response) }

    override fun resolveUnfollowThread(response: SetPinnedMessageResponse) { super.resolveUnfollowThread(response) }

    override fun resolveGetMedia(list: GetMediaDocumentList, reset_refresh: View?) { super.resolveGetMedia(list, reset_refresh) }

    override fun resolveGetMessageDetail(response: SetPinnedMessageResponse) { super.resolveGetMessageDetail(response) }

    override fun resolveUpdateRoomWallpaper(response: UpdateRoomWallpaperResponse) { super.resolveUpdateRoomWallpaper(response) }

    override fun resolveGetModule(response: GetMessageResponse, reset_refresh: View?) { super.resolveGetModule(response, reset_refresh) }

    /**
     * The leave, exceptional, overtime, business-trip and claim callbacks likewise defer to the
     * defaults and change nothing on this page.
     */
    override fun resolveGetDataLeave(response: LeaveResponse, diff: String) { super.resolveGetDataLeave(response, diff) }

    override fun resolveGetDataExceptional(response: ExceptionalResponse, diff: String) { super.resolveGetDataExceptional(response, diff) }

    override fun resolveGetDataOvertime(response: OvertimeResponse, diff: String) { super.resolveGetDataOvertime(response, diff) }

    override fun resolveGetDataOvertimeReq(response: OvtRequisitionResponse, diff: String) { super.resolveGetDataOvertimeReq(response, diff) }

    override fun resolveGetDataBusinessTrip(response: BusinessTripListResponse, diff: String) { super.resolveGetDataBusinessTrip(response, diff) }

    override fun resolveGetDataClaim(response: ClaimResponse, diff: String) { super.resolveGetDataClaim(response, diff) }
}
