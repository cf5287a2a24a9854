/*
 * Checks that the timesheet add form's back arrow asks before discarding every time it is pressed,
 * not only the first time. The test goes from the landing page through feature tile 0 to the
 * tabbed list and opens the add form from the pending tab. It waits until the type chips show and
 * no loading dialog is up. Then, twice, it taps back, finds the prompt by its "Keep editing"
 * button, answers it and idles the main looper so the dismissal settles before the next round. At
 * the end the form must still be showing.
 */
package com.solroren.lm.wmsmobile.overtime

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The timesheet add form's back arrow. */
class TimesheetFormTest : BackendTestBase() {

    /** The discard prompt now showing, if any. */
    private fun prompt(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.getButton(DialogInterface.BUTTON_NEGATIVE)?.text == "Keep editing" }

    @Test
    fun theBackArrowAsksAgainAfterKeepEditing() {
        val page = landing()
        tapTile(page, 0)
        val screen = open(ExceptionalActivity::class.java, shadowOf(page).nextStartedActivity)
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.requireView().findViewById<View>(R.id.tvAddExceptional).performClick()
        val form = dialogWith(R.id.buttonRelativeAdd)
        waitUntil { form.findViewById<View>(R.id.typeRecycler).visibility == View.VISIBLE && !loading() }
        // Two rounds are needed: a prompt that appeared only once would leave prompt() null on the
        // second pass and fail assertNotNull.
        repeat(2) {
            form.findViewById<View>(R.id.buttonImageViewBack).performClick()
            val prompt = prompt()
            assertNotNull("the back arrow asks before discarding", prompt)
            prompt!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(form.isShowing)
    }
}
