/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification whose tap
 * opens the screen named by the payload's submission_type; it also stores and uploads refreshed
 * FCM tokens. onMessageReceived takes the title and body either from the notification part or, for
 * data-only messages, from the nested data object that dataToJson parses, and hands them with the
 * JSON to createNotification. createNotification broadcasts the body locally, writes the target
 * screen (and sometimes a list screen beneath it) into the shared intent and extraIntent fields,
 * and wraps them in a back-stack PendingIntent. It then plays a sound and posts a chat bubble, a
 * channel notification or a pre-O notification. onNewToken saves the token, sends it to the server
 * when a login token exists, and broadcasts it.
 */
package com.solroren.lm.wmsmobile.service.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientLogin
import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.ui.MaintenanceActivity
import com.solroren.lm.wmsmobile.ui.announcement.AnnouncementDetailActivity
import com.solroren.lm.wmsmobile.ui.attendancerecord.RecordTimeActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogDetailActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripDetailActivity
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalDetailActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeDetailActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskBoardActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Future
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Log tag taken from the class's simple name, used for most log lines except the raw payload
     * dumps.
     */
    private val TAG : String = MyFirebaseMessagingService::class.java.simpleName
    private val TAG_DEBUG = "Debug"
    /**
     * Shared between createNotification and handleDataMessage: the screen a notification tap
     * opens. createNotification replaces it at the start of every message, so a value left by an
     * earlier message never leaks into the next one.
     */
    private var intent =  Intent()
    /**
     * Optional list screen that goes under the detail screen in the back stack; non-null only for
     * the request types whose payload carries a readable user_type.
     */
    private var extraIntent:Intent? = null
    /**
     * Channel id used both when the channel is created and when every Android O+ notification is
     * built; the two must match or the notification is posted to a channel that does not exist.
     */
    private val CHANNEL_ID = "Solroren"
    private var notificationUtils: NotificationUtils? = null
    /**
     * Holds the token-upload subscription so onComplete can dispose of it.
     */
    private var disposable: Disposable? = null

    /**
     * FirebaseMessagingService calls this on a background thread, which is why createNotification
     * may block on the Glide image future. Both branches need a title and a body; a data-only
     * message missing either key throws from getString.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        ": ${remoteMessage.data}".let {Log.d(TAG_DEBUG, it)}
        ": ${remoteMessage.notification}".let {Log.d(TAG_DEBUG, it)}

        // A payload with a notification part supplies the title and body itself; the data map is
        // still parsed so that the routing fields reach createNotification.
        if (remoteMessage.notification != null) {
            val notification: RemoteMessage.Notification? = remoteMessage.notification
            // The body is required here; a notification part with no body throws before anything
            // is shown.
            val messageBody = notification?.body!!
            "Notification Body: $messageBody".let {Log.d(TAG, it)  }
            val notificationTitle = notification.title
            "From: ${remoteMessage.from!!}".let { Log.d(TAG, it) }
            "Title: ${notificationTitle!!}".let {Log.d(TAG, it)}
            // The whole data map becomes the JSON object handed on; createNotification reads its
            // routing fields from the nested "data" entry.
            val obj = dataToJson(remoteMessage.data)
            createNotification(notificationTitle, notification.body!!, obj)
        }
        else{

            // Data-only message: the title and body must come from inside the nested "data" JSON,
            // e.g. data =
            // {"data":"{\"title\":\"Leave\",\"body\":\"Approved\",\"submission_type\":\"Leave
            // Request\",...}"}.
            val obj = dataToJson(remoteMessage.data)
            // Throws JSONException when "data" is absent or was not valid JSON, because dataToJson
            // then left it as a plain string.
            val dataMap: JSONObject = obj.getJSONObject("data")

            val contentTitle: String? = dataMap.getString("title")
            val contentText: String? = dataMap.getString("body")
            createNotification(contentTitle!!, contentText!!, obj)
        }
    }

    /**
     * Copies every top-level string entry into a JSONObject and replaces the "data" entry with its
     * parsed object. If the text is not valid JSON, the exception is swallowed and the entry stays
     * a string, so any later getJSONObject("data") fails.
     */
    private fun dataToJson(data: Map<String, String>): JSONObject {
        val obj = JSONObject(data)
        // The nested "data" entry arrives as JSON text and is read as an object.
        data["data"]?.let { try { obj.put("data", JSONObject(it)) } catch (e: JSONException) {} }
        return obj
    }

    /**
     * Posts the new FCM token to the server, paired with the stored login token. It does nothing
     * when there is no stored login token or it is empty, so a token refreshed before login is
     * only kept locally by storeRegIdInPref.
     */
    private fun sendRegistrationToServer(firebaseToken: String?) {
        Log.d(TAG, "sendRegistrationToServer")

        val token = PrefsHelperB.getToken()
        if(token != null && token != ""){

            // Pairs the app's login token with the FCM token; firebaseToken is non-null here
            // because onNewToken passes a non-null String.
            val FbPayload = FirebasePayload(
                token,
                firebaseToken!!
            )

            // The call runs on the IO scheduler and its callbacks run on the main thread; the
            // result is only logged, never stored.
            ApiClientLogin().getApiServiceLogin().saveFirebaseToken(
                FbPayload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody?> {
                    override fun onSubscribe(d: Disposable) {
                        // Kept so onComplete can dispose the subscription.
                        disposable = d
                    }

                    override fun onNext(response: ResponseBody) {
                        // Parsing the body as JSON throws for a non-JSON response; the parsed
                        // value is only logged.
                        val responseString = org.json.JSONObject(response.string()) // json response
                        "NEXT: $responseString".let{ Log.d(TAG, it) }
                    }

                    override fun onError(e: Throwable) {
                        "ERROR: $e".let { Log.d(TAG, it) }
                        // The last failure is kept in preferences together with the endpoint name.
                        PrefsHelperB.errorLogs = "Error: " + e + " / Endpoint: auth/setFirebaseToken"
                    }

                    override fun onComplete() {
                        // Disposing after completion releases the subscription; onError does not
                        // dispose.
                        if (disposable != null) {
                            disposable!!.dispose()
                        }
                    }
                })
        }
    }


    /**
     * Builds and posts one notification per push. The order matters: local broadcast first, then
     * routing (which fills intent and extraIntent), then the back stack and PendingIntent, then
     * sound, then the post. Routing failures are caught, so a notification is still shown, with an
     * empty intent, when the payload cannot be read.
     */
    private fun createNotification(title: String, message: String, obj:JSONObject) {

        var randomNumber = 0
        val currentTime = System.currentTimeMillis()
        // The low 32 bits of the current millisecond time serve both as the notification id and as
        // the PendingIntent request code, so each message gets its own notification and its own
        // PendingIntent. Example: 4294967301 ms truncates to 5.
        randomNumber = (currentTime).toInt()

        //send to all activities
        val pushNotification = Intent("pushNotification")
        pushNotification.putExtra("message", message)
        // Sent for every message before any parsing, carrying only the body; in-app receivers
        // registered for "pushNotification" refresh from it whatever the type.
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

        //Create a new notification based on the given info
        var type = ""
        // Set only by the Blog branch; the image is loaded in the background while the rest of the
        // notification is prepared and is awaited just before posting.
        var iconLargeFuture:Future<*>? = null
        // Each message starts with no screen chosen and no list screen behind it.
        intent = Intent()
        extraIntent = null
        // The outer try covers a missing "data" object or submission_type; in that case type stays
        // "" and intent stays empty, yet the notification is still posted.
        try{
            val dataMap = obj.getJSONObject("data")
            "JSON_CREATE_DATA: $dataMap".let {Log.d(TAG, it)}

            type = dataMap.getString("submission_type")
            // The inner try covers missing keys and failed integer parsing inside a branch. A
            // branch that throws after assigning intent keeps that intent with whatever extras
            // were added before the throw.
            try{
                when(type){
                    "Chat"->{
                        val roomId = dataMap.getString("room_id")
                        // org.json getInt accepts a number or a numeric string; anything else
                        // throws.
                        val accountId = dataMap.getInt("account_id")
                        val parentId = dataMap.getString("parent_id")
                        intent = Intent(applicationContext, ChatRoomActivity::class.java).putExtra("chat_id", roomId)
                        intent.putExtra("chat_acc_id", accountId)
                        // A non-empty parent_id opens the chat as the thread under that message;
                        // an empty string opens the room itself.
                        if(parentId != ""){
                            intent.putExtra("chat_message_id",parentId)
                            intent.putExtra("is_thread",true)
                        }
                    }
                    "Visit Request"->{
                        val visitId = dataMap.getString("visit_id")
                        intent = Intent(applicationContext, VisitDetailActivity::class.java).putExtra("visit_id", visitId)
                        intent.putExtra("visit_status", "pending")
                    }
                    "Blog"->{
                        var blogId = dataMap.getString("blog_id")
                        var imageUrl = dataMap.getString("image_url")

                        intent = Intent(applicationContext, BlogDetailActivity::class.java)
                        // blog_id must be a decimal integer string, e.g. "42" becomes 42;
                        // otherwise NumberFormatException lands in the inner catch.
                        intent.putExtra("blogId", Integer.parseInt(blogId))
                        try{
                            // submit() starts an asynchronous bitmap load with a 10000 ms timeout
                            // and returns a Future; only the non-chat posting paths read it.
                            iconLargeFuture = Glide.with(this)
                                .asBitmap()
                                .load(imageUrl)
                                .timeout(10000)
                                .submit()
                        }catch (e:Exception){}
                    }
                    "Announcement"->{
                        var announcementId = dataMap.getString("id")
                        intent = Intent(applicationContext, AnnouncementDetailActivity::class.java).putExtra("announcement_id", announcementId)
                    }
                    "Discussion","Task","Discussion File"-> {
                    // All three types open the project board with the project and request ids as
                    // strings, plus the type so the board can tell which one triggered it.
                    var project_id = dataMap.getString("project_id")
                    // Stays "0" when parent_id is missing, because the getString exception is
                    // swallowed.
                    var parentId = "0"
                        try{
                            parentId = dataMap.getString("parent_id").toString()
                        }catch (e: java.lang.Exception){}
                    var requestId = dataMap.getString("request_id").toString()
                    intent = Intent(applicationContext, TaskBoardActivity::class.java).putExtra("projectId",project_id)
                    intent.putExtra("parentId",parentId)
                    intent.putExtra("requestId", requestId)

                    intent.putExtra("type",type)
                    }
                    "Task Management", "Task Comment"->{
                        var requestId = dataMap.getString("request_id")
                        var cusId = dataMap.getString("cus_id")
                        var projectId = dataMap.getString("project_id")
                        // A missing comment_id leaves "0", so parseInt below yields 0 instead of
                        // throwing.
                        var commentId = "0"
                        try{
                            commentId = dataMap.getString("comment_id")
                        }catch (e:Exception){
                        }
                        // Both task types open the board with numeric taskId, projectCusId and
                        // commentId extras, and also the string ids and type used by the
                        // Discussion branch. Example: request_id "17", cus_id "3", no comment_id
                        // gives taskId 17, projectCusId 3, commentId 0.
                        intent = Intent(applicationContext, TaskBoardActivity::class.java)
                        intent.putExtra("taskId", Integer.parseInt(requestId))
                        intent.putExtra("projectCusId", Integer.parseInt(cusId))
                        intent.putExtra("commentId", Integer.parseInt(commentId))
                        intent.putExtra("projectId",projectId)
                        intent.putExtra("parentId","0")
                        intent.putExtra("requestId", requestId)
                        intent.putExtra("type",type)
                    }
                    "Leave Request"->{
                        val requestId = dataMap.getString("request_id")
                        try{
                            // Any user_type other than exactly "Requester" counts as approval, so
                            // the list screen beneath opens in approval mode. If user_type is
                            // missing the exception is swallowed, extraIntent stays null and only
                            // the detail screen with its declared parents is stacked.
                            val isApproval = dataMap.getString("user_type") != "Requester"
                            // Example: user_type "Approver" gives a back stack of LeaveActivity's
                            // parents, then LeaveActivity with IS_APPROVAL true, then
                            // LeaveDetailActivity with leaveId on top.
                            extraIntent = Intent(applicationContext, LeaveActivity::class.java).putExtra("IS_APPROVAL", isApproval)
                        }catch (e:Exception){}
                        intent = Intent(applicationContext, LeaveDetailActivity::class.java).putExtra("leaveId", requestId)
                    }
                    "Business Trip Request"->{
                        val requestId = dataMap.getString("request_id")
                        try{
                            val isApproval = dataMap.getString("user_type") != "Requester"
                            extraIntent = Intent(applicationContext, BusinessTripActivity::class.java).putExtra("IS_APPROVAL", isApproval)
                        }catch (e:Exception){}
                        // Unlike the other request types, this id goes in as an Int, so request_id
                        // must parse as an integer.
                        intent = Intent(applicationContext, BusinessTripDetailActivity::class.java).putExtra("bitId", Integer.parseInt(requestId))
                    }
                    "Overtime Request"->{
                        val requestId = dataMap.getString("request_id")
                        try{
                            val isApproval = dataMap.getString("user_type") != "Requester"
                            extraIntent = Intent(applicationContext, OvertimeActivity::class.java).putExtra("IS_APPROVAL", isApproval)
                        }catch (e:Exception){}
                        intent = Intent(applicationContext, OvertimeDetailActivity::class.java).putExtra("ovtId", requestId)
                    }
                    "Exceptional Attendance Request"->{
                        val requestId = dataMap.getString("request_id")
                        try{
                            val isApproval = dataMap.getString("user_type") != "Requester"
                            extraIntent = Intent(applicationContext, ExceptionalActivity::class.java).putExtra("IS_APPROVAL", isApproval)
                        }catch (e:Exception){}
                        intent = Intent(applicationContext, ExceptionalDetailActivity::class.java).putExtra("expId", requestId)
                    }
                    "Claim Request"->{
                        val requestId = dataMap.getString("request_id")
                        try{
                            val isApproval = dataMap.getString("user_type") != "Requester"
                            extraIntent = Intent(applicationContext, ClaimActivity::class.java).putExtra("IS_APPROVAL", isApproval)
                        }catch (e: Exception){}
                        intent = Intent(applicationContext, ClaimDetailActivity::class.java).putExtra("claimId", requestId)
                    }
                    "Overtime Requisition"->{
                        val requestId = dataMap.getString("request_id")
                        try{
                            val isApproval = dataMap.getString("user_type") != "Requester"
                            extraIntent = Intent(applicationContext, OvtRequisitionActivity::class.java).putExtra("IS_APPROVAL", isApproval)
                        }catch (e: Exception){}
                        intent = Intent(applicationContext, OvtRequisitionDetailActivity::class.java).putExtra("ovtReqId", requestId)
                    }
                    "Attendance Reminder"->{
                        intent = Intent(applicationContext, RecordTimeActivity::class.java)
                    }
                    "Maintenance"->{
                        // Only a true is_maintenance switches the target; false leaves the empty
                        // intent set at the start.
                        val isMaintenance = dataMap.getBoolean("is_maintenance")
                        if(isMaintenance){
                            intent = Intent(applicationContext, MaintenanceActivity::class.java)
                        }
                    }
                    else->{

                    }
                }
            }catch (e:java.lang.Exception){
                // Inner failures are logged only; whatever intent and extraIntent held at the
                // throw are used below.
                e.message?.let{Log.d(TAG, it)}
            }
        }catch (e:Exception){
            e.message?.let{Log.d(TAG, it)}
        }

        // Nullable only because the stack builder is declared nullable; in practice it holds the
        // PendingIntent built just below.
        val resultPendingIntent: PendingIntent?

        //Add parent activity for the new notification
        val stackBuilder: TaskStackBuilder? = TaskStackBuilder.create(applicationContext)
        // With a list screen, the list screen plus its declared parents go first and the detail
        // screen goes on top, so Back from the detail returns to the list. Without one, the detail
        // screen's own declared parent chain is used.
        if(extraIntent != null){
            stackBuilder?.addNextIntentWithParentStack(extraIntent!!)
            stackBuilder?.addNextIntent(intent)
        }else{
            stackBuilder?.addNextIntentWithParentStack(intent)
        }
        // The same intent object is also passed to PendingIntent.getActivity in the chat bubble
        // path below, so the flag is in place for that launch too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        //Get the pending intent containing the entire back stack
        resultPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stackBuilder?.getPendingIntent(randomNumber, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            stackBuilder?.getPendingIntent(randomNumber, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        var notificationManager: NotificationManager? = null
        // The default notification tone is used unless the type is the attendance reminder.
        var defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if ((type != "" && type == "Attendance Reminder")) {
            // the reminder uses its own sound, also for the notification itself
            defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.cattle_birthday)
            val cattleSound = MediaPlayer.create(this, defaultSoundUri)
            // The player releases itself when playback ends, since no reference is kept after this
            // method returns.
            cattleSound.setOnCompletionListener { it.release() }
            cattleSound.start()
        } else {
            // Every type except the attendance reminder sounds through NotificationUtils here, in
            // addition to whatever the notification itself plays.
            NotificationUtils(applicationContext).playNotificationSound()
        }
        // Creating the channel on every message is harmless: for an existing id Android keeps the
        // user-set importance and sound and only refreshes the name and description. From O onward
        // the channel, not the builder's sound or priority, governs how the notification alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var name: CharSequence = getString(R.string.app_name)
            var description = getString(R.string.description)
            var importance = NotificationManager.IMPORTANCE_HIGH

            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = description
            notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Chat messages on API 28 and later are posted as a conversation bubble; every other
            // case on O and later uses the standard builder below.
            if(Build.VERSION.SDK_INT >= 28 && type == "Chat"){

                // All chat bubbles share request code 0, so with FLAG_UPDATE_CURRENT the newest
                // chat's extras replace those held by any earlier bubble PendingIntent.
                val mkContentPendingIntent = PendingIntent.getActivity(
                    /* context = */ applicationContext,
                    /* requestCode = */ 0,
                    /* intent = */ intent,
                    /* flags = */ PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Create bubble metadata
                val mkBubbleData =
                    NotificationCompat.BubbleMetadata.Builder()
                        .setDesiredHeight(4000)
                        .setIcon(IconCompat.createWithResource(applicationContext, R.mipmap.ic_axdif))
                        .setIntent(mkContentPendingIntent)
                // The bubble opens expanded right away and the notification itself is kept out of
                // the shade, so the bubble is what the user sees.
                mkBubbleData.setAutoExpandBubble(true)
                mkBubbleData.setSuppressNotification(true)

                // The fixed id means every chat message reuses and updates the same single dynamic
                // shortcut instead of adding a new one.
                val mShortcutId = "Conversation"
                val mShortcutIds: MutableList<ShortcutInfoCompat> = ArrayList()

                // A long-lived shortcut lets the system treat the notification as a conversation.
                // Its own launch intent opens the system Settings screen; the chat itself is
                // reached through the bubble and the content intent.
                val mKallimateChatShortcut = ShortcutInfoCompat.Builder(applicationContext, mShortcutId)
                    .setLongLived(true)
                    .setShortLabel(resources.getString(R.string.axdif))
                    .setIntent(Intent(Settings.ACTION_SETTINGS))
                    .setIcon(IconCompat.createWithResource(applicationContext, R.mipmap.ic_axdif))
                    .build()

                mShortcutIds.add(mKallimateChatShortcut)
                ShortcutManagerCompat.addDynamicShortcuts(applicationContext, mShortcutIds)

                // The sender name shown in the conversation comes from the push title and the
                // timestamp is the local receive time.
                val messageStyle = NotificationCompat.MessagingStyle(resources.getString(R.string.axdif))
                    .addMessage(message, System.currentTimeMillis(), title)

                val bubbleNotification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(messageStyle)
                    .setShortcutId(mShortcutId)
                    .setShortcutId(mShortcutId)
                    .setBubbleMetadata(mkBubbleData.build())
                    .setSound(defaultSoundUri)
                    .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                    .setContentIntent(resultPendingIntent)
                    .build()

                val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)

                // randomNumber is reused as the id, so a later message with a different id shows
                // as a separate notification.
                notificationManagerCompat.notify(randomNumber, bubbleNotification)
            }
            else{
                val bubbleNotification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent)

                // Blocks this worker thread until the Glide load finishes or times out; any
                // failure is swallowed and the notification posts without a large icon.
                if(iconLargeFuture != null){
                    try{
                        bubbleNotification.setLargeIcon(iconLargeFuture!!.get() as Bitmap?)
                    }catch (e:Exception){}
                }

                val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)

                notificationManagerCompat.notify(randomNumber, bubbleNotification.build())
            }
        }
        else{
            // Below O there are no channels, so sound, vibration and high priority set on the
            // builder decide how the notification alerts.
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder((applicationContext))
            notificationBuilder.setSmallIcon(R.mipmap.ic_axdif)
            notificationBuilder.setContentTitle(title)
            notificationBuilder.setContentText(message)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(defaultSoundUri)
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
            notificationBuilder.setContentIntent(resultPendingIntent)


            if(iconLargeFuture != null){
                try{
                    notificationBuilder.setLargeIcon(iconLargeFuture!!.get() as Bitmap?)
                }catch (e:Exception){}
            }


            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Posted through the platform NotificationManager with the same id scheme as the other
            // paths.
            notificationManager.notify(randomNumber, notificationBuilder.build())
        }

    }

    // Method to display the notifications
    private fun handleDataMessage(json: JSONObject, remoteMessage: RemoteMessage) {
        "push json: $json".let { Log.d(TAG, it) }

        // Not called by the methods shown here. In the foreground it only broadcasts and plays a
        // sound; in the background it builds resultIntent by type and shows the notification
        // through NotificationUtils. JSON and other exceptions are logged, not rethrown.
        try {

            val data: JSONObject = json.getJSONObject("data")
            "JSON_HANDLE_DATA: $data".let{Log.d(TAG, it)}

            // Requires a notification part with both title and body; a data-only message throws
            // here and is logged by the catch below.
            val title = remoteMessage.notification!!.title!!
            val message = remoteMessage.notification!!.body!!
            // The send time in epoch milliseconds, passed to NotificationUtils as text.
            val timestamp = remoteMessage.sentTime.toString()
            val type = data.getString("submission_type")
            // parsing the message json
            var imageUrl: String? = null

            // The foreground check decides between an in-app broadcast with sound and a system
            // notification.
            if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
                // app is in foreground, broadcast the push message
                val pushNotification = Intent("pushNotification")
                pushNotification.putExtra("message", message)
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

                // play notification sound
                NotificationUtils(applicationContext).playNotificationSound()
            } else {
                // the intent handed to the notification; some types only update the service's intent
                var resultIntent = Intent()
                var cus_id: String
                var requestId: String
                var project_id: String
                // Defaults to "0" for types that do not read a comment id; Task Comment overwrites
                // it unconditionally and throws if comment_id is missing.
                var commentId = "0"

                when (type) {
                    "Chat" -> {
                        ": $data".let { Log.d(TAG, it) }
                        val roomId = data.getString("room_id")
                        val accountId = data.getInt("account_id")
                        val parentId = data.getString("parent_id")
                        intent = Intent(applicationContext, ChatRoomActivity::class.java).putExtra("chat_id", roomId)
                        intent.putExtra("chat_acc_id", accountId)
                        if(parentId != ""){
                            intent.putExtra("chat_message_id",parentId)
                            intent.putExtra("is_thread",true)
                        }
                    }
                    "Visit Request"->{
                        val visitId = data.getString("visit_id")
                        resultIntent = Intent(applicationContext, VisitDetailActivity::class.java).putExtra("visit_id", visitId)
                    }
                    "Blog"->{
                        var blogId = data.getString("blog_id")
                        imageUrl = data.getString("image_url")
                        intent = Intent(applicationContext, BlogDetailActivity::class.java)
                        intent.putExtra("blogId", Integer.parseInt(blogId))
                    }
                    "Announcement"->{
                        var announcementId = data.getString("id")
                        intent = Intent(applicationContext, AnnouncementDetailActivity::class.java).putExtra("announcement_id", announcementId)
                    }
                    "Discussion","Task","Discussion File"-> {
                         project_id = data.getString("project_id")
                        var parentId = "0"
                        try{
                            parentId = data.getString("parent_id").toString()
                        }catch (e: java.lang.Exception){}
                          requestId = data.getString("request_id").toString()
                        intent = Intent(applicationContext, TaskBoardActivity::class.java).putExtra("projectId",project_id)
                        intent.putExtra("parentId",parentId)
                        intent.putExtra("requestId", requestId)
                        intent.putExtra("type",type)
                    }
                    "Task Management"->{
                          requestId = data.getString("request_id")
                          cus_id = data.getString("cus_id")
                        try{
                            commentId = data.getString("comment_id")
                        }catch (e: java.lang.Exception){}
                        intent = Intent(applicationContext, TaskDetailActivity::class.java)
                        intent.putExtra("taskId", Integer.parseInt(requestId))
                        intent.putExtra("projectCusId", Integer.parseInt(cus_id))
                        intent.putExtra("commentId", Integer.parseInt(commentId))
                    }
                    "Task Comment"->{
                        requestId = data.getString("request_id")
                        cus_id = data.getString("cus_id")
                        // Unlike Task Management, comment_id is required here and has no fallback.
                        commentId = data.getString("comment_id")
                        intent = Intent(applicationContext, TaskDetailActivity::class.java)
                        intent.putExtra("taskId", Integer.parseInt(requestId))
                        intent.putExtra("projectCusId", Integer.parseInt(cus_id))
                        intent.putExtra("commentId", Integer.parseInt(commentId))
                    }
                    "Leave Request"->{
                        val requestId = data.getString("request_id")
                        resultIntent = Intent(applicationContext, LeaveDetailActivity::class.java)
                        resultIntent.putExtra("leaveId", requestId)
                    }
                    "Business Trip Request"->{
                        val requestId = data.getString("request_id")
                        intent = Intent(applicationContext, BusinessTripDetailActivity::class.java).putExtra("bitId", Integer.parseInt(requestId))
                    }
                    "Overtime Request"->{
                        val requestId = data.getString("request_id")
                        resultIntent = Intent(applicationContext, OvertimeDetailActivity::class.java)
                        resultIntent.putExtra("ovtId", requestId)
                    }
                    "Exceptional Attendance Request"->{
                        val requestId = data.getString("request_id")
                        resultIntent = Intent(applicationContext, ExceptionalActivity::class.java)
                        resultIntent.putExtra("expId", requestId)
                    }
                    "Claim Request"->{
                        val requestId = data.getString("request_id")
                        resultIntent = Intent(applicationContext, ClaimDetailActivity::class.java)
                        resultIntent.putExtra("claimId", requestId)
                    }
                    "Overtime Requisition"->{
                        val requestId = data.getString("request_id")
                        intent = Intent(applicationContext, OvtRequisitionDetailActivity::class.java).putExtra("ovtReqId", requestId)
                    }
                    "Attendance Reminder"->{
                        intent = Intent(applicationContext, RecordTimeActivity::class.java)
                    }
                    "Maintenance"->{
                        val isMaintenance = data.getBoolean("is_maintenance")
                        if(isMaintenance){
                            intent = Intent(applicationContext, MaintenanceActivity::class.java)
                        }
                    }
                }

                // TextUtils.isEmpty treats null and "" alike; only the Blog branch sets imageUrl,
                // so every other type takes the plain path.
                if (TextUtils.isEmpty(imageUrl)) {
                    showNotificationMessage(applicationContext, title, message, timestamp, resultIntent)
                } else {
                    // image is present, show notification with image
                    imageUrl?.let {
                        showNotificationMessageWithBigImage(applicationContext, title, message, timestamp, resultIntent, it)
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    /**
     * Called if the FCM registration token is updated. Note that this is called when the FCM
     * registration token is initially generated so this is where you would retrieve the token.
     */
    override fun onNewToken(refreshedToken: String) {
        // Called when FCM issues a token, including the first one. The steps run in order: save
        // locally, upload if a login token exists, broadcast to in-app listeners.
        Log.d(TAG, "Refreshed token received")

        storeRegIdInPref(refreshedToken)
        // sending the registration id to our server
        sendRegistrationToServer(refreshedToken)
        // Listeners registered for "registrationComplete" get the new token in the "token" extra.
        val registrationComplete = Intent("registrationComplete")
        registrationComplete.putExtra("token", refreshedToken)
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete)
    }

    /**
     * Creates a fresh NotificationUtils for each call and stores it in the field.
     */
    private fun showNotificationMessage(
        context: Context, title: String, message: String,
        timeStamp: String, intent: Intent
    ) {
        notificationUtils = NotificationUtils(context)
        // Assigning flags replaces any flags already on the intent; CLEAR_TASK with NEW_TASK wipes
        // the app's existing task before the target opens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, timeStamp, intent)
    }

    /**
     * Same as showNotificationMessage but hands the image URL to NotificationUtils for a
     * big-picture notification.
     */
    private fun showNotificationMessageWithBigImage(
        context: Context, title: String, message: String,
        timeStamp: String, intent: Intent, imageUrl: String
    ) {
        notificationUtils = NotificationUtils(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, timeStamp, intent, imageUrl)
    }

    private fun storeRegIdInPref(token: String?) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app reads the stored regId.
        val pref = applicationContext.getSharedPreferences("PREFS_INSTANCE_ID", 0)
        val editor = pref.edit()
        editor.putString("regId", token)
        // apply() writes asynchronously, so the value is visible in memory at once but may not be
        // on disk when the upload starts.
        editor.apply()
    }
}
