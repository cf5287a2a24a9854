package com.solroren.lm.wmsmobile.task

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.ui.LandingPageActivity
import com.solroren.lm.wmsmobile.ui.task.TaskBoardActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

const val BUDI = "budi@solroren.example"
const val CITRA = "citra@solroren.example"

/** Lays a list out at a phone's size, so its rows exist, and returns the row at a position. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The landing page after a login through the login screen, on a phone whose user has granted the permissions the app asks for. */
fun BackendTestBase.landingPage(): LandingPageActivity {
    org.robolectric.Shadows.shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    return landing()
}

/** Logs in at the stub backend the way the login screen does; returns the reply's data (tokens, account, user). */
fun BackendTestBase.session(email: String = BackendTestBase.RINA, device: String = "task-test-device"): JsonObject {
    val password = mapOf(BackendTestBase.RINA to BackendTestBase.RINA_PASSWORD, BUDI to "Budi#2024", CITRA to "Citra#2024")[email]!!
    val body = "mem_email=" + URLEncoder.encode(email, "UTF-8") + "&mem_password=" + URLEncoder.encode(password, "UTF-8") +
        "&is_imei=" + (if (email == BUDI) BackendTestBase.DEVICE_ID else device)
    val c = URL(server.url() + "/wms-api-ktm/api/login").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    c.outputStream.use { it.write(body.toByteArray()) }
    return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject.getAsJsonObject("data")
}

/**
 * Keeps the session a login leaves in the preferences (login token, Bearer token, account,
 * customer), logging in at the stub backend the way the login screen does.
 */
fun BackendTestBase.signIn(email: String = BackendTestBase.RINA, device: String = "task-test-device") {
    val data = session(email, device)
    PrefsHelperB.setToken(data.get("token").asString)
    PrefsHelperB.setAuthorization(data.get("wms_token").asString)
    PrefsHelperB.setAccountId(data.get("account_id").asString)
    PrefsHelperB.setCusId(data.getAsJsonObject("user_data").get("cus_id").asString)
    PrefsHelperB.setUserFullname(data.getAsJsonObject("user_data").get("name").asString)
    PrefsHelperB.setEmail(email)
    PrefsHelperB.setLogged(true)
}

/** What another member's phone sends to the Golang API: a JSON body with the login token, under the Bearer token. */
fun BackendTestBase.golang(path: String, session: JsonObject, body: JsonObject): JsonObject {
    body.addProperty("token", session.get("token").asString)
    body.addProperty("cus_id", session.getAsJsonObject("user_data").get("cus_id").asInt)
    val c = URL(server.url() + "/api-golang/" + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer " + session.get("wms_token").asString)
    c.outputStream.use { it.write(body.toString().toByteArray()) }
    return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
}

/** What the app does with a reply's firebase_data: pushes it under the path of the realtime database the app listens to. */
fun pushEvent(path: String, event: JsonObject) {
    val db = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
    val ref = db.getReference(path)
    ref.child(ref.push().key!!).setValue(Gson().fromJson(event, Map::class.java))
}

/** The board of a project, as the project list opens it. */
fun BackendTestBase.boardIntent(projectId: Int, title: String): Intent =
    Intent(app, TaskBoardActivity::class.java)
        .putExtra("projectId", projectId.toString())
        .putExtra("projectTitle", title)
        .putExtra("projectColor", "#1E88E5")
        .putExtra("projectImage", "")
        .putExtra("projectMember", "[]")

/** waitUntil, failing with what the screen showed instead. */
fun BackendTestBase.waitFor(shown: () -> Any?, condition: () -> Boolean) {
    try {
        waitUntil(condition = condition)
    } catch (e: AssertionError) {
        throw AssertionError("not reached; shown: " + shown())
    }
}

/** Runs the main looper for a while, for answers that change nothing the screen shows at once. */
fun settle(ms: Long = 1500) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
