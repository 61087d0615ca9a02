/*
 * Copies a Video's title, studio and description into the title, subtitle and body views; items of
 * any other type leave the views unchanged.
 */
package com.bravero.kiwidisktv.presenter

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter

import com.bravero.kiwidisktv.repository.model.Video

class DetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    override fun onBindDescription(viewHolder: ViewHolder,item: Any?) {
        if (item !is Video) return
        viewHolder.title.text = item.title
        viewHolder.subtitle.text = item.studio
        viewHolder.body.text = item.description
    }
}
