/*
 * Shows the user's chat rooms and lets them open a room, start a personal chat or build a group
 * chat. It is the view side of ChatContract: ChatPresenter sends the requests and calls back the
 * resolve methods, which refill lists and update dialogs. onResume loads rooms, starts a Firebase
 * listener on the user's room node and reports the user online; onPause removes the listener and
 * reports offline. A group is built in steps: select members, optionally filter them by branch and
 * department, then enter a title, description and uploaded image before a GROUP room is created.
 * Opening and creating rooms share one 300 ms debounce.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.StatusOnline
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.CreateRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_response.BranchMember
import com.solroren.lm.wmsmobile.data.model_response.DepartmentMember
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DataRoom
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UploadFileResponse
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every dialog, list and filter is kept in a field because presenter callbacks and adapter
 * listeners run later and must find the same objects. The presenter is built with this fragment at
 * construction, so it exists before any lifecycle method runs.
 */
@SuppressLint("RestrictedApi", "InflateParams")
class ChatFragment : Fragment(), ChatContract.View {

    companion object {
        /**
         * Request code used by openFilePicker for both the image and the document picker, and
         * checked in onActivityResult.
         */
        const val CHAT_IMAGE = 100
    }

    /**
     * Text from the "shared_text" argument. While it is non-null and non-empty, each successful
     * room load opens the room picker unless the picker is already showing. goToChatRoom forwards
     * it to the opened room and then clears it, and closing the picker clears it too.
     */
    private var sharedText: String? = null
    /**
     * Set in onCreateView. resolveGetRoom reads it directly to hide the loader and toggle the
     * no-data panel.
     */
    private lateinit var rootView: View

    private var chatListAdapter: ChatListAdapter? = null
    private val presenter = ChatPresenter(this)

    /**
     * Captured in onAttach and never set back to null here. The dialog builders and goToChatRoom
     * check it for null first, while onActivityResult uses it with !!.
     */
    private var mActivity: Activity? = null
    /**
     * One list object shared by the main adapter, the room picker and the personal-room lookup in
     * the new chat dialog. resolveGetRoom clears and refills it in place, then passes it to
     * setList again.
     */
    private var chatLists = ArrayList<DataRoom>()

    //Alert Dialog
    private var dialogRooms: AlertDialog? = null
    /**
     * Progress dialog. Each showProgress call replaces this reference, so dismissProgress closes
     * only the most recent one.
     */
    private var dialogAvi: AlertDialog? = null
    /**
     * Kept so a member tap or resolveCreateRoom can dismiss the new chat dialog after a room is
     * opened.
     */
    private var dialogNewChat: AlertDialog? = null
    /**
     * Kept so the back control, the member-tap path and resolveCreateRoom can close the group
     * dialog.
     */
    private var dialogNewGroup: AlertDialog? = null
    /**
     * Kept so the Apply, Reset and back controls of the filter dialog can close it.
     */
    private var dialogFilterMember: AlertDialog? = null
    /**
     * Kept so the Cancel and Add controls can close the group detail dialog.
     */
    private var dialogGroupDetail: AlertDialog? = null

    /**
     * True while the search field of the new chat dialog is open. Each tap on the search button
     * flips it, and setDialogNewChat resets it because a freshly inflated view starts with the
     * search hidden.
     */
    private var chatNewSearch = false
    /**
     * Same toggle for the group dialog, reset in setDialogNewGroup.
     */
    private var chatNewGroupSearch = false
    /**
     * Same toggle for the room picker, reset in setRoomList. Unlike the other two, it is flipped
     * before the branch runs.
     */
    private var searchModeSharedText = false

    //Firebase
    private var taskQuery: Query? = null
    /**
     * Assigned together with taskQuery in listenTaskFirebase. onPause removes it only when
     * taskQuery is non-null.
     */
    private lateinit var taskListener: ValueEventListener
    /**
     * Last value seen on the Firebase query. While it is null, the next event only records a
     * baseline and triggers no refresh. onPause does not reset it, so the first event after a
     * resume is compared with the value seen before the pause.
     */
    private var currSnapshots: HashMap<String, *>? = null

    //Member & group
    private var adapterDepartment: LeaveTypeAdapter? = null
    /**
     * Built once with a null selection list and reused by every new chat dialog; setDialogNewChat
     * replaces its list and listener each time.
     */
    private var memberAdapter = ChatMemberAdapter(null)
    /**
     * Rebuilt for each group dialog around memberGroupSend. resolveGetListEmployee refreshes it
     * when members arrive.
     */
    private var memberGroupAdapter: ChatMemberAdapter? = null
    /**
     * Every employee from the last member response, including the current user; it feeds the
     * personal chat list.
     */
    private var memberLists = ArrayList<TaskMember>()
    /**
     * Employees from the last member response without the current account. The checkbox handler
     * moves selected members to the front.
     */
    private var memberGroupLists = ArrayList<TaskMember>()
    /**
     * Account ids selected for the group, sent as the member list of the GROUP payload. Cleared on
     * each group dialog setup and on each member response.
     */
    private var memberGroupSend = ArrayList<Int>()
    /**
     * Raw branch rows from the last member response that had any.
     */
    private var memberBranch = ArrayList<BranchMember>()
    /**
     * Raw department rows from the last member response that had any; checkListDept derives the
     * department choices from them.
     */
    private var memberDepartment = ArrayList<DepartmentMember>()

    //Filter group
    private var selectedBranch = ArrayList<String>()
    /**
     * Parallel to listBranchIds: index i of the names matches index i of the ids. Both are
     * refilled from the member response.
     */
    private var listBranchNames = ArrayList<String>()
    /**
     * Branch ids as strings, in the same order as listBranchNames.
     */
    private var listBranchIds = ArrayList<String>()
    /**
     * Ids of the checked departments. checkListDept empties it whenever a branch is checked or
     * unchecked.
     */
    private var selectedDepartment = ArrayList<String>()
    /**
     * Names of the departments under the selected branches, rebuilt by checkListDept in step with
     * listDepartmentIds.
     */
    private var listDepartmentNames = ArrayList<String>()
    /**
     * Department ids as strings, in the same order as listDepartmentNames.
     */
    private var listDepartmentIds = ArrayList<String>()

    //Data group
    private var titleGroupSend = ""
    /**
     * Description from the detail dialog; it may be an empty string.
     */
    private var descGroupSend = ""
    /**
     * Set to the uploaded file's url by resolveUploadFileRoom, and reset for each new group
     * dialog.
     */
    private var imageGroupSend = ""

    //Filter Member
    private var viewFilterMember: View? = null
    /**
     * Detail dialog view, saved when the photo picker opens so resolveUploadFileRoom can place the
     * image into it.
     */
    private var viewTemp: View? = null
    /**
     * Group dialog view, so setFilterIndicator and resolveGetListEmployee can update its indicator
     * and button.
     */
    private var viewNewGroup: View? = null

    //Set debounce
    private var mLastClickTime = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    /********************* Override fun *********************/
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args: Bundle? = arguments
        if (args != null) {
            sharedText = args.getString("shared_text")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The list, its adapter and the add button are wired before members are requested, so
        // every dialog opened later has member data to show.
        rootView = inflater.inflate(R.layout.fragment_chat, container, false)

        initButtons()
        initRecyclerView()
        // Loads members right away with isProgress false so the new chat dialog is filled on first
        // open.
        getMembers(false)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Rooms reload on every resume, so returning from a chat room refreshes the list.
        getChatList()
        // Builds a new query and listener on each resume; onPause removes the listener.
        listenTaskFirebase()
        // Writes the status under "status/" plus the account id, with the current time in
        // milliseconds.
        presenter.firebaseOnline(
            StatusOnline("online", Date().time),
            "status/${PrefsHelperB.accountId}"
        )
    }

    override fun onPause() {
        super.onPause()
        // Detaches the listener so room changes are not handled while the fragment is paused.
        if (taskQuery != null) taskQuery!!.removeEventListener(taskListener)
        presenter.firebaseOnline(
            StatusOnline("offline", Date().time),
            "status/${PrefsHelperB.accountId}"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles both picker kinds, since they share CHAT_IMAGE. Results with any other code, or
        // a cancelled pick, are ignored.
        if (requestCode == CHAT_IMAGE && resultCode == Activity.RESULT_OK) {

            if (data != null) {

                // A multi-select result arrives in clipData, and a single pick in data.data. The
                // data URI is read only when clipData is empty.
                val clipData = data.clipData
                if (clipData != null && clipData.itemCount > 0) {

                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        val paths = FilePathUtils.getPath(mActivity!!, uri)
                        val file = File(paths)
                        // Each file over 5 MB only produces a toast; the rest upload one by one.
                        // Example: 5.0 is not above 5, so it uploads, while 5.1 is rejected. Every
                        // upload response overwrites imageGroupSend, so after several uploads the
                        // last response to arrive sets the group image.
                        if (FileUtils.getFileSizeInMB(file) > 5) {
                            showToast("Maksimum file upload is 5 MB")
                        } else getPresenter().uploadFileRoom(File(paths))
                    }

                }

                val uri = if (clipData != null && clipData.itemCount > 0) null else data.data
                if (uri != null) {
                    val paths = FilePathUtils.getPath(mActivity!!, uri)
                    val file = File(paths)
                    if (FileUtils.getFileSizeInMB(file) > 5) {
                        showToast("Maksimum file upload is 5 MB")
                    } else getPresenter().uploadFileRoom(File(paths))
                }

            } else {
                // Shown when the picker returns OK with no intent at all.
                showToast("Data is null, please try again")
            }

        }
    }

    /********************* Action fun *********************/
    private fun initButtons() {
        // The add control opens the new chat dialog, which leads on to the group dialog.
        rootView.findViewById<LinearLayout>(R.id.chat_fragment_add_btn)
            .setOnClickListener { showNewChat() }
    }

    private fun initRecyclerView() {
        // Tapping a room opens it through goToChatRoom, which applies the shared debounce.
        chatListAdapter = ChatListAdapter()
        chatListAdapter?.setOnItemClickListener(object : ChatListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataRoom, position: Int) {
                goToChatRoom(item)
            }
        })

        rootView.findViewById<RecyclerView>(R.id.chat_fragment_rv).apply {
            layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            adapter = chatListAdapter
        }
        // chatLists is still empty here; resolveGetRoom fills it and calls setList again.
        chatListAdapter?.setList(chatLists)
    }

    private fun setDialogNewChat(view: View) {
        this.chatNewSearch = false

        view.findViewById<RecyclerView>(R.id.new_chat_rv).apply {
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            adapter = memberAdapter
        }
        // The full member list includes the current user.
        memberAdapter.setList(memberLists, null)
        memberAdapter.setOnItemClickListener(object : ChatMemberAdapter.OnItemClickListener {
            override fun onClickCheckBox(
                view: View,
                item: TaskMember,
                position: Int
            ) {
            }

            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                // Reuses a personal room only when its type is PERSONAL, its members contain the
                // tapped id and its title equals the member's name. The first match wins; if the
                // title differs, no room matches and a new one is requested.
                var roomData: DataRoom? = null
                for (room in chatLists) {
                    if (room.type == "PERSONAL" && room.members.any { it == item.memberId } && room.title == item.memberName) {
                        roomData = room
                        break
                    }
                }

                if (roomData != null) {
                    // An existing room opens at once and both member dialogs close. On the create
                    // path they close in resolveCreateRoom.
                    goToChatRoom(roomData)
                    dialogNewChat?.dismiss()
                    dialogNewGroup?.dismiss()
                } else {
                    createRoomPersonal(item, "PERSONAL")
                }

            }
        })

        view.findViewById<LinearLayout>(R.id.chat_new_search_btn).setOnClickListener {
            val imm = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (chatNewSearch) {
                // Clearing the filter before hiding the field shows all members again.
                memberAdapter.getFilter("")
                view.findViewById<LinearLayout>(R.id.chat_new_search_wrapper).visibility = View.GONE
                view.findViewById<ImageView>(R.id.chat_new_search_ic)
                    .setBackgroundResource(R.drawable.ic_search)

                view.findViewById<TextInputEditText>(R.id.chat_new_search_et).clearFocus()
                view.findViewById<TextInputEditText>(R.id.chat_new_search_et).setText("")
                // Both branches call toggleSoftInput, which flips the keyboard between shown and
                // hidden rather than forcing either state.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                view.findViewById<LinearLayout>(R.id.chat_new_search_wrapper).visibility =
                    View.VISIBLE
                view.findViewById<ImageView>(R.id.chat_new_search_ic)
                    .setBackgroundResource(R.drawable.ic_close_white)

                view.findViewById<TextInputEditText>(R.id.chat_new_search_et).requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
            this.chatNewSearch = !this.chatNewSearch
        }

        view.findViewById<TextInputEditText>(R.id.chat_new_search_et)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filters on every keystroke, and also when setText("") runs during closing.
                    memberAdapter.getFilter(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })

        // Opens the group dialog as a separate dialog on top of this one, inflated from the same
        // layout.
        view.findViewById<LinearLayout>(R.id.chat_new_group).setOnClickListener {
            showNewGroup()
        }
        view.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            // Closes only the new chat dialog.
            dialogNewChat?.dismiss()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setDialogNewGroup(view: View) {
        // Each new group dialog starts from empty title, description, image, selection and
        // filters. The member reload also clears memberGroupSend when it returns.
        this.titleGroupSend = ""
        this.imageGroupSend = ""
        this.descGroupSend = ""
        this.memberGroupSend.clear()
        this.chatNewGroupSearch = false

        this.selectedBranch.clear()
        this.selectedDepartment.clear()
        this.listBranchNames.clear()
        this.listBranchIds.clear()
        this.listDepartmentNames.clear()
        this.listDepartmentIds.clear()

        // Requests a fresh member list and filters; the response rebuilds memberGroupLists and
        // refreshes memberGroupAdapter.
        getMembers(false)

        // Switches the shared layout into group mode: a close icon, a hidden group link, visible
        // group controls and filter and select-all buttons, and a new title.
        view.findViewById<ImageView>(R.id.iv_back_icon).visibility = View.GONE
        view.findViewById<ImageView>(R.id.iv_back_icon_close).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.chat_new_group).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.set_new_group_wrapper).visibility = View.VISIBLE
        view.findViewById<RelativeLayout>(R.id.chat_new_filter_btn).visibility = View.VISIBLE
        view.findViewById<RelativeLayout>(R.id.chat_select_all_btn).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.chat_new_title).text = "Create New Group"

        view.findViewById<RecyclerView>(R.id.new_chat_rv).apply {
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            // A new adapter for each dialog, given the same memberGroupSend list object that the
            // handlers below add to and clear.
            memberGroupAdapter = ChatMemberAdapter(memberGroupSend)
            adapter = memberGroupAdapter
        }
        // Shows whatever memberGroupLists holds now; resolveGetListEmployee refreshes it when the
        // member response arrives.
        memberGroupAdapter?.setList(memberGroupLists, null)
        memberGroupAdapter?.setOnItemClickListener(object : ChatMemberAdapter.OnItemClickListener {
            override fun onClickItem(
                view: View,
                item: TaskMember,
                position: Int
            ) {
            }

            override fun onClickCheckBox(
                itemView: View,
                item: TaskMember,
                position: Int
            ) {
                val cb = itemView.findViewById<CheckBox>(R.id.selected_member)
                // Checking adds the id and moves the member to index 0 with isSelected set.
                // Example: [A, B, C] with C checked becomes [C, A, B].
                if (cb.isChecked) {
                    memberGroupSend.add(item.memberId)

                    memberGroupLists.remove(item)
                    item.isSelected = true
                    memberGroupLists.add(0, item)
                    memberGroupAdapter?.setList(memberGroupLists, null)
                } else {
                    // Unchecking removes the id, pulls every still-selected member out, sorts the
                    // rest by lowercase name and reinserts the selected ones at the front. Each is
                    // inserted at index 0, so they end up in reverse selection order. Example:
                    // with ids [2, 5] still selected, the list becomes member 5, member 2, then
                    // the rest sorted by name.
                    val tmpArray = ArrayList<TaskMember>()
                    memberGroupSend.remove(item.memberId)
                    for (memberSelect in memberGroupSend) {
                        val memberUnSelect = memberGroupLists.find { it.memberId == memberSelect }
                        if (memberUnSelect != null) {
                            tmpArray.add(memberUnSelect)
                            memberGroupLists.remove(memberUnSelect)
                        }
                    }
                    if (memberGroupLists.size > 1) memberGroupLists.sortWith(compareBy { it.memberName.toLowerCase() })
                    for (memberUnSelect in tmpArray) {
                        memberUnSelect.isSelected = true
                        memberGroupLists.add(0, memberUnSelect)
                    }
                    memberGroupAdapter?.setList(memberGroupLists, null)
                }

                // The label is the select string followed by the count in parentheses, such as
                // (3), or the plain string when nothing is selected.
                if (memberGroupSend.size > 0) {
                    view.findViewById<Button>(R.id.set_new_group_btn).text =
                        "${mActivity?.getString(R.string.select)} (${memberGroupSend.size})"
                } else {
                    view.findViewById<Button>(R.id.set_new_group_btn).text =
                        "${mActivity?.getString(R.string.select)}"
                }
            }
        })

        view.findViewById<LinearLayout>(R.id.chat_new_search_btn).setOnClickListener {
            val imm = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (chatNewGroupSearch) {
                // Same open and close toggle as the new chat search, acting on the group adapter.
                memberGroupAdapter?.getFilter("")
                view.findViewById<LinearLayout>(R.id.chat_new_search_wrapper).visibility = View.GONE
                view.findViewById<ImageView>(R.id.chat_new_search_ic)
                    .setBackgroundResource(R.drawable.ic_search)

                view.findViewById<TextInputEditText>(R.id.chat_new_search_et).clearFocus()
                view.findViewById<TextInputEditText>(R.id.chat_new_search_et).setText("")
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                view.findViewById<LinearLayout>(R.id.chat_new_search_wrapper).visibility =
                    View.VISIBLE
                view.findViewById<ImageView>(R.id.chat_new_search_ic)
                    .setBackgroundResource(R.drawable.ic_close_white)

                view.findViewById<TextInputEditText>(R.id.chat_new_search_et).requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
            this.chatNewGroupSearch = !this.chatNewGroupSearch
        }

        view.findViewById<TextInputEditText>(R.id.chat_new_search_et)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filters the group list on each keystroke.
                    memberGroupAdapter?.getFilter(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun afterTextChanged(s: Editable?) {

                }
            })

        view.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            // Closes only the group dialog; selections stay in the fields until the next setup.
            dialogNewGroup?.dismiss()
        }
        view.findViewById<RelativeLayout>(R.id.chat_new_filter_btn).setOnClickListener {
            // Opens the branch and department filter on top of the group dialog.
            showFilterMember()
        }
        view.findViewById<Button>(R.id.set_new_group_btn).setOnClickListener {
            // At least one selected member is needed before title and description are asked for.
            if (memberGroupSend.isNotEmpty()) showNewGroupDetail()
            else showToast("Please select member to create group.")
        }
        view.findViewById<RelativeLayout>(R.id.chat_select_all_btn).setOnClickListener {

            // Compares only the sizes: if as many ids are selected as members are listed, all are
            // cleared; otherwise every listed member is selected. Example: 4 listed with 4
            // selected clears all, and 4 listed with 2 selected selects all 4.
            if (memberGroupLists.size == memberGroupSend.size) {
                memberGroupSend.clear()
                for (memberUnSelect in memberGroupLists) memberUnSelect.isSelected = false
            } else {
                memberGroupSend.clear()
                for (memberUnSelect in memberGroupLists) {
                    memberUnSelect.isSelected = true
                    memberGroupSend.add(memberUnSelect.memberId)
                }
            }

            // Sorts the whole list by lowercase name, which drops the selected-first order the
            // checkbox handler builds.
            if (memberGroupLists.size > 1) memberGroupLists.sortWith(Comparator { o1, o2 ->
                compareValues(
                    o1.memberName.toLowerCase(),
                    o2.memberName.toLowerCase()
                )
            })
            memberGroupAdapter?.setList(memberGroupLists, null)

            if (memberGroupSend.size > 0) {
                view.findViewById<Button>(R.id.set_new_group_btn).text =
                    "${mActivity?.getString(R.string.select)} (${memberGroupSend.size})"
            } else {
                view.findViewById<Button>(R.id.set_new_group_btn).text =
                    "${mActivity?.getString(R.string.select)}"
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setRoomList(view: View) {
        this.searchModeSharedText = false
        // A separate adapter for the picker, given the same chatLists, so filtering here does not
        // touch the main list.
        val roomsAdapter = ChatListAdapter()
        view.findViewById<RelativeLayout>(R.id.rooms_chat_load).visibility = View.GONE
        view.findViewById<TextView>(R.id.chat_rooms_title).text = "Send to"
        view.findViewById<RecyclerView>(R.id.rooms_chat_rv).apply {
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            adapter = roomsAdapter
        }
        roomsAdapter.setList(chatLists)
        roomsAdapter.setOnItemClickListener(object : ChatListAdapter.OnItemClickListener {
            // Picking a room opens it; goToChatRoom forwards sharedText and finishes the host
            // activity.
            override fun onClickItem(view: View, item: DataRoom, position: Int) {
                goToChatRoom(item)
                dialogRooms?.dismiss()
            }
        })

        view.findViewById<LinearLayout>(R.id.iv_back_rooms).setOnClickListener {
            // Clearing sharedText stops the next room load from reopening the picker.
            this.sharedText = null
            dialogRooms?.dismiss()
        }

        view.findViewById<LinearLayout>(R.id.chat_rooms_search_btn).setOnClickListener {
            if (mActivity != null) {
                this.searchModeSharedText = !this.searchModeSharedText
                val imm = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (this.searchModeSharedText) {
                    view.findViewById<LinearLayout>(R.id.chat_rooms_search_wrapper).visibility =
                        View.VISIBLE
                    view.findViewById<ImageView>(R.id.chat_rooms_search_icon)
                        .setBackgroundResource(R.drawable.ic_close_white)
                    view.findViewById<TextInputEditText>(R.id.chat_rooms_search_et).requestFocus()
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                } else {
                    view.findViewById<LinearLayout>(R.id.chat_rooms_search_wrapper).visibility =
                        View.GONE
                    view.findViewById<ImageView>(R.id.chat_rooms_search_icon)
                        .setBackgroundResource(R.drawable.ic_search)

                    view.findViewById<TextInputEditText>(R.id.chat_rooms_search_et).clearFocus()
                    view.findViewById<TextInputEditText>(R.id.chat_rooms_search_et).setText("")
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
            }
        }

        view.findViewById<TextInputEditText>(R.id.chat_rooms_search_et)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filters the picker's rooms on each keystroke.
                    roomsAdapter.getFilter(s.toString())
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
    }

    /**
     * Lets the full-screen dialogs draw under the status bar. Later checks override earlier ones,
     * so on API 27 and 28 the bar ends up in the main app color instead of transparent.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        val version = Build.VERSION.SDK_INT
        if (version in 19..20 && dialog != null) {
            // jika versi antara 4.4 hingga lolipop
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (version >= 19) {
            // minimal versi kitkat dan keatasnya
            val mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            dialog?.window?.decorView?.systemUiVisibility = mUIFlag
        }
        if (version >= 21) {
            // minimal versi lolipop dan keatasnya
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        // O_MR1 and P are API 27 and 28, so only those two levels get the colored bar.
        if (version in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P) {
            dialog?.window?.statusBarColor = resources.getColor(R.color.mainSolroren)
        }
    }

    /**
     * Inflates a fresh view each time and wires its listeners before setView. The DeviceDefault
     * theme makes it full screen, and the soft input mode starts with the keyboard hidden and
     * resizes the layout for it.
     */
    private fun showNewChat() {
        if (mActivity != null) {
            val factory = mActivity!!.layoutInflater
            val builder =
                AlertDialog.Builder(mActivity!!, android.R.style.Theme_DeviceDefault)
            val view: View = factory.inflate(R.layout.dialog_chat_new_chat, null)

            setDialogNewChat(view)

            builder.setView(view)
            dialogNewChat = builder.create()
            dialogNewChat?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogNewChat?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )

            dialogNewChat?.show()
            // Runs after show(), once the dialog window and its decor view are ready.
            setStatusBar(dialogNewChat)
        }
    }

    /**
     * Same layout as the new chat dialog; setDialogNewGroup switches it into group mode. The view
     * is kept in viewNewGroup for later updates.
     */
    private fun showNewGroup() {
        if (mActivity != null) {
            val factory = mActivity!!.layoutInflater
            val builder =
                AlertDialog.Builder(mActivity!!, android.R.style.Theme_DeviceDefault)
            viewNewGroup = factory.inflate(R.layout.dialog_chat_new_chat, null)

            setDialogNewGroup(viewNewGroup!!)

            builder.setView(viewNewGroup)
            dialogNewGroup = builder.create()
            dialogNewGroup?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogNewGroup?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )

            dialogNewGroup?.show()
            setStatusBar(dialogNewGroup)
        }
    }

    /**
     * A plain dialog with a transparent background and 30/20 padding; it is shown before its
     * listeners are wired.
     */
    private fun showNewGroupDetail() {
        if (mActivity != null) {
            val factory = mActivity!!.layoutInflater
            val builder =
                AlertDialog.Builder(mActivity!!)
            val view: View = factory.inflate(R.layout.dialog_chat_group_detail, null)

            builder.setView(view, 30, 20, 30, 20)
            dialogGroupDetail = builder.create()
            dialogGroupDetail?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogGroupDetail?.show()

            view.findViewById<LinearLayout>(R.id.et_group_photo_wrapper).setOnClickListener {
                viewTemp = view
                // Tag 0 opens the image picker. The chosen file reaches onActivityResult and then
                // uploadFileRoom, and its response fills viewTemp.
                openFilePicker(0)
            }

            view.findViewById<TextView>(R.id.relative_no).setOnClickListener {
                dialogGroupDetail?.dismiss()
            }

            view.findViewById<TextView>(R.id.relative_add).setOnClickListener {
                val groupTitle = view.findViewById<EditText>(R.id.et_group_title).text.toString().trim()
                val groupDesc = view.findViewById<EditText>(R.id.et_group_desc).text.toString().trim()

                // Only the title is checked; an empty description is sent as an empty string.
                if (groupTitle.isNotEmpty()) {
                    titleGroupSend = groupTitle
                    descGroupSend = groupDesc
                    dialogGroupDetail?.dismiss()
                    // A null member with "GROUP" makes createRoomPersonal build the group payload
                    // from the saved fields. That call goes through the shared debounce.
                    createRoomPersonal(null, "GROUP")
                } else showToast("Please enter title and description group.")
            }
        }
    }

    private fun showRoomList() {
        if (mActivity != null) {
            val factory = mActivity!!.layoutInflater
            val builder =
                AlertDialog.Builder(mActivity!!, R.style.ActionThemeDialog)
            val view: View = factory.inflate(R.layout.dialog_chat_list_rooms, null)

            setRoomList(view)

            builder.setView(view)
            // Not cancelable, so back and outside taps do not close the picker; the back control
            // in the layout or a room tap does.
            builder.setCancelable(false)
            dialogRooms = builder.create()
            dialogRooms?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogRooms?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )

            dialogRooms?.show()
            dialogRooms?.setOnCancelListener {
                sharedText = null
            }
            setStatusBar(dialogRooms)
        }
    }

    /**
     * Inflates a fresh filter view each time and keeps it in viewFilterMember for checkListDept.
     */
    private fun showFilterMember() {
        if (mActivity != null) {
            val factory = mActivity!!.layoutInflater
            val builder =
                AlertDialog.Builder(mActivity!!, android.R.style.Theme_DeviceDefault)
            viewFilterMember = factory.inflate(R.layout.dialog_filter_member, null)

            setFilterMember(viewFilterMember!!)

            builder.setView(viewFilterMember)
            dialogFilterMember = builder.create()
            dialogFilterMember?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogFilterMember?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )

            dialogFilterMember?.show()
            setStatusBar(dialogFilterMember)
        }
    }

    private fun setFilterMember(view: View) {
        view.findViewById<LinearLayout>(R.id.iv_back_filter_member).setOnClickListener {
            dialogFilterMember?.dismiss()
        }

        // Reset clears the selected branches and departments and the department lists, but leaves
        // the branch lists in place. It then refetches members with those empty filters, with
        // isProgress true.
        view.findViewById<Button>(R.id.btnReset).setOnClickListener {
            dialogFilterMember?.dismiss()

            selectedDepartment.clear()
            selectedBranch.clear()
            listDepartmentNames.clear()
            listDepartmentIds.clear()

            setFilterIndicator()
            getMembers(true)
        }

        // Apply keeps the current selections and refetches members filtered by them.
        view.findViewById<Button>(R.id.btnApply).setOnClickListener {
            dialogFilterMember?.dismiss()

            setFilterIndicator()
            getMembers(true)
        }

        view.findViewById<RecyclerView>(R.id.rvBranch).apply {
            val leaveTypeManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            // Branch checkboxes report through checkBoxBranch, which rebuilds the department list
            // on every change.
            val branchAdapter = LeaveTypeAdapter(listBranchNames, listBranchIds, checkBoxBranch, selectedBranch)
            layoutManager = leaveTypeManager
            adapter = branchAdapter
            isNestedScrollingEnabled = false
            branchAdapter.notifyDataSetChanged()

            // Copies taken when the dialog opens, so getFilter can narrow against the full branch
            // list and restore it when the text is cleared.
            val currentListTemp = ArrayList<String>(listBranchNames)
            val currentListIdsTemp = ArrayList<String>(listBranchIds)

            view.findViewById<EditText>(R.id.etBranchFilter)
                .addTextChangedListener(object : TextWatcher {

                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        branchAdapter.getFilter(s.toString(), currentListTemp, currentListIdsTemp)
                    }

                })
        }

        // The department panel shows its no-data view until some selected branch has departments.
        if (listDepartmentNames.isNotEmpty() && listDepartmentIds.isNotEmpty()) {
            view.findViewById<FrameLayout>(R.id.rv_department_no_data).visibility = View.GONE
        } else {
            view.findViewById<FrameLayout>(R.id.rv_department_no_data).visibility = View.VISIBLE
        }

        view.findViewById<RecyclerView>(R.id.rvDepartment).apply {
            val leaveTypeManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            adapterDepartment =
                LeaveTypeAdapter(listDepartmentNames, listDepartmentIds, checkBoxDept, selectedDepartment)
            layoutManager = leaveTypeManager
            adapter = adapterDepartment
            isNestedScrollingEnabled = false
            adapterDepartment?.notifyDataSetChanged()

            // Copies of the department list as it stands when the dialog opens; checkListDept
            // attaches a watcher with copies of each rebuilt list.
            val currentListTemp = ArrayList<String>(listDepartmentNames)
            val currentListIdsTemp = ArrayList<String>(listDepartmentIds)

            view.findViewById<EditText>(R.id.etDepartmentFilter)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        adapterDepartment?.getFilter(s.toString(), currentListTemp, currentListIdsTemp)
                    }
                })
        }
    }

    /**
     * Listener for branch checkboxes; both callbacks receive the branch id string.
     */
    private val checkBoxBranch = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            selectedBranch.add(leaveType)
            checkListDept()
        }

        override fun onUncheckedBox(leaveType: String) {
            selectedBranch.remove(leaveType)
            checkListDept()
        }

    }

    /**
     * Rebuilds the department choices from the selected branches and drops any department
     * selection. Example: selected branches ["3"] with departments {id 10, cus_id 3} and {id 11,
     * cus_id 4} give ids ["10"] and that one name.
     */
    private fun checkListDept() {
        selectedDepartment.clear()
        listDepartmentNames.clear()
        listDepartmentIds.clear()

        for (cusId in selectedBranch) {
            val memberDeptTmp = memberDepartment.filter { it.cus_id.toString() == cusId }
            if (memberDeptTmp.isNotEmpty()) {
                for (member in memberDeptTmp) {
                    listDepartmentIds.add(member.id.toString())
                    listDepartmentNames.add(member.department_name)
                }
            }
        }


        // The adapter was built over these same list objects, so notifying it shows the rebuilt
        // rows.
        adapterDepartment?.notifyDataSetChanged()
        if (listDepartmentNames.isNotEmpty() && listDepartmentIds.isNotEmpty()) {
            viewFilterMember?.findViewById<FrameLayout>(R.id.rv_department_no_data)?.visibility = View.GONE
        } else {
            viewFilterMember?.findViewById<FrameLayout>(R.id.rv_department_no_data)?.visibility = View.VISIBLE
        }

        // Registers a watcher that filters against copies of the rebuilt department list.
        val departmentTemp = ArrayList<String>(listDepartmentNames)
        val departmentIdsTemp = ArrayList<String>(listDepartmentIds)
        viewFilterMember?.findViewById<EditText>(R.id.etDepartmentFilter)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    adapterDepartment?.getFilter(s.toString(), departmentTemp, departmentIdsTemp)
                }

            })
    }

    /**
     * Listener for department checkboxes; it only tracks the selected ids.
     */
    private val checkBoxDept = object : LeaveTypeAdapter.LeaveTypeItemListener {
        override fun onCheckedBox(leaveType: String) {
            selectedDepartment.add(leaveType)
        }

        override fun onUncheckedBox(leaveType: String) {
            selectedDepartment.remove(leaveType)
        }

    }

    /**
     * The indicator on the group dialog shows while any branch or department filter is selected.
     * It stays untouched if the group view was never inflated.
     */
    private fun setFilterIndicator() {
        val indicator = viewNewGroup?.findViewById<ImageView>(R.id.chat_new_filter_indicator)
        if (selectedBranch.isEmpty() && selectedDepartment.isEmpty()) indicator?.visibility = View.GONE
        else indicator?.visibility = View.VISIBLE
    }

    /**
     * Uses the shared debounce. For "PERSONAL" the payload takes the member's photo, name and id
     * with no member list, and member must not be null. For any other type it takes the saved
     * group description, image, selected ids and title. cusId is converted with !! and toInt().
     */
    private fun createRoomPersonal(member: TaskMember?, typo: String) {
        val currentClickTime = System.currentTimeMillis()
        val elapsedTime = currentClickTime - mLastClickTime

        if (elapsedTime < CLICK_TIME_INTERVAL) {
            return
        }
        mLastClickTime = currentClickTime

        val newRoomData = if (typo == "PERSONAL") CreateRoomPayload(
            PrefsHelperB.cusId!!.toInt(),
            "",
            member!!.memberPhoto,
            null,
            member.memberName,
            member.memberId,
            typo
        ) else CreateRoomPayload(
            PrefsHelperB.cusId!!.toInt(),
            descGroupSend,
            imageGroupSend,
            memberGroupSend,
            titleGroupSend,
            null,
            typo
        )
        presenter.createRoom(newRoomData)
    }

    private fun getChatList() {
        val reqData = GetRoomPayload(PrefsHelperB.cusId!!.toInt())
        // Passes null for the dialog view, so resolveGetRoom receives null as viewDialog.
        presenter.getRoom(reqData, null)
    }

    private fun getMembers(isProgress: Boolean) {
        // The current branch and department selections are sent as filters; empty lists mean no
        // filter is selected.
        presenter.getListEmployee(isProgress, selectedBranch, selectedDepartment)
    }

    /**
     * Tag 0 offers png and jpg images; any other tag offers PDF, Office documents and zip files.
     */
    private fun openFilePicker(tag: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Files.getContentUri("internal"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        val mimeTypes: Array<String>

        if (tag == 0) {
            mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg")
        } else {
            mimeTypes = arrayOf(
                "application/pdf",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/zip"
            )
        }

        // On KITKAT and above, a broad type is set and the exact list goes in EXTRA_MIME_TYPES.
        // Below that, the types are joined with "|": for example ["a", "b"] gives "a|b|", and the
        // last character is cut to leave "a|b".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (tag == 0) {
                intent.type = "image/*"
            } else {
                intent.type = "application/octet-stream"
            }

            if (mimeTypes.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            mimeTypesStr = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
            intent.type = mimeTypesStr
        }

        // Multiple selection is allowed, which is why onActivityResult also reads clipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, CHAT_IMAGE)
    }

    /**
     * Uses the shared debounce, then passes the room's fields to ChatRoomActivity as extras. The
     * wallpaper extra is null when the room has no wallpaper_url.
     */
    private fun goToChatRoom(item: DataRoom) {
        val currentClickTime = System.currentTimeMillis()
        val elapsedTime = currentClickTime - mLastClickTime

        if (elapsedTime < CLICK_TIME_INTERVAL) {
            return
        }
        mLastClickTime = currentClickTime

        if (mActivity != null) {
            val intent = Intent(mActivity, ChatRoomActivity::class.java)
            intent.putExtra("chat_id", item.id)
            intent.putExtra("chat_type", item.type)
            intent.putExtra("chat_title", item.title)
            intent.putExtra("chat_photo", item.image_url)
            intent.putExtra("chat_desc", item.description)
            intent.putExtra("chat_fav", item.is_favorite)
            intent.putExtra("chat_notif", item.allow_notification)
            intent.putExtra("chat_acc_id", item.account_id)
            intent.putExtra("chat_wallpaper", item.wallpaper_url?.Mobile)

            // last_read_message_id is added only when the current account is in member_list and
            // the last message status is neither "ADDED" nor empty. Example: a status of "ADDED"
            // leaves the extra out.
            if (item.member_list != null && item.member_list.isNotEmpty()) {
                val currentMemberList =
                    item.member_list.find { it.AccountID == PrefsHelperB.accountId!!.toInt() }

                if (currentMemberList != null) {
                    if (item.last_message != null) {
                        val lastMessage = item.last_message?.status ?: ""
                        if (lastMessage != "ADDED" && lastMessage != "") intent.putExtra(
                            "last_read_message_id",
                            currentMemberList.LastReadMessageID
                        )
                    }
                }
            }

            // Shared text goes to one room only. It is cleared, and the host activity is finished,
            // so the user lands in that room.
            if (sharedText != null) intent.putExtra("shared_text", sharedText!!)

            mActivity!!.startActivity(intent)

            if (sharedText != null) {
                sharedText = null
                mActivity!!.finish()
            }
        }
    }

    private fun listenTaskFirebase() {
        // Listens on "room/" plus the account id in the Firebase app named "secondary", ordered by
        // key and limited to the last child, so each event carries at most one entry.
        taskQuery = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
            .getReference("room/${PrefsHelperB.accountId}")
            .orderByKey().limitToLast(1)

        taskListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    // The value is a map from the single child's key to its data.
                    val snapData = dataSnapshot.value as HashMap<String, *>
                    if (currSnapshots == null) {
                        currSnapshots = snapData
                    } else if (currSnapshots != null && currSnapshots != snapData) {
                        currSnapshots = snapData

                        val jsObj =
                            JSONArray(currSnapshots?.values).getJSONObject(0)
                        try {
                            refreshData(jsObj)
                        } catch (e: Exception) {
                        }
                    }

                } else {
                    // A missing node is stored as an empty map, so the next non-empty value counts
                    // as a change and refreshes the list.
                    currSnapshots = HashMap<String, Any>()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                databaseError.toException()
            }
        }

        if (taskQuery != null) taskQuery!!.addValueEventListener(taskListener)
    }

    /**
     * Reloads rooms and the unread total only when the current account id appears in the entry's
     * "members" array, compared as strings. It stops at the first match, and the host activity is
     * cast to ChatActivity.
     */
    private fun refreshData(data: JSONObject) {
        val members = data.getJSONArray("members")
        val memLength = members.length()

        if (memLength > 0) {
            for (count in 0 until memLength) {
                if (members[count].toString() == PrefsHelperB.accountId!!.toString()) {
                    getChatList()
                    (activity as ChatActivity).getTotalUnread()
                    return
                }
            }
        }
        return
    }

    fun chatListQuery(query: String) {
        // Public entry that filters the main room list by the given query.
        chatListAdapter?.getFilter(query)
    }

    /********************* Response fun *********************/
    override fun resolveCreateRoom(response: CreateRoomResponse) {
        // Only response code 200 is handled; any other code leaves the dialogs open and changes
        // nothing.
        if (response.response_code == 200) {
            getChatList()
            // The answer is no tap: the room it created opens even when it comes within 300 ms.
            mLastClickTime = 0L
            goToChatRoom(response.data)

            dialogNewChat?.dismiss()
            dialogNewGroup?.dismiss()
        }
    }

    override fun resolveGetRoom(response: GetRoomResponse, viewDialog: View?) {
        // The list is cleared before the code is checked, so a failed load shows no rooms rather
        // than stale ones.
        rootView.findViewById<RelativeLayout>(R.id.chat_fragment_load).visibility = View.GONE
        chatLists.clear()

        when (response.response_code) {
            200 -> {
                if (response.data.isNotEmpty()) {
                    rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
                    for (room in response.data) chatLists.add(room)
                } else rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE

                chatListAdapter?.setList(chatLists)

                // The picker opens only for non-empty shared text. The check `isShowing != true`
                // also holds when dialogRooms is null, and it stops repeated loads from stacking
                // pickers.
                if (sharedText != null && sharedText != "" && dialogRooms?.isShowing != true) showRoomList()
            }

            // Code 999 hands off to AppInfo.showUserDeactive instead of updating the list.
            999 -> AppInfo.showUserDeactive(mActivity)

            else -> {
                rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
                chatListAdapter?.setList(chatLists)
            }
        }
    }

    /**
     * Only code 200 is handled. The url is stored for the group payload, then loaded into the
     * detail dialog's photo as a circle, bypassing the memory cache.
     */
    override fun resolveUploadFileRoom(response: UploadFileResponse) {
        if (response.response_code == 200) {
            this.imageGroupSend = response.url
            val ref = mActivity
            val viewRef = viewTemp

            if (ref != null && viewRef != null) {
                val imgView: ImageView? = viewRef.findViewById(R.id.et_group_photo)
                if (imgView != null) {
                    Glide.with(ref)
                        .load(response.url)
                        .apply(
                            RequestOptions()
                                .circleCrop()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH)
                        )
                        .listener(object :
                            RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Both callbacks only toggle the no-image placeholder and return
                                // false, so Glide still applies its own result or error handling.
                                viewTemp?.findViewById<LinearLayout>(R.id.et_group_photo_no_image)?.visibility =
                                    View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                viewTemp?.findViewById<LinearLayout>(R.id.et_group_photo_no_image)?.visibility =
                                    View.GONE
                                return false
                            }
                        })
                        .into(imgView)
                }
            }
        }
    }

    /**
     * Rebuilds both member lists, only for code 200. The group list leaves out the current account
     * and sets isMore. An empty data list clears both. memberAdapter is not refreshed here; it
     * reads memberLists when the new chat dialog next opens.
     */
    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (response.response_code == 200) {
            if (response.data.isNotEmpty()) {
                memberLists.clear()
                memberGroupLists.clear()

                for (member in response.data) {
                    val taskMember =
                        TaskMember(
                            member.account_id,
                            member.u_name,
                            "",
                            member.u_image,
                            "",
                            isSelected = false,
                            isOwner = false,
                            isMore = false
                        )
                    memberLists.add(taskMember)

                    if (member.account_id != PrefsHelperB.accountId!!.toInt()) {
                        val groupTaskMember =
                            TaskMember(
                                member.account_id,
                                member.u_name,
                                "",
                                member.u_image,
                                "",
                                isSelected = false,
                                isOwner = false,
                                isMore = true
                            )
                        memberGroupLists.add(groupTaskMember)
                    }

                }
                memberGroupAdapter?.setList(memberGroupLists, null)
            } else {
                memberLists.clear()
                memberGroupLists.clear()
                memberGroupAdapter?.setList(memberGroupLists, null)
            }
            // Any previous selection is dropped, because the rebuilt lists hold new member objects
            // with isSelected false.
            memberGroupSend.clear()

            viewNewGroup?.findViewById<Button>(R.id.set_new_group_btn)?.text =
                "${mActivity?.getString(R.string.select)}"

            // Branch and department choices are replaced only when the response has some;
            // otherwise the previous ones stay.
            if (response.branch_list.isNotEmpty()) {
                memberBranch.clear()
                listBranchIds.clear()
                listBranchNames.clear()

                for (member in response.branch_list) {
                    memberBranch.add(member)
                    listBranchIds.add(member.cus_id.toString())
                    listBranchNames.add(member.cus_name)
                }
            }

            if (response.department_list.isNotEmpty()) {
                memberDepartment.clear()
                for (member in response.department_list) {
                    memberDepartment.add(member)
                }
            }
        }
    }

    /********************* Mandatory fun *********************/
    fun getPresenter(): ChatPresenter {
        // onActivityResult reaches the presenter through this accessor to start uploads.
        return presenter
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a new dialog that cannot be cancelled, with a transparent background and the message
     * text. The previous instance is no longer referenced afterward.
     */
    override fun showProgress(message: String) {
        if (mActivity != null) {
            val factory = mActivity!!.layoutInflater
            val builder = AlertDialog.Builder(mActivity!!)
            val view: View = factory.inflate(R.layout.dialog_progress_text, null)
            view.findViewById<TextView>(R.id.progressBarText).text = message
            builder.setView(view)

            dialogAvi = builder.create()
            dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogAvi?.setCancelable(false)
            dialogAvi?.show()
        }
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }
}
