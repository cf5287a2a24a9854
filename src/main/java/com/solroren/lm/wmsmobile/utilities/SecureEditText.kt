/*
 * Blocks copy, cut and paste in an edit field: it turns off long-press, empties the text action
 * menus and refuses clipboard menu items.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText

/** An EditText that can't be pasted into: no long-press, no copy/cut/paste menu, no paste action. */
class SecureEditText : AppCompatEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        isLongClickable = false
        val noMenu = object : ActionMode.Callback {
            // Returning false from onCreateActionMode stops the action mode from starting, so no
            // menu shows.
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        customSelectionActionModeCallback = noMenu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The insertion callback, which covers the paste bubble at the cursor, exists only
            // from API 23.
            customInsertionActionModeCallback = noMenu
        }
    }

    override fun onTextContextMenuItem(id: Int): Boolean = when (id) {
        // Returning false reports these items as not handled, so nothing is pasted, cut or copied
        // whatever sends them.
        android.R.id.paste, android.R.id.pasteAsPlainText, android.R.id.cut, android.R.id.copy -> false
        else -> super.onTextContextMenuItem(id)
    }
}
