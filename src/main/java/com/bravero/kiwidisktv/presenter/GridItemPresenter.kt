/*
 * Shows each String item as a fixed 300 by 200 white-on-navy TextView that is centred and
 * focusable; the view is built once per holder, and only its text changes on bind.
 */
package com.bravero.kiwidisktv.presenter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bravero.kiwidisktv.R

/**
 * A text item of the "설정" row.
 */
class GridItemPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val view = TextView(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.deep_navy))
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        return Presenter.ViewHolder(view)
    }

    /**
     * Binding only swaps the text, so all styling set in onCreateViewHolder carries over to
     * recycled views; items must be Strings or the cast throws.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        (viewHolder.view as TextView).text = item as String
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
    }

    companion object {
        private const val GRID_ITEM_WIDTH = 300
        private const val GRID_ITEM_HEIGHT = 200
    }
}
