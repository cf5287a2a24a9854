/*
 * Shows the media files of a chat as a three-column grid grouped under month headers, and opens a
 * swipeable full-screen viewer for an item. The first request is sent when the view is created.
 * Pull-to-refresh, search, clear and scrolling to the bottom each send a new request through the
 * presenter, which answers in resolveGetMedia. That callback rebuilds mediaLists and itemsMedia
 * from scratch and hands the flattened list to the grid adapter. The same mediaLists then backs
 * the viewer pager and the scroll check, so positions in both refer to the latest response.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatfiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_response.chat.DataChatMedia
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMediaDocument
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMediaDocumentList
import com.solroren.lm.wmsmobile.ui.chat.ChatContract
import com.solroren.lm.wmsmobile.ui.chat.ChatFilesFragment
import com.solroren.lm.wmsmobile.ui.chat.ChatGalleryAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatMediaAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatParalaxAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatPresenter
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.hendraanggrian.appcompat.widget.SocialTextView
import com.jsibbold.zoomage.ZoomageView
import com.wang.avi.AVLoadingIndicatorView

/**
 * Implements ChatContract.View so that the presenter, which is built with this fragment, can
 * deliver its results to resolveGetMedia.
 */
class ChatFileMediaFragment : Fragment(), ChatContract.View {

    /**
     * Captured in onAttach; every UI helper below does nothing while it is null.
     */
    private var mActivity: Activity? = null
    private var mediaAdapter: ChatMediaAdapter? = null
    private lateinit var rootView: View
    val presenter = ChatPresenter(this)
    /**
     * Items of the latest response in server order; it is cleared on each response, so it never
     * mixes results from two requests.
     */
    private var mediaLists: ArrayList<DataMediaDocument> = arrayListOf()
    /**
     * Distinct month labels, kept in the order they first appear in the response.
     */
    private var mediaDateLists: ArrayList<String> = arrayListOf()
    private var roomId: String? = null
    private var dialogImage: AlertDialog? = null
    private var dialogImageParalax: AlertDialog? = null
    private var adapterMedia: ChatGalleryAdapter? = null
    private var layoutManagerMedia: GridLayoutManager? = null
    private var hasLoadedOnce: Boolean = false
    private var imageShowDetail = true
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Number of items requested. It grows by 25 on each scroll to the bottom and goes back to 25
     * only on pull-to-refresh, not on search or clear.
     */
    private var limitMedia: Int = 25
    private var searchTerm: String = ""
    /**
     * Flattened rows for the grid: one DateItem header followed by the DataItems of that month.
     */
    private val itemsMedia: MutableList<ChatFilesFragment.ViewItemMedia> = mutableListOf()
    /**
     * A single pager adapter shared by every viewer dialog this fragment opens.
     */
    private var adapterParalax = ChatParalaxAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        args?.let {
            // When there are no arguments or no "room_id", roomId stays null, and a tap on the
            // viewer caption then opens ChatRoomActivity instead of returning to the hosting
            // activity.
            roomId = it.getString("room_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // rootView must exist before initRVMedia and getMediaList, because both look up their
        // views inside it.
        rootView = inflater.inflate(R.layout.fragment_chat_file_media, container, false)
        initRVMedia()
        getMediaList("cleared")

        rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_media_refresh)
            .setOnRefreshListener {
                // Resets the window so that a refresh fetches only the first 25 items again.
                limitMedia = 25
                getMediaList("cleared")
            }

        return rootView
    }

    private fun getMediaList(tag: String){
        // If cusId is null, no request is sent. An empty string is sent as customer 0.
        val cusId = PrefsHelperB.cusId
        cusId?.let {
            // Only limitMedia changes between scroll requests, so growing it is what brings in
            // more items, and the response then replaces the whole list.
            val payload = GetPinnedPayload(
                if(it != "") it.toInt() else 0,
                limitMedia,
                0,
                searchTerm,
                roomId,
                null
            )
            // The dialog argument is null, so resolveGetMedia receives a null viewDialog from this
            // fragment.
            presenter.getMedia(payload, null)
        }
    }

    private fun initRVMedia(){
        mActivity?.let { ctx ->
            layoutManagerMedia = GridLayoutManager(ctx, 3)
            rootView.findViewById<RecyclerView>(R.id.chat_files_media_rv).layoutManager = layoutManagerMedia
            adapterMedia = ChatGalleryAdapter(ctx)
            rootView.findViewById<RecyclerView>(R.id.chat_files_media_rv).adapter = adapterMedia

            adapterMedia?.setOnItemClickListener(object: ChatGalleryAdapter.OnItemClickListener{
                override fun onClickItem(view: View, item: ChatFilesFragment.ViewItemMedia, position: Int) {
                    // Only DataItem rows react to taps; month headers are ignored.
                    if (item is ChatFilesFragment.ViewItemMedia.DataItem) {
                        // is_gdrive equal to 0 opens the in-app viewer; any other value opens the
                        // item url in an external app.
                        if (item.data.is_gdrive == 0) {
                            showImageParalax(item.data, position)
                        } else {
                            openBrowser(item.data.url)
                        }
                    }
                }
            })
            rootView.findViewById<RecyclerView>(R.id.chat_files_media_rv).addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // canScrollVertically(1) returning false means the list cannot move further
                    // down, so the bottom has been reached.
                    if(!recyclerView.canScrollVertically(1)){
                        // Loads more only when the last response filled the window. With limit 25
                        // and 25 items, the limit becomes 50 and a request goes out. Further
                        // onScrolled calls then see 25 < 50 and send nothing until a response
                        // arrives. With 18 items, nothing more is requested.
                        if(mediaLists.size >= limitMedia) {
                            limitMedia+=25
                            // Shows the "loading more" indicator; resolveGetMedia hides it again.
                            rootView.findViewById<RelativeLayout>(R.id.load_new_files).visibility = View.VISIBLE
                            getMediaList("scrolled")
                        }
                    }
                }
            })
            layoutManagerMedia?.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    // Rows with the row_chat_date view type span all three columns, and every
                    // other row takes one cell.
                    return if(adapterMedia?.getItemViewType(position) == R.layout.row_chat_date){
                        3
                    }else{
                        1
                    }
                }
            }
        }
    }

    private fun openBrowser(url: String){
        mActivity?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            it.startActivity(intent)
        }
    }

    /**
     * An explicit url takes precedence. Without one, the first entry of item.link is opened, and
     * nothing happens when both are null.
     */
    private fun openLink(item: DataMessage?, url: String?) {
        mActivity?.let { ctxt ->
            try {
                if (url != null) {
                    val origin = url
                    val indexOfHttp = origin.indexOf("http://", ignoreCase = true)
                    val indexOfHttps = origin.indexOf("https://", ignoreCase = true)
                    val intent: Intent
                    if (indexOfHttp != 0 && indexOfHttps != 0) {
                        val url = "http://$origin"
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    } else {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(origin))
                    }
                    // Starts the activity only when some app can handle the intent; otherwise the
                    // tap does nothing.
                    if(intent.resolveActivity(ctxt.packageManager)!=null) {
                        ctxt.startActivity(intent)
                    }
                }else if(item != null){
                    val origin = item.link?.get(0)
                    if(origin != null) {
                        val indexOfHttp = origin.indexOf("http://", ignoreCase = true)
                        val indexOfHttps = origin.indexOf("https://", ignoreCase = true)
                        val intent: Intent
                        if (indexOfHttp != 0 && indexOfHttps != 0) {
                            val url = "http://$origin"
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        } else {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse(origin))
                        }
                        if(intent.resolveActivity(ctxt.packageManager) != null) {
                            ctxt.startActivity(intent)
                        }
                    }
                }
            }catch (e: Exception){
                // Any exception raised while building or starting the intent is shown to the user
                // as text.
                showToast(e.toString())
            }
        }
    }

    /**
     * Presenter callback that first turns off all three loading indicators and then rebuilds the
     * grid from this response alone.
     */
    override fun resolveGetMedia(response: GetMediaDocumentList, viewDialog: View?) {
        rootView.findViewById<RelativeLayout>(R.id.chat_files_load).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.load_new_files).visibility = View.GONE
        if(rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_media_refresh).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.chat_files_media_refresh).isRefreshing = false
        }
        // Clearing before checking the response code means a non-200 answer leaves the grid empty
        // rather than showing stale rows.
        mediaLists.clear()
        mediaDateLists.clear()
        itemsMedia.clear()
        if(response.response_code == 200){
            if(response.data.isNotEmpty()){
                rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_media).visibility = View.GONE
                for (it in response.data){
                    mediaLists.add(it)

                    // check date translation
                    val localTime = try {
                        AppInfo.getLocalTime(
                            it.created_at,
                            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                            "MMMM yyyy")
                    }catch (e: Exception){
                        AppInfo.getLocalTime(
                            it.created_at,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            "MMMM yyyy")
                    }
                    // Keeps each month label once, so the headers follow the order in which months
                    // first appear.
                    if(!mediaDateLists.contains(localTime)) {
                        mediaDateLists.add(localTime)
                    }
                }

                // For each month, adds the header and then every item of that month in response
                // order. For example, items 1, 2 and 3 in months A, B and A give the rows: header
                // A, item 1, item 3, header B, item 2.
                mediaDateLists.forEach { s ->
                    itemsMedia.add(ChatFilesFragment.ViewItemMedia.DateItem(s))
                    mediaLists.forEach { item ->
                        val localTime = try {
                            AppInfo.getLocalTime(
                                item.created_at,
                                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                                "MMMM yyyy")
                        }catch (e: Exception){
                            AppInfo.getLocalTime(
                                item.created_at,
                                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                "MMMM yyyy")
                        }
                        if(localTime == s){
                            itemsMedia.add(ChatFilesFragment.ViewItemMedia.DataItem(item))
                        }
                    }
                }
            }else {
                // An empty data list shows the no-data view, and the adapter still receives the
                // now-empty rows below.
                rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_media).visibility = View.VISIBLE
            }
            adapterMedia?.replaceItems(itemsMedia)
        }else {
            // A non-200 response is shown the same way as an empty one.
            rootView.findViewById<LinearLayout>(R.id.chat_files_no_data_media).visibility = View.VISIBLE
            adapterMedia?.replaceItems(itemsMedia)
        }
    }

    /**
     * Fills the single-image dialog. It hides the extra controls and loads the url into the
     * zoomable view with high priority and without the memory cache, then hides the spinner when
     * loading ends.
     */
    private fun setDialogImage(v: View?, item: DataMediaDocument){
        mActivity?.let { ctx ->
            v?.let {
                it.findViewById<LinearLayout>(R.id.moreBtn).visibility = View.GONE
                it.findViewById<LinearLayout>(R.id.detail_chat_image).visibility = View.GONE
                imageShowDetail = true
                Glide.with(ctx).load(item.url)
                    .apply(RequestOptions().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?, model: Any?,
                            target: Target<Drawable>?, isFirstResource: Boolean
                        ): Boolean {
                            it.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                            it.findViewById<ImageView>(R.id.noImageAttachment).setVisibility(View.VISIBLE)
                            // Returning false lets Glide continue its normal handling of the
                            // target after this listener runs.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?, model: Any?,
                            target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
                        ): Boolean {
                            it.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                            return false
                        }
                    })
                    .into(it.findViewById<ZoomageView>(R.id.imageZoom))

                it.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
                    dialogImage?.dismiss()
                }
            }
        }
    }

    /**
     * Sets up the viewer pager over the whole mediaLists, opened at the tapped item, with a
     * caption that follows the current page.
     */
    private fun setImageParalax(b: View?, itemData: DataMediaDocument){
        if(mActivity != null){
            b?.let {

                it.findViewById<LinearLayout>(R.id.iv_back_image_paralax).setOnClickListener {
                    dialogImageParalax?.dismiss()
                }

                it.findViewById<ViewPager2>(R.id.vp_image_paralax).apply {
                    // Turning off clipping and keeping three offscreen pages on each side lets
                    // neighbouring pages render beside the current one.
                    clipToPadding = false
                    clipChildren = false
                    offscreenPageLimit = 3
                    adapter = adapterParalax
                }

                adapterParalax.setList(mediaLists)
                // indexOf compares with equals. When the item is not found, the result is -1 and
                // the pager stays on its default page.
                val current = mediaLists.indexOf(itemData)

                if(current != -1) it.findViewById<ViewPager2>(R.id.vp_image_paralax).setCurrentItem(current, false)
                // Sets the caption for the tapped item right away, before any page-change event.
                setItemParalax(b, itemData)

                it.findViewById<ViewPager2>(R.id.vp_image_paralax).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
                    override fun onPageSelected(position: Int) {
                        // Pager positions index into mediaLists because that list was given to the
                        // adapter.
                        val item = mediaLists[position]
                        setItemParalax(b, item)
                    }
                })
            }
        }
    }

    private fun setItemParalax(view: View?, item: DataMediaDocument){
        view?.let { v ->
            if(item.message.trim().toString() != "") {
                if (item.message.trim().toString() != "<p></p>"){
                    v.findViewById<SocialTextView>(R.id.chat_media_paralax_message).visibility = View.VISIBLE
                    // Newlines become <br> because HTML rendering collapses them. API 24 and above
                    // use FROM_HTML_MODE_COMPACT, and older versions use the legacy fromHtml.
                    v.findViewById<SocialTextView>(R.id.chat_media_paralax_message).text =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                            item.message.trim().toString().replace("\n", "<br>"),
                            Html.FROM_HTML_MODE_COMPACT).trim()
                        else Html.fromHtml(item.message.trim().toString().replace("\n", "<br>")
                        ).trim()
                    // Link taps in the caption pass only the url to openLink.
                    v.findViewById<SocialTextView>(R.id.chat_media_paralax_message).setOnHyperlinkClickListener { _, l -> openLink(null, l.toString()) }
                } else {
                    v.findViewById<SocialTextView>(R.id.chat_media_paralax_message).visibility = View.GONE
                }
            } else {
                v.findViewById<SocialTextView>(R.id.chat_media_paralax_message).visibility = View.GONE
            }

            // open the message this media belongs to
            v.findViewById<LinearLayout>(R.id.chat_media_paralax_wrapper).setOnClickListener {
                // With a roomId, the screen was opened for one room. It closes the viewer and
                // hands the message, parent, recipient and room ids (null room as "") to the host,
                // which must be a ChatFilesActivity for the cast to succeed.
                if(roomId != null){
                    val mId = item.message_id
                    dialogImageParalax?.dismiss()
                    (activity as ChatFilesActivity).backToRoom(mId,
                        item.parent_id,
                        item.to,
                        item.room_id ?: ""
                    )
                }else{
                    // Without a roomId, it starts ChatRoomActivity at the message's room.
                    val intent = Intent(mActivity, ChatRoomActivity::class.java).apply {
                        putExtra("chat_id", item.room_id)
                        // A null or empty parent_id means a direct message opened at that message.
                        // Otherwise the thread is opened at its parent message.
                        if(item.parent_id.isNullOrEmpty()){
                            putExtra("chat_message_id", item.message_id)
                            putExtra("is_direct", true)
                        }else{
                            putExtra("chat_message_id", item.parent_id)
                            putExtra("is_thread", true)
                        }
                        item.to?.let {
                            // toInt throws NumberFormatException if "to" is not numeric; a null
                            // "to" adds no extra.
                            putExtra("chat_acc_id", it.toInt())
                        }
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Called after show, once the dialog window exists. On API 19–20 it sets a translucent status
     * bar, and from API 21 it makes the bar transparent. On API 27–28 the later branch sets
     * mainSolroren, so for example API 28 ends with that colour while API 29 stays transparent.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        if ((Build.VERSION.SDK_INT in 19..20)) {
            dialog?.window?.let {
                it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

        }
        // These flags let the dialog content draw under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P) {
            dialog?.window?.statusBarColor = resources.getColor(R.color.mainSolroren)
        }
    }


    /**
     * Builds a full-screen dialog for one image and stores it in dialogImage, so that the back
     * button in setDialogImage can dismiss it.
     */
    private fun showImage(item: DataMediaDocument, position: Int){
        mActivity?.let { ctx ->
            val dialogBuilder =
                AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault)
            val inflater = ctx.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_chat_image, null)
            setDialogImage(dialogView, item)
            dialogBuilder.setView(dialogView)
            dialogImage = dialogBuilder.create()
            // The window feature is requested after create and before show, as the platform
            // requires it to be set before the content is shown.
            dialogImage?.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialogImage?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
            dialogImage?.show()
            setStatusBar(dialogImage)
        }
    }

    /**
     * Same steps as showImage, but it stores the dialog in dialogImageParalax, which the back
     * button and the caption tap dismiss.
     */
    private fun showImageParalax(item: DataMediaDocument, position: Int){
        mActivity?.let { ctx ->
            val dialogBuilder =
                AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault)
            val inflater = ctx.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_chat_image_paralax, null)
            setImageParalax(dialogView, item)
            dialogBuilder.setView(dialogView)
            dialogImageParalax = dialogBuilder.create()
            dialogImageParalax?.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialogImageParalax?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )

            dialogImageParalax?.show()
            setStatusBar(dialogImageParalax)
        }
    }

    /**
     * Shows the dialog_chat_image_more layout in a bottom sheet and keeps it in bottomSheetDialog.
     */
    private fun showMoreImage(item: DataChatMedia) {
        mActivity?.let { ctx ->
            val inflater = ctx.layoutInflater
            val dialogMoreImage = inflater.inflate(R.layout.dialog_chat_image_more, null)
            bottomSheetDialog = BottomSheetDialog(ctx)
            bottomSheetDialog.setContentView(dialogMoreImage)
            bottomSheetDialog.show()
        }
    }

    /**
     * Drops the search term and reloads with the current limit.
     */
    fun clearFileList(){
        searchTerm = ""
        getMediaList("cleared")
    }

    /**
     * Replaces the search term and reloads. The rows then come only from the new response.
     */
    fun searchFileList(query: String){
        searchTerm = query
        getMediaList("cleared")
    }

    /**
     * hasLoadedOnce becomes true the first time the fragment is both visible and hinted as
     * visible, and it is never reset here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (this.isVisible
            && isVisibleToUser
            && !hasLoadedOnce
        ) {
            hasLoadedOnce = true
        }
    }
}
