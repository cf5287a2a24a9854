/*
 * Signs a user in from a username and password form, then sends them to the landing page or to the
 * screen a notification points at. login checks both fields and builds a LoginPayload that carries
 * the device id from getDeviceId_2, then passes it to LoginPresenter. The overrides below are the
 * LoginPresenter.View callbacks that receive the results. A 200 response writes the session fields
 * to PrefsHelper, and fetchSetFirebaseToken reads prefs.logged and prefs.token back, so it only
 * acts once those fields have been written. Any other response shows dialogOK, which can offer an
 * IMEI reset request for the typed email. onResume, once prefs.logged is set, reads a JSON "data"
 * extra from the launching intent and opens the matching screen, falling back to gotoMainMenu
 * whenever that data is missing, unknown or fails to parse.
 */
package com.solroren.lm.wmsmobile.ui.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.TaskStackBuilder
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.LoginPayload
import com.solroren.lm.wmsmobile.data.model_response.RequestResetImeiResponse
import com.solroren.lm.wmsmobile.ui.BaseActivity
import com.solroren.lm.wmsmobile.ui.LandingPageActivity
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
import com.solroren.lm.wmsmobile.ui.visit.VisitDetailActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.SecureEditText
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * Every override here is a LoginPresenter.View callback; the view is registered with attachView in
 * onCreate and released with detachView in onDestroy.
 */
class LoginActivity : BaseActivity(), LoginPresenter.View {

    /**
     * Holds the message dialog on screen, or null. The button listeners set in dialogOK read this
     * field when clicked, not when created, so each new dialog becomes the one they dismiss.
     */
    private var dialogOK: AlertDialog? = null

    /**
     * Both are lazy, so the repository and presenter are first built when onCreate calls
     * presenter.attachView.
     */
    private val repository: LoginRepository by lazy { LoginRepository() }
    private val presenter: LoginPresenter by lazy { LoginPresenter(repository) }
    /**
     * Built on first access, after the activity has a context, rather than while the activity
     * object is being constructed.
     */
    private val prefs: PrefsHelper by lazy { PrefsHelper(this) }
    /**
     * Set when the global layout listener is registered, so focusing the two fields again and
     * again adds only one listener.
     */
    private var isPaddingListenerAdded = false

    /**
     * Keeps the form above the soft keyboard by adjusting its bottom padding on every layout pass.
     * Both field focus listeners call this, and the early return stops a second listener from
     * stacking on the first.
     */
    private fun addPaddingBotton() {
        if (isPaddingListenerAdded) return
        isPaddingListenerAdded = true
        val containerMain = findViewById<LinearLayout>(R.id.containerMain)

        containerMain.viewTreeObserver.addOnGlobalLayoutListener {
            val rectMain = Rect()
            val window = window
            val view = window.decorView
            view.getWindowVisibleDisplayFrame(rectMain)

            // The visible frame shrinks when the keyboard opens, so container height minus the
            // frame's bottom plus top estimates the keyboard height. Example: a 2000 px container
            // with a visible frame from 0 to 1200 gives 800. The bottom padding then becomes 890.
            // A result of exactly 0 leaves the padding unchanged.
            val imeIsShowing = containerMain.height - (rectMain.bottom + rectMain.top)

            // The side and top paddings go through getToPx as dp values; the bottom value,
            // including the added 90, is used as raw pixels.
            if (imeIsShowing > 0) {
                findViewById<LinearLayout>(R.id.formLayout).setPadding(
                    getToPx(15),
                    getToPx(30),
                    getToPx(15),
                    imeIsShowing + 90
                )
            } else if (imeIsShowing < 0) {
                // A negative difference means the visible frame is taller than the container, so
                // the form drops back to its resting bottom padding of 90 px.
                findViewById<LinearLayout>(R.id.formLayout).setPadding(
                    getToPx(15),
                    getToPx(30),
                    getToPx(15),
                    90
                )
            }
        }
    }

    /**
     * Asks for location, storage, phone state and camera permissions in one request with code 15
     * whenever AppInfo.hasPermissions returns false. It runs from onCreate and onResume, and again
     * when login finds an empty field.
     */
    private fun checkingPermission() {
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
        )
        if (!AppInfo.hasPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 15)
        }
    }

    /**
     * Each reader returns the field's current text, so an empty field yields an empty string that
     * validate rejects.
     */
    private fun getTextPass(): String = findViewById<SecureEditText>(R.id.etPassword).text.toString()

    private fun getTextUser(): String = findViewById<SecureEditText>(R.id.etUsername).text.toString()

    /**
     * Converts dp to pixels using the screen density and truncates the result; 15 dp at density
     * 2.625 is 39.375, which becomes 39.
     */
    private fun getToPx(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun gotoForgotPassword() {
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    /**
     * Shows the flag for the current language code. Any code other than en, th or in leaves the
     * image's background as the layout set it.
     */
    private fun loadFlag() {
        when (AppInfo.getLanguage(this)) {
            "en" -> findViewById<ImageView>(R.id.btn_flag_language)
                .setBackgroundResource(R.drawable.flag_en)
            "th" -> findViewById<ImageView>(R.id.btn_flag_language)
                .setBackgroundResource(R.drawable.flag_th)
            "in" -> findViewById<ImageView>(R.id.btn_flag_language)
                .setBackgroundResource(R.drawable.flag_in)
        }
    }

    /**
     * Sends a login only when both fields are filled and getDeviceId_2 returns a value; a null
     * device id sends nothing and shows nothing. When validation fails, it asks for the
     * permissions again instead.
     */
    private fun login() {
        hideKeyboard()
        if (validate()) {
            val deviceId = getDeviceId_2()
            if (deviceId != null) {
                // The payload marks the request with is_wms "1" and sends the device id as imei.
                // The Firebase token goes out separately through fetchSetFirebaseToken, not in
                // this payload.
                val header = LoginPayload(
                    email = getTextUser(),
                    password = getTextPass(),
                    is_wms = "1",
                    imei = deviceId,
                    firebase_token = ""
                )
                presenter.apiLogin(header)
            }
        } else {
            checkingPermission()
        }
    }

    /**
     * Runs as the callback passed to AppInfo.changeLanguage and restarts this screen, so its
     * layout and strings are inflated again.
     */
    private fun recreating() {
        loadFlag()
        Intent(applicationContext, LoginActivity::class.java).run {
            // CLEAR_TASK together with NEW_TASK clears every activity in the task before the new
            // login instance starts, so the old instance is not left underneath.
            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(this)
        }
        // Zero enter and exit animations make the restart look like an in-place refresh.
        this.overridePendingTransition(0, 0)
    }

    /**
     * Uses the username field as the email for the reset. An empty field does nothing, and the
     * dialog stays open.
     */
    private fun requestResetImei() {
        val email = getTextUser()
        if (email.isNotEmpty()) {
            // The dialog is dismissed and its field cleared before the call, so the reply can show
            // a fresh dialog.
            dialogOK?.dismiss()
            dialogOK = null
            presenter.apiRequestResetImei(email)
        }
    }

    /**
     * Lets the layout draw behind a transparent status bar. onCreate calls it before
     * setContentView.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // On Lollipop and above the translucent flag is cleared, because statusBarColor is only
        // applied when that flag is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        }
    }

    /**
     * Checks both fields rather than stopping at the first, so an empty username and an empty
     * password each show their own error at once.
     */
    private fun validate(): Boolean {
        var valid = true
        if (getTextUser().isEmpty()) {
            findViewById<SecureEditText>(R.id.etUsername).error = "email is required"
            valid = false
        }
        if (getTextPass().isEmpty()) {
            findViewById<SecureEditText>(R.id.etPassword).error = "password is required"
            valid = false
        }
        return valid
    }

    /**
     * Builds the shared message dialog from dialog_ok. With isReset true, the yes button becomes
     * the reset request and a visible close button dismisses. With false, only the yes button
     * shows and it just dismisses. The suppressions cover inflating with a null parent and the
     * spaced setView overload.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    override fun dialogOK(message: String, isReset: Boolean) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_ok, null)
        view.findViewById<TextView>(R.id.tvMessage).text = message
        if (isReset) {
            view.findViewById<Button>(R.id.btn_close).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.btn_yes).text = getString(R.string.request_reset_imei)
            view.findViewById<Button>(R.id.btn_yes).setOnClickListener { requestResetImei() }
            view.findViewById<Button>(R.id.btn_close).setOnClickListener { dialogOK!!.dismiss() }
        } else {
            view.findViewById<Button>(R.id.btn_close).visibility = View.GONE
            view.findViewById<Button>(R.id.btn_yes).setOnClickListener { dialogOK!!.dismiss() }
            view.findViewById<Button>(R.id.btn_close).setOnClickListener {}
        }
        // The four numbers are spacing in pixels around the custom view: 25 left, 20 top, 25 right
        // and 20 bottom.
        builder.setView(view, 25, 20, 25, 20)
        dialogOK = builder.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialogOK!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK!!.show()
    }

    /**
     * Has no body, so this callback does nothing on this screen.
     */
    override fun dismissButtonDialog() {}

    /**
     * Picks the message by whether a device id can be read: with one, the failure is shown as a
     * network problem; without one, the user is asked to grant the permission.
     */
    override fun fetchLoginError(throwable: Throwable) {
        if (getDeviceId_2() != null) {
            dialogOK("Check your network / please try again", false)
        } else {
            dialogOK("Please allow the permission to get your permission id", false)
        }
    }

    override fun fetchLoginSuccess(responseBody: ResponseBody) {
        // Parses the raw body as JSON. response_code, message and is_resettable are read from
        // every body before the code is checked, so a body missing any of them makes JSONObject
        // throw here.
        val jsonObject = JSONObject(responseBody.string())

        val responseCode = jsonObject.getInt("response_code")
        val responseMessage = jsonObject.getString("message")
        val responseUsed = jsonObject.getBoolean("is_resettable")

        if (responseCode == 200) {
            // On 200, data must hold token, user_name, user_email, user_type, account_id and a
            // user_data object with name, cus_id and an integer is_approver. A missing one of
            // these throws.
            val obDataMyProfile = jsonObject.getJSONObject("data")

            val token = obDataMyProfile.getString("token")
            val userName = obDataMyProfile.getString("user_name")
            val userEmail = obDataMyProfile.getString("user_email")
            val userType = obDataMyProfile.getString("user_type")
            val accountId = obDataMyProfile.getString("account_id")
            var wmsToken = ""
            // wms_token is the only optional field. When it is absent, authorization is stored as
            // an empty string and the login still succeeds.
            try { wmsToken = obDataMyProfile.getString("wms_token") } catch (e: Exception) {}

            val obUserData = obDataMyProfile.getJSONObject("user_data")
            val name = obUserData.getString("name")
            val cusId = obUserData.getString("cus_id")
            val is_approver = obUserData.getInt("is_approver")

            // Stores the session. prefs.password comes from the form field rather than the
            // response, and prefs.logged set to true is the flag that onResume and
            // fetchSetFirebaseToken check.
            prefs.email = userEmail
            prefs.password = getTextPass()
            prefs.username = userName
            prefs.userType = userType
            prefs.accountId = accountId
            prefs.token = token
            prefs.name = name
            prefs.cusId = cusId
            prefs.logged = true
            prefs.isApprover = is_approver
            prefs.authorization = wmsToken

        } else {
            // Any other code clears the logged flag and shows the server's message. is_resettable
            // decides whether that dialog offers the reset request. When no device id can be read,
            // the dialog is skipped.
            hideLoadingDialog()
            prefs.logged = false
            if (getDeviceId_2() != null) {
                dialogOK(responseMessage, responseUsed)
            }
        }
    }

    /**
     * A throwable with a null message shows nothing.
     */
    override fun fetchResetError(throwable: Throwable) {
        throwable.message?.let { dialogOK(it, false) }
    }

    /**
     * Acts only on response_code 200: it shows message_detail when present and calls apiSendEmail
     * once for each address in the email list. Other codes produce no dialog and no email calls.
     */
    override fun fetchResetSuccess(response: RequestResetImeiResponse) {
        if (response.response_code == 200) {
            response.message_detail?.let { dialogOK(it, false) }

            if (response.email != null && response.email.isNotEmpty()) {
                for (emails in response.email) {
                    presenter.apiSendEmail(emails)
                }
            }
        }
    }

    override fun fetchSetFirebaseToken() {
        val token = prefs.token

        // Only a login that succeeded (and stored its session) goes on to the token upload.
        if (prefs.logged && !token.isNullOrEmpty()) {
            // The session token from prefs is paired with the device's FCM registration token.
            // When the token task fails, nothing is sent.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val message = task.result

                        val header = FirebasePayload(
                            token = token,
                            firebaseToken = message.toString()
                        )

                        presenter.apiFirebase(header)

                    }
                })
        }
    }

    /**
     * Hides the loader and finishes after starting the landing page, so pressing Back does not
     * return to the login form.
     */
    override fun gotoMainMenu() {
        hideLoadingDialog()
        startActivity(Intent(this, LandingPageActivity::class.java))
        finish()
    }

    /**
     * Sets up the screen. The status bar is configured before the layout is set, and attachView
     * and the permission check run before any listener can send a request. The lint suppression
     * covers the literal version text set at the end.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_login2)
        presenter.attachView(this)
        checkingPermission()

        // ADJUST_RESIZE makes the window shrink when the keyboard opens, and that shrink is what
        // the listener in addPaddingBotton measures.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        findViewById<Button>(R.id.buttonLogin).setOnClickListener { login() }
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener { gotoForgotPassword() }

        loadFlag()

        findViewById<LinearLayout>(R.id.btn_change_language).setOnClickListener {
            AppInfo.changeLanguage(this) { recreating() }
        }

        // Opens the link only if some installed app resolves the view intent; without that check,
        // startActivity would throw ActivityNotFoundException.
        findViewById<LinearLayout>(R.id.btn_login_admin).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/"))
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }

        // A focused field gets a blue border and a coloured icon, and both turn grey again on
        // blur. The first focus of either field also registers the keyboard padding listener.
        findViewById<SecureEditText>(R.id.etUsername).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<SecureEditText>(R.id.etUsername).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                findViewById<TextView>(R.id.ivUsername).setTextColor(resources.getColor(R.color.mainSolroren))
                addPaddingBotton()
            } else {
                findViewById<SecureEditText>(R.id.etUsername).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                findViewById<TextView>(R.id.ivUsername).setTextColor(resources.getColor(R.color.grey3))
            }
        }

        findViewById<SecureEditText>(R.id.etPassword).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<SecureEditText>(R.id.etPassword).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                findViewById<TextView>(R.id.ivPassword).setTextColor(resources.getColor(R.color.mainSolroren))
                addPaddingBotton()
            } else {
                findViewById<SecureEditText>(R.id.etPassword).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                findViewById<TextView>(R.id.ivPassword).setTextColor(resources.getColor(R.color.grey3))
            }
        }

        // Removes Paste from the text menus of the password field. onActionItemClicked returns
        // false, so the items that remain keep their default behaviour.
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                menu?.removeItem(android.R.id.paste)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return true
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {}
        }

        val editText = findViewById<SecureEditText>(R.id.etPassword)
        // The insertion callback exists only from API 23, so older versions get the selection
        // callback alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.customInsertionActionModeCallback = callback
        }
        editText.customSelectionActionModeCallback = callback

        findViewById<TextView>(R.id.tv_version).text = "V.2.6.5"
    }

    /**
     * Closes both dialogs kept by BaseActivity and releases the view registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideUpdateDialog()
        hideLoadingDialog()
        presenter.detachView()
    }

    /**
     * Re-asks for permissions on every resume. Only when a session is stored does it route on the
     * launching intent's data extra; otherwise the login form stays on screen.
     */
    override fun onResume() {
        super.onResume()
        checkingPermission()
        if (prefs.logged) {
            // intent here is the activity's launching intent. The local intent declared inside the
            // if block below shadows it.
            val extras = intent.extras
            try {
                val data = extras?.getString("data")

                if (data != null) {
                    val intent: Intent
                    // intentBack stays null when the payload has no user_type, and that decides
                    // below whether a list screen is placed under the detail screen.
                    var intentBack: Intent?

                    val jsObj = JSONObject(data)
                    // A missing submission_type, or a missing id key in the when below, throws
                    // into the matching catch, which opens the landing page.
                    try {
                        var menuIntent = ""
                        var requestId = ""
                        val submissionType = jsObj.getString("submission_type")

                        // map the notification type to the screen it opens
                        when (submissionType) {

                            "Leave Request" -> {
                                // Most request types carry their id under request_id. Visits,
                                // announcements, blogs and chats use their own key names.
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Leave"
                            }
                            "Overtime Request" -> {
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Overtime"
                            }
                            "Claim Request" -> {
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Claim"
                            }
                            "Overtime Requisition" -> {
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Overtime Requisition"
                            }
                            "Exceptional Attendance Request" -> {
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Exceptional"
                            }
                            "Business Trip Request" -> {
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Business Trip"
                            }
                            "Visit Request" -> {
                                requestId = jsObj.getString("visit_id")
                                menuIntent = "Visit"
                            }
                            "Announcement" -> {
                                requestId = jsObj.getString("id")
                                menuIntent = "Announcement"
                            }
                            "Blog" -> {
                                requestId = jsObj.getString("blog_id")
                                menuIntent = "Blog"
                            }
                            "Chat" -> {
                                requestId = jsObj.getString("room_id")
                                menuIntent = "Chat"
                            }
                            "Attendance Reminder" -> menuIntent = "Attendance Reminder"
                            "Maintenance" ->
                                if (jsObj.getBoolean("is_maintenance")) {
                                    // A Maintenance message with is_maintenance false leaves
                                    // menuIntent empty, which falls through to the landing page.
                                    menuIntent = "Maintenance"
                                }

                            "Discussion", "Discussion File", "Task" -> {
                                // Discussion and Task notifications share one key, and task
                                // management and comments share another; both keys open
                                // TaskBoardActivity below, with different extras.
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Discussion"
                            }
                            "Task Management", "Task Comment" -> {
                                requestId = jsObj.getString("request_id")
                                menuIntent = "Tasks Comment"
                            }
                        }

                        // Each branch builds the target intent, starts it through TaskStackBuilder
                        // and then finishes this activity, so the login screen is not left in the
                        // back stack. An empty or unknown key goes to the landing page.
                        when (menuIntent) {
                            "Leave" -> {
                                intent = Intent(
                                    applicationContext,
                                    LeaveDetailActivity::class.java
                                )

                                // The same pattern repeats for overtime, claim, requisition,
                                // exceptional and business trip. Any user_type other than
                                // "Requester" sets IS_APPROVAL to true on the list screen:
                                // "Approver" gives true and "Requester" gives false. A missing
                                // user_type throws into the catch and leaves intentBack null.
                                val approval: Boolean
                                try {
                                    approval = jsObj.getString("user_type") != "Requester"
                                    intentBack = Intent(
                                        applicationContext,
                                        LeaveActivity::class.java
                                    )
                                    intentBack.putExtra("IS_APPROVAL", approval)
                                } catch (e: Exception) {
                                    intentBack = null
                                }

                                intent.putExtra("leaveId", requestId)
                                // With a list intent, the list screen and its parents go under the
                                // detail screen, so Back from the detail returns to the list.
                                // Without one, the detail screen is added with only its own parent
                                // stack.
                                when {
                                    intentBack != null -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intentBack)
                                            .addNextIntent(intent)
                                            .startActivities()

                                        finish()
                                    }
                                    else -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intent)
                                            .startActivities()

                                        finish()
                                    }
                                }
                            }
                            "Overtime" -> {
                                intent = Intent(
                                    applicationContext,
                                    OvertimeDetailActivity::class.java
                                )

                                val approval: Boolean
                                try {
                                    approval = jsObj.getString("user_type") != "Requester"
                                    intentBack = Intent(
                                        applicationContext,
                                        OvertimeActivity::class.java
                                    )
                                    intentBack.putExtra("IS_APPROVAL", approval)
                                } catch (e: Exception) {
                                    intentBack = null
                                }

                                intent.putExtra("ovtId", requestId)
                                when {
                                    intentBack != null -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intentBack)
                                            .addNextIntent(intent)
                                            .startActivities()

                                        finish()
                                    }
                                    else -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intent)
                                            .startActivities()

                                        finish()
                                    }
                                }
                            }
                            "Claim" -> {
                                intent = Intent(
                                    applicationContext,
                                    ClaimDetailActivity::class.java
                                )

                                val approval: Boolean
                                try {
                                    approval = jsObj.getString("user_type") != "Requester"
                                    intentBack = Intent(
                                        applicationContext,
                                        ClaimActivity::class.java
                                    )
                                    intentBack.putExtra("IS_APPROVAL", approval)
                                } catch (e: Exception) {
                                    intentBack = null
                                }

                                intent.putExtra("claimId", requestId)
                                when {
                                    intentBack != null -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intentBack)
                                            .addNextIntent(intent)
                                            .startActivities()

                                        finish()
                                    }
                                    else -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intent)
                                            .startActivities()

                                        finish()
                                    }
                                }
                            }
                            "Overtime Requisition" -> {
                                intent = Intent(
                                    applicationContext,
                                    OvtRequisitionDetailActivity::class.java
                                )

                                val approval: Boolean
                                try {
                                    approval = jsObj.getString("user_type") != "Requester"
                                    intentBack = Intent(
                                        applicationContext,
                                        OvtRequisitionActivity::class.java
                                    )
                                    intentBack.putExtra("IS_APPROVAL", approval)
                                } catch (e: Exception) {
                                    intentBack = null
                                }

                                intent.putExtra("ovtReqId", requestId)
                                when {
                                    intentBack != null -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intentBack)
                                            .addNextIntent(intent)
                                            .startActivities()

                                        finish()
                                    }
                                    else -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intent)
                                            .startActivities()

                                        finish()
                                    }
                                }
                            }
                            "Exceptional" -> {
                                intent = Intent(
                                    applicationContext,
                                    ExceptionalDetailActivity::class.java
                                )

                                val approval: Boolean
                                try {
                                    approval = jsObj.getString("user_type") != "Requester"
                                    intentBack = Intent(
                                        applicationContext,
                                        ExceptionalActivity::class.java
                                    )
                                    intentBack.putExtra("IS_APPROVAL", approval)
                                } catch (e: Exception) {
                                    intentBack = null
                                }

                                intent.putExtra("expId", requestId)
                                when {
                                    intentBack != null -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intentBack)
                                            .addNextIntent(intent)
                                            .startActivities()

                                        finish()
                                    }
                                    else -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intent)
                                            .startActivities()

                                        finish()
                                    }
                                }
                            }
                            "Business Trip" -> {
                                intent = Intent(
                                    applicationContext,
                                    BusinessTripDetailActivity::class.java
                                )

                                val approval: Boolean
                                try {
                                    approval = jsObj.getString("user_type") != "Requester"
                                    intentBack = Intent(
                                        applicationContext,
                                        BusinessTripActivity::class.java
                                    )
                                    intentBack.putExtra("IS_APPROVAL", approval)
                                } catch (e: Exception) {
                                    intentBack = null
                                }

                                // The business trip id is passed as an Int, so a non-numeric
                                // request_id throws NumberFormatException; the catch below turns
                                // that into the landing page.
                                intent.putExtra("bitId", requestId.toInt())
                                when {
                                    intentBack != null -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intentBack)
                                            .addNextIntent(intent)
                                            .startActivities()

                                        finish()
                                    }
                                    else -> {
                                        TaskStackBuilder.create(applicationContext)
                                            .addNextIntentWithParentStack(intent)
                                            .startActivities()

                                        finish()
                                    }
                                }
                            }
                            "Visit" -> {
                                intent = Intent(applicationContext, VisitDetailActivity::class.java)
                                intent.putExtra("visit_id", requestId)
                                // A visit notification always opens its detail with the status
                                // "pending".
                                intent.putExtra("visit_status", "pending")

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Announcement" -> {
                                intent = Intent(applicationContext, AnnouncementDetailActivity::class.java)
                                intent.putExtra("announcement_id", requestId)

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Blog" -> {
                                intent = Intent(applicationContext, BlogDetailActivity::class.java)
                                // The blog id is converted to an Int as well, with the same
                                // fallback when it is not numeric.
                                intent.putExtra("blogId", requestId.toInt())

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Chat" -> {
                                // A chat needs an integer account_id and a parent_id key. A
                                // non-empty parent_id also opens that message as a thread.
                                val accountId = jsObj.getInt("account_id")
                                val parentId = jsObj.getString("parent_id")

                                intent = Intent(applicationContext, ChatRoomActivity::class.java)
                                intent.putExtra("chat_id", requestId)
                                intent.putExtra("chat_acc_id", accountId)
                                if (parentId != "") {
                                    intent.putExtra("chat_message_id", parentId)
                                    intent.putExtra("is_thread", true)
                                }

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Attendance Reminder" -> {
                                intent = Intent(applicationContext, RecordTimeActivity::class.java)

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Maintenance" -> {
                                intent = Intent(applicationContext, MaintenanceActivity::class.java)

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Tasks Comment" -> {
                                // parentId stays "0" in this branch. comment_id is optional and
                                // defaults to 0, while a numeric task id, a numeric cus_id and
                                // project_id are all required.
                                var parentId = "0"
                                var commentId = "0"

                                try {
                                    commentId = jsObj.getString("comment_id")
                                } catch (e: Exception) {
                                }

                                intent = Intent(applicationContext, TaskBoardActivity::class.java)
                                intent.putExtra("taskId", requestId.toInt())
                                intent.putExtra("projectCusId", jsObj.getString("cus_id").toInt())
                                intent.putExtra("commentId", commentId.toInt())
                                intent.putExtra("projectId", jsObj.getString("project_id"))
                                intent.putExtra("parentId", parentId)
                                intent.putExtra("requestId", requestId)
                                // type passes the original submission_type, such as "Task
                                // Comment", not the menu key.
                                intent.putExtra("type", submissionType)

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            "Discussion" -> {
                                // parent_id is optional here and defaults to "0"; project_id is
                                // required.
                                var parentId = "0"

                                try {
                                    parentId = jsObj.getString("parent_id")
                                } catch (e: Exception) {
                                }

                                intent = Intent(applicationContext, TaskBoardActivity::class.java)
                                intent.putExtra("projectId", jsObj.getString("project_id"))
                                intent.putExtra("parentId", parentId)
                                intent.putExtra("requestId", requestId)
                                intent.putExtra("type", submissionType)

                                TaskStackBuilder.create(applicationContext)
                                    .addNextIntentWithParentStack(intent)
                                    .startActivities()

                                finish()
                            }
                            else -> gotoMainMenu()
                        }

                    } catch (e: Exception) {
                        // Catches any failure while reading fields, converting ids or starting the
                        // activities.
                        gotoMainMenu()
                    }
                } else {
                    gotoMainMenu()
                }

            } catch (e: Exception) {
                // The outer catch covers a data extra that is not valid JSON.
                gotoMainMenu()
            }
        }
    }

    /**
     * Shows a long-duration snackbar anchored to the root container.
     */
    override fun snackLong(message: String) {
        Snackbar.make(findViewById<LinearLayout>(R.id.containerMain), message, Snackbar.LENGTH_LONG).show()
    }
}
