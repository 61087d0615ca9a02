/*
 * Supplies the logo image for a full-width details overview row. onCreateViewHolder inflates an
 * ImageView at fixed thumbnail dimensions, and onBindViewHolder puts the row's drawable into it.
 * The nested ViewHolder exposes the parent presenter and parent view holder, which the bind step
 * uses to tell the parent row that the logo is bound.
 */
package com.bravero.kiwidisktv.presenter

import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bravero.kiwidisktv.R

class DetailOverviewLogoPresenter: DetailsOverviewLogoPresenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {

        val imageView = LayoutInflater.from(parent.context)
            .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false) as ImageView

        val width = parent.resources.getDimensionPixelSize(R.dimen.detail_thumb_width)
        val height = parent.resources.getDimensionPixelSize(R.dimen.detail_thumb_height)

        val lp = ViewGroup.MarginLayoutParams(width, height)
        imageView.layoutParams = lp
        // CENTER_CROP fills the fixed box and crops whichever edges do not match its aspect ratio.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Any item that is not a DetailsOverviewRow throws ClassCastException here.
        val detailRow = item as DetailsOverviewRow
        (viewHolder.view as ImageView).setImageDrawable(detailRow.imageDrawable)

        // This cast holds only for holders made by onCreateViewHolder above.
        val vh = viewHolder as DetailOverviewLogoPresenter.ViewHolder
        // The parent row presenter is notified only when isBoundToImage reports that the row's
        // image is bound.
        if (isBoundToImage(vh, detailRow)) {
            vh.parentPresenter.notifyOnBindLogo(vh.parentViewHolder)
        }
    }

    class ViewHolder(view: View) : DetailsOverviewLogoPresenter.ViewHolder(view) {
        override fun getParentPresenter(): FullWidthDetailsOverviewRowPresenter {
            return mParentPresenter
        }

        override fun getParentViewHolder(): FullWidthDetailsOverviewRowPresenter.ViewHolder {
            return mParentViewHolder
        }
    }
}
