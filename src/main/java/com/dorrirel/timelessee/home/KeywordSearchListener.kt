/*
 * Runs the supplied search callback when the keyboard's search action fires on a text field.
 */
package com.dorrirel.timelessee.home

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class KeywordSearchListener(val doSearch: () -> Unit) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            doSearch()
        }
        // Returning false leaves the editor action unconsumed, even after a search has run.
        return false
    }
}
