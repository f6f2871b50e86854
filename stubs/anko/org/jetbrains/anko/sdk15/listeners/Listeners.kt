// Stand-in for Anko's sdk15 listeners (org.jetbrains.anko.sdk15.listeners): the listener extensions the app calls.
package org.jetbrains.anko.sdk15.listeners

import android.view.View
import android.widget.CompoundButton

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

fun CompoundButton.onCheckedChange(l: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
        setOnCheckedChangeListener { buttonView, isChecked -> l(buttonView, isChecked) }
