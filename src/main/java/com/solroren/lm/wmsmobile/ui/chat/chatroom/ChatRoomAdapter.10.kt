package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.startActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.hendraanggrian.appcompat.widget.SocialTextView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Message record. Every field is nullable except files, so readers must handle null for each one.
 */
data class Chat(
    val message_id : Int?,
    val session: String?,
    val user: String?,
    val timestamp : String?,
    val text : String?,
    val emails: String?,
    val bot: String?,
    val urls: String?,
    val unfurl_links: Boolean?,
    val files: List<String?>,
    val chat_type : Int?,
    val task_id : Int?,
    val message_group: Int?,
    val message_targeted: Int?,
    val thread_id: Int?,
    val ref_url: String?,
    val app_version: String?,
    val message_datetime: String?,
    val submission_id: Int?,
    val submission_ref_id: String?,
    val submission_type: String?,
    val status: Int?
)

/**
 * The SetTextI18n lint warning is suppressed because row texts are built by concatenation, such as
 * "$date • $status".
 */
@SuppressLint("SetTextI18n")
class ChatRoomAdapter(
    private var profilePictureModelList: MutableList<ProfilePictureModel>,
    private var companyMemberModelList: MutableList<CompanyMemberModel>,
    private var data: MutableList<HomeChatModel>,
    private var itemClickListener: OnItemClickListener,
    private var itemScrollListener: EndlessRecyclerViewScrollListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var employeeImage: String

    /**
     * Held in the companion object, so the value is shared by every adapter instance, not kept per
     * list.
     */
    companion object {
        var layoutManage: androidx.recyclerview.widget.RecyclerView.LayoutManager? = null
    }

    var mClickListener: OnItemClickListener = itemClickListener
    /**
     * Plain assignment does not copy, so data, mData and mDataSet all refer to one list until one
     * of them is reassigned. A change made through any of them is seen through the others.
     */
    private var mData: MutableList<HomeChatModel> = data

    private var mDataSet: MutableList<HomeChatModel> = mData


    var timeBefore: Long = 0

    // onCreateViewHolder      //
    // Inflates the row layout from xml when needed//
    @RequiresApi(Build.VERSION_CODES.R)
    @SuppressLint("NewApi")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // The parent's context is captured each time a holder is created, so later binding uses
        // the RecyclerView's current context.
        context = parent.context

        // Maps viewType to a layout and holder. 1 is a reply, 2 is calendar, 3 is submission, 5, 6
        // and 10 share ViewHolderOther, 7 is pinned and 9 is daily mood. Any other value,
        // including 0, 4 and 8, falls through to the plain message row.
        return when (viewType) {
            1 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_list_row_reply, parent, false)
                ViewHolderReply(view)
            }
            2 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_calendar_row, parent, false)
                ViewHolderCalendarMsg(view)
            }
            3 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_submission_row, parent, false)

                ViewHolderSubmissionMsg(view)
            }
            // Types 5, 6 and 10 all use ViewHolderOther. Each of their layouts must contain every
            // id that its init looks up, otherwise findViewById returns null and the
            // setOnClickListener call throws.
            5 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_message_row_other_submisison, parent, false)
                ViewHolderOther(view)
            }
            6 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_message_row_other_forward, parent, false)
                ViewHolderOther(view)
            }
            7 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_pinned_layout, parent, false)
                ViewHolderThread(view)
            }
            9 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_daily_mood_row, parent, false)
                ViewHolderConfirmation(view)
            }
            10 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_message_row_other_submisison_reply, parent, false)
                ViewHolderOther(view)
            }
            else -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_list_row, parent, false)
                ViewHolderMessage(view)
            }
        }

    }

    /**
     * One field per adapter and shared by all holders, so opening a new popup can close the one
     * shown from another row.
     */
    private var currentPopupWindow: PopupWindow? = null

    inner class ViewHolderOther internal constructor(itemView: View) : ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener{

        init {

            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_root_other).setOnClickListener(this)

            itemView.findViewById<ImageView>(R.id.chat_message_user_profile_other).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_name_other).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_time_other).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_other).setOnClickListener(this)

            // Long presses are only wired on the bubble root and the name. A long press elsewhere
            // in the row opens no menu.
            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_root_other).setOnLongClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_name_other).setOnLongClickListener(this)

            itemView.findViewById<TextView>(R.id.chat_message_other).setOnClickListener(this)
            // Link taps open an ACTION_VIEW activity from the row's context. A "mailto:" link has
            // the prefix removed before parsing.
            itemView.findViewById<TextView>(R.id.chat_message_other).handleUrlClicks { url ->
                if(url.contains("mailto:")){
                    val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("mailto:","")))
                    startActivity(itemView.context, emailIntent, null)
                } else {
                    val openURL = Intent(Intent.ACTION_VIEW)
                    openURL.data = Uri.parse(url)
                    startActivity(itemView.context, openURL, null)
                }

            }
        }

        /**
         * Returns false, so the long press is not reported as consumed. The view may still run its
         * own long-press handling after the popup is shown.
         */
        override fun onLongClick(view: View): Boolean {

            val inflater = itemView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val viewPopup = inflater.inflate(R.layout.create_chat_room_popup, null)
            // Size is 240 x 420 px and the popup is focusable from the start. These are raw
            // pixels, not dp, so the on-screen size changes with screen density.
            val popMenu = PopupWindow(viewPopup, 240, 420, true)
            // The previous popup is dismissed before the field is replaced. Without this it would
            // be left showing with no reference to close it.
            if(currentPopupWindow != null && currentPopupWindow!!.isShowing){
                currentPopupWindow!!.dismiss()
            }
            currentPopupWindow = popMenu

            popMenu.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED;

            // getLocationOnScreen fills [x, y]. Only y is used, so the popup's top lines up with
            // the row's top.
            val positionOfRowY = IntArray(2)
            view.getLocationOnScreen(positionOfRowY)
            viewPopup.measure(260, 450)

            // This is the popup's bottom edge if it were placed at the row's top. For example, a
            // row at y = 1800 with a measured height of 400 gives 2200.
            val requiredYOffset = viewPopup.measuredHeight + positionOfRowY[1]

            val popupX = 230
            var popupY = positionOfRowY[1]

            when {
                // On a 2000 px tall screen, that example is moved up to 2000 - (400 + 50) = 1550,
                // leaving 50 px below it. The `when` takes only the first match, so the y == 0
                // fallback applies only when there is no overflow.
                requiredYOffset > view.resources.displayMetrics.heightPixels -> popupY = view.resources.displayMetrics.heightPixels - (viewPopup.measuredHeight + 50)
                popupY == 0 -> popupY = 300
            }
            // popupX is fixed at 230, so only the screen width decides the side. With half the
            // width above 230 px, as on typical phones, END is used. The 240 px x offset is
            // measured from the chosen edge.
            if(popupX > (view.resources.displayMetrics.widthPixels * 0.5F).toInt()){
                popMenu.showAtLocation(view, Gravity.START, 240, popupY)
            } else if (popupX < (view.resources.displayMetrics.widthPixels * 0.5F).toInt()){
                popMenu.showAtLocation(view, Gravity.END, 240, popupY)
            }

            popMenu.isOutsideTouchable = true
            popMenu.isFocusable = true
            popMenu.isTouchable = true

            popMenu.setBackgroundDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.popup_menu_background))

            // Each menu item passes adapterPosition as read at tap time, then closes the popup. If
            // the row has since been removed, that value is RecyclerView.NO_POSITION (-1), and
            // listeners must allow for it.
            viewPopup.findViewById<TextView>(R.id.menu_reply).setOnClickListener {
                mClickListener.onReplyButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_forward).setOnClickListener {
                mClickListener.onForwardButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_star).setOnClickListener {
                mClickListener.onStarButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_pin).setOnClickListener {
                mClickListener.onPinButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_copy).setOnClickListener {
                mClickListener.onCopyButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_delete).setOnClickListener {
                mClickListener.onDeleteButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_reminder).setOnClickListener {
                mClickListener.onReminderButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_task).setOnClickListener {
                mClickListener.onTaskButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }

            viewPopup.findViewById<TextView>(R.id.menu_message_flag).setOnClickListener {
                mClickListener.onMessageFlagButtonClicked(view, adapterPosition)
                popMenu.dismiss()
            }
            return false

        }

        /**
         * Fills the submission-reply preview from module_name. An unknown name changes nothing, so
         * a reused holder keeps its earlier icon and texts. A null detail sets only the icon.
         * "Date", "Amount" and "No Status" stay as defaults whenever a field is missing or cannot
         * be parsed.
         */
        fun setSubmissionReply(module: MessageModule) {
            val detail = module.detail
            val moduleName = module.module_name
            itemView.apply out@ {
                when (moduleName) {
                    "BUSINESS_TRIP" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_bussiness_trip)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.business_trip))
                            travel_date?.apply {
                                try {
                                    // take(10) keeps the "yyyy-MM-dd" prefix of a longer
                                    // timestamp. "0001-01-01" and an empty string are treated as
                                    // no date. Parse errors are swallowed, and the "Date" default
                                    // is kept.
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        // Month abbreviations follow the app language from
                                        // AppInfo, not the device locale.
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "CASH_ADVANCE" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_cash_advance)
                        detail?.apply {
                            var status = "No Status"
                            var amount = "Amount"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.cash_advance))
                            this.amount?.apply {
                                // Falls back to "IDR" when currency is null. CLAIM below always
                                // formats in "IDR".
                                amount = AppInfo.calculateAmount(toDouble(), currency ?: "IDR")
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$amount • $status")
                        }
                    }
                    "CLAIM" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_claim)
                        detail?.apply {
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.claim))
                            var amount = "Amount"
                            var status = "No Status"
                            total_amount?.apply {
                                amount = AppInfo.calculateAmount(toDouble(), "IDR")
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$amount • $status")
                        }
                    }
                    "EXCEPTIONAL" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_exceptional)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            // For EXCEPTIONAL and LEAVE, the title is the raw type string. When
                            // type is null, the title keeps whatever the reused view already
                            // showed.
                            type?.apply {
                                findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(this)
                            }
                            this.date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "OVERTIME" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_overtime)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.overtime))
                            this.date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "OVERTIME_REQ" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_ovt_requisition)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.overtime_requisition))
                            this.date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "LEAVE" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_leave)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            type?.apply {
                                findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(this)
                            }
                            val start = start_date
                            val end = end_date
                            if (start != null && end != null) {
                                // This compares whole strings. Two timestamps on the same day with
                                // different times still take the range branch.
                                if (start != end) {
                                    try {
                                        val firstDateSub = start.take(10)
                                        val sdlDateSub = end.take(10)
                                        // Both ends must be real dates. If either is a placeholder
                                        // or fails to parse, the whole range falls back to "Date".
                                        if (firstDateSub != "0001-01-01" && firstDateSub != "" && sdlDateSub != "0001-01-01" && sdlDateSub != "") {
                                            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                            val firstDateRaw = inputFormat.parse(firstDateSub)
                                            // The start is shown as "dd MMM" and only the end
                                            // carries the year, giving the form "dd MMM - dd MMM
                                            // yyyy".
                                            val outputFormat = SimpleDateFormat("dd MMM", Locale(AppInfo.getLanguage(context)))
                                            val firstDateFormat = outputFormat.format(firstDateRaw)
                                            val secondDateRaw = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context))).parse(sdlDateSub)
                                            val sdlDateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                            val secondDate = sdlDateFormat.format(secondDateRaw)
                                            date = "$firstDateFormat - $secondDate"
                                        }
                                    } catch (_: Exception) {
                                    }

                                } else {
                                    try {
                                        val subbedDate = start.take(10)
                                        if (subbedDate != "0001-01-01" && subbedDate != "") {
                                            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                            val firstDate = inputFormat.parse(subbedDate)
                                            val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                            date = outputFormat.format(firstDate)
                                        }
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "MONTHLY_APPROVAL" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_monthly_approval)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.monthly_approval))
                            month?.apply {
                                // The year is printed through toInt(), dropping any fraction.
                                // Without a year only the month is shown.
                                date = year?.let { "$this ${it.toInt()}" } ?: this
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                }
            }
        }

        /**
         * Taps are dispatched by view id. The time view has a listener but no branch here, so
         * tapping it does nothing.
         */
        override fun onClick(view: View) {
            when(view.id) {
                R.id.chat_message_reply_root_other -> {
                    mClickListener.onBubbleTapped(view, adapterPosition)
                }
                R.id.chat_message_user_profile_other, R.id.chat_message_name_other -> {
                    mClickListener.onUserNameClicked(view, adapterPosition)
                }

                R.id.chat_message_other -> {
                    mClickListener.onSubmissionReplyClicked(view, adapterPosition)
                }

            }
        }

    }

    /**
     * Holder for the pinned-message row.
     */
    inner class ViewHolderThread(itemView: View) : ViewHolder(itemView), View.OnClickListener {

        init {

            itemView.findViewById<LinearLayout>(R.id.chat_pinned_root).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.chat_pinned_image).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_file).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_link).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).setOnClickListener(this)

            // Hyperlink taps and mention taps both go to onClickUrl with the tapped text. The
            // listener has to tell them apart from the text itself.
            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setOnHyperlinkClickListener { view, text ->
                mClickListener.onClickUrl(view, text.toString(), adapterPosition)
            }

            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setOnMentionClickListener{ view, text ->
                mClickListener.onClickUrl(view, text.toString(), adapterPosition)
            }

            // The plain TextView variant passes itemView rather than the tapped view, unlike the
            // SocialTextView callbacks above.
            itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).handleUrlClicks { url ->
                mClickListener.onClickUrl(itemView, url, adapterPosition)
            }
        }

    }

}
