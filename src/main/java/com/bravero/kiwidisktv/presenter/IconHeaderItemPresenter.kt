/*
 * Draws each browse row header as an icon plus a label and fades it with its selection level.
 * onCreateViewHolder reads the unselected alpha from resources and starts each view at that value.
 * onBindViewHolder fills in the label and picks the icon from the header name.
 * onSelectLevelChanged interpolates alpha from the unselected value up to fully opaque.
 */
package com.bravero.kiwidisktv.presenter

import android.content.Context
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bravero.kiwidisktv.R

import kotlin.properties.Delegates

class IconHeaderItemPresenter : RowHeaderPresenter() {
    /**
     * The notNull delegate throws IllegalStateException if this is read before onCreateViewHolder
     * has set it; each later create call stores the same resource value again.
     */
    private var unselectedAlpha by Delegates.notNull<Float>()

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        unselectedAlpha = parent.resources.getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1)

        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Because the view is inflated without a parent, its root's XML layout parameters are not
        // applied.
        val view = inflater.inflate(R.layout.item_icon_header, null)
        view.alpha = unselectedAlpha
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any, payloads: List<Any>) {
        super.onBindViewHolder(viewHolder, item, payloads)
        val view = viewHolder.view
        val icon: ImageView = view.findViewById(R.id.header_icon)
        val label: TextView = view.findViewById(R.id.header_label)

        view.isFocusable = true

        // Any item that is not a ListRow throws ClassCastException here.
        val headerItem = (item as ListRow).headerItem
        label.text = headerItem.name

        // set icon image
        val categoryName = headerItem.name
        // The default icon stays unless the name equals one of the fixed category names below; the
        // first match replaces it.
        var mDrawable = view.resources.getDrawable(R.drawable.kiwi_category_default,null)
        if(categoryName.equals("예능"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_entertainment,null)
        else if(categoryName.equals("드라마"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_drama,null)
        else if(categoryName.equals("시사교양"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_culture,null)
        else if(categoryName.equals("뉴스"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_news,null)
        else if(categoryName.equals("키즈"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_kid,null)
        else if(categoryName.equals("영화"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_movie,null)
        else if(categoryName.equals("설정"))
            mDrawable = view.resources.getDrawable(R.drawable.kiwi_setting,null)
        icon.setImageDrawable(mDrawable)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        super.onUnbindViewHolder(viewHolder)
    }

    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder) {
        val view = holder.view
        // Alpha rises linearly with selectLevel, for example with an unselected alpha of 0.5:
        // level 0 gives 0.5, level 0.5 gives 0.75, and level 1 gives 1.0.
        view.alpha = unselectedAlpha + holder.selectLevel * (1f - unselectedAlpha)
    }
}
