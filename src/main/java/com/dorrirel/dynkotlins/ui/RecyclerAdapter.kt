package com.dorrirel.dynkotlins.ui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates layoutResId for each row and hands the row, its position and its item to binder. The
 * list is kept by reference, so a caller may change it and call notifyDataSetChanged().
 */
class RecyclerAdapter<T>(private val layoutResId: Int, items: List<T>?, private val binder: (View, Int, T) -> Unit) : RecyclerView.Adapter<RecyclerAdapter.Holder>() {

    var items: List<T>? = items
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        items?.let { binder(holder.itemView, position, it[position]) }
    }

    override fun getItemCount() = items?.size ?: 0
}
