/*
 * Checks the member screen of project 2, which takes its current members and the employees that
 * can be added as Gson-encoded lists in its intent extras. members() builds that intent with one
 * ADMIN member, one plain MEMBER and one employee to pick. pickCitra() opens the add-member sheet
 * and taps its first row. Results are read from the task_project_members rows of the store through
 * citraIn(), so each test signs in, as BUDI or as the default account, before the screen opens.
 */
package com.solroren.lm.wmsmobile.task

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.ui.task.TaskMemberActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** A project's members: an admin adds an employee; a plain member may not. */
class TaskMemberTest : BackendTestBase() {

    private fun members(): TaskMemberActivity {
        // Account 102 carries the role ADMIN and account 101 the role MEMBER. The employee 103 has
        // an empty role.
        val current = listOf(TaskMember(102, "Budi Santoso", "", "", "ADMIN", false, true, false),
            TaskMember(101, "Rina Wijaya", "", "", "MEMBER", false, false, false))
        val employees = listOf(TaskMember(103, "Citra Lestari", "", "", "", false, false, false))
        // projectId is a String extra while projectCusId is an Int extra.
        val intent = Intent(app, TaskMemberActivity::class.java).putExtra("projectId", "2").putExtra("projectCusId", 1)
            .putExtra("projectMember", Gson().toJson(current)).putExtra("projectMemberTemp", Gson().toJson(employees))
        return open(TaskMemberActivity::class.java, intent)
    }

    /**
     * Returns the stored membership of account 103 in project 2, or null while none exists.
     */
    private fun citraIn() = server.store().first("task_project_members") {
        it.get("project_id").asLong == 2L && it.get("account_id").asLong == 103L }

    private fun pickCitra(screen: TaskMemberActivity) {
        screen.findViewById<android.view.View>(R.id.addMember).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Row 0 is the only employee listed, so this picks account 103.
        sheet.findViewById<RecyclerView>(R.id.rv_list).row(0).findViewById<android.view.View>(R.id.dataLayout).performClick()
    }

    /**
     * Signed in as BUDI, who is the ADMIN in this member list, picking the employee stores account
     * 103 with type MEMBER.
     */
    @Test
    fun anAdminAddsAnEmployeeToTheProject() {
        signIn(BUDI)
        pickCitra(members())
        waitUntil { citraIn() != null }
        assertEquals("MEMBER", citraIn()!!.get("type").asString)
    }

    @Test
    fun aNameTypedWithItsCapitalFindsTheEmployee() {
        signIn(BUDI)
        members().findViewById<android.view.View>(R.id.addMember).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<android.widget.EditText>(R.id.search_text).setText("Citra")
        // The count is checked with no wait, so the sheet must filter as soon as the text is set,
        // leaving exactly one match.
        assertEquals(1, sheet.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }

    /**
     * The default account is only a MEMBER here, so the pick is refused with a dialog and no row
     * is stored.
     */
    @Test
    fun aMemberWhoIsNotAnAdminIsRefused() {
        signIn()
        pickCitra(members())
        waitUntil { latestDialogOrNull() != null }
        assertEquals("Only a project admin can do this", dialogText())
        assertNull(citraIn())
    }

    @Test
    fun theBackButtonHandsTheChangedMembersToTheBoard() {
        signIn(BUDI)
        val screen = members()
        pickCitra(screen)
        waitUntil { citraIn() != null }
        screen.findViewById<android.view.View>(R.id.iv_back).performClick()
        // After a successful add, going back must finish the screen with result code 14 for the
        // activity that started it.
        assertEquals(14, org.robolectric.Shadows.shadowOf(screen).resultCode)
    }
}
