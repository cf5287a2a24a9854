package com.solroren.lm.wmsmobile.task

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solroren.lm.wmsmobile.BackendTestBase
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

/**
 * Keeps the session a login leaves in the preferences (login token, Bearer token, account,
 * customer), logging in at the stub backend the way the login screen does.
 */
fun BackendTestBase.signIn(email: String = BackendTestBase.RINA, device: String = "task-test-device") {
    val password = mapOf(BackendTestBase.RINA to BackendTestBase.RINA_PASSWORD, BUDI to "Budi#2024", CITRA to "Citra#2024")[email]!!
    val body = "mem_email=" + URLEncoder.encode(email, "UTF-8") + "&mem_password=" + URLEncoder.encode(password, "UTF-8") +
        "&is_imei=" + (if (email == BUDI) BackendTestBase.DEVICE_ID else device)
    val c = URL(server.url() + "/wms-api-ktm/api/login").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    c.outputStream.use { it.write(body.toByteArray()) }
    val data: JsonObject = JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject.getAsJsonObject("data")
    PrefsHelperB.setToken(data.get("token").asString)
    PrefsHelperB.setAuthorization(data.get("wms_token").asString)
    PrefsHelperB.setAccountId(data.get("account_id").asString)
    PrefsHelperB.setCusId(data.getAsJsonObject("user_data").get("cus_id").asString)
    PrefsHelperB.setUserFullname(data.getAsJsonObject("user_data").get("name").asString)
    PrefsHelperB.setEmail(email)
    PrefsHelperB.setLogged(true)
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
