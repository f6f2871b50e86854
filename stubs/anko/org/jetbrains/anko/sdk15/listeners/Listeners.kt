// Stand-in for Anko's sdk15 listeners (org.jetbrains.anko.sdk15.listeners): the listener extensions the app calls.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package org.jetbrains.anko.sdk15.listeners

import android.view.View
import android.widget.CompoundButton

// Same as org.jetbrains.anko's; low priority, so a file that imports both gets that one without ambiguity.

@kotlin.internal.LowPriorityInOverloadResolution
fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

@kotlin.internal.LowPriorityInOverloadResolution
fun CompoundButton.onCheckedChange(l: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
        setOnCheckedChangeListener { buttonView, isChecked -> l(buttonView, isChecked) }
