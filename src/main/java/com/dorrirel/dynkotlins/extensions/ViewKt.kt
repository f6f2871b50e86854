/*
 * Shortcuts that find child views by id and set text, images, colours, visibility or clicks. An id
 * that is not found is skipped, and the vararg forms apply the same change to every id given.
 */
package com.dorrirel.dynkotlins.extensions

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView

fun View.set_text(id: Int, text: CharSequence?) {
    findViewById<TextView>(id)?.text = text
}

fun View.set_image(id: Int, resId: Int) {
    findViewById<ImageView>(id)?.setImageResource(resId)
}

fun View.set_textColor(color: Int, vararg ids: Int) = ids.forEach { findViewById<TextView>(it)?.setTextColor(color) }

/**
 * Hiding uses GONE, so the view also gives up its space in the layout.
 */
fun View.set_visible(visible: Boolean, vararg ids: Int) = ids.forEach { findViewById<View>(it)?.visibility = if (visible) View.VISIBLE else View.GONE }

fun View.set_click(listener: (View) -> Unit, vararg ids: Int) = ids.forEach { findViewById<View>(it)?.setOnClickListener(listener) }

/**
 * Returns a String copy of the current text, ready for trim or comparison.
 */
fun TextView.text(): String = text.toString()

@JvmName("textOf")
fun text(view: TextView) = view.text()

/**
 * Calls listener with the new text after each change.
 */
fun TextView.onChanged(listener: (CharSequence?) -> Unit) = addTextChangedListener(object : TextWatcher {
    // Only afterTextChanged forwards anything. The Editable is the live text, so a listener should
    // read it on the spot rather than keep it.
    override fun afterTextChanged(s: Editable?) = listener(s)
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
})

@JvmName("onChangedOf")
fun onChanged(view: TextView, listener: (CharSequence?) -> Unit) = view.onChanged(listener)
