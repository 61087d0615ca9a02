/*
 * Turns each Video item of a leanback row into a focusable ImageCardView: onCreateViewHolder
 * builds the card once with a fixed image size, onBindViewHolder fills its text and starts a Glide
 * load of the card image, and onUnbindViewHolder clears the images before the view is reused for
 * another item.
 */
package com.bravero.kiwidisktv.presenter

import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bravero.kiwidisktv.R
import com.bravero.kiwidisktv.repository.model.Video

/**
 * A card of a Video: its card image, title and studio. A card image that fails to load shows
 * default_background.
 */
class CardItemPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val cardView = ImageCardView(parent.context)
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        // Both values are in pixels, and every card gets this 313 by 176 image area whatever the
        // size of the loaded image.
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        return Presenter.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Only Video items may reach this presenter; any other type throws ClassCastException
        // here.
        val video = item as Video
        val cardView = viewHolder.view as ImageCardView
        cardView.titleText = video.title
        cardView.contentText = video.studio

        val requestOptions = RequestOptions()
            .centerCrop()
            .error(R.drawable.default_background)
        Glide.with(viewHolder.view.context)
            .load(video.cardImageUrl)
            .apply(requestOptions)
            .into(cardView.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.badgeImage = null
        cardView.mainImage = null
    }

    companion object {
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176
    }
}
