/*
 * Searches in memory: SearchActivity adds VideoSearchFragment once, the fragment registers itself
 * as its own result provider, and every query change or submit rebuilds the one results adapter
 * from the categories already held in VideoRepository, with no network call.
 */
package com.bravero.kiwidisktv.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.SearchFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import com.bravero.kiwidisktv.presenter.CardItemPresenter
import com.bravero.kiwidisktv.repository.VideoRepository
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.detail.DetailActivity

/*
 * Hosts VideoSearchFragment, opened by the browse screen's search orb.
 */
class SearchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, VideoSearchFragment())
                .commit()
        }
    }
}

/**
 * Finds, among the videos that MainFragment loaded into VideoRepository, those whose title holds
 * the query, as one row of cards. A card opens DetailActivity with its Video under "VIDEO".
 */
class VideoSearchFragment : SearchFragment(), SearchFragment.SearchResultProvider {

    /**
     * One adapter for the fragment's whole life; getResultsAdapter hands out this instance, so
     * clearing and refilling it is what updates the screen.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        // Clicks on anything other than a Video do nothing.
        setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, _ ->
            if (item is Video) {
                val intent = Intent(activity, DetailActivity::class.java)
                intent.putExtra("VIDEO", item)
                startActivity(intent)
            }
        })
    }

    override fun getResultsAdapter(): ObjectAdapter = rowsAdapter

    /**
     * Runs the search on every text change, not only on submit.
     */
    override fun onQueryTextChange(newQuery: String): Boolean {
        search(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        search(query)
        return true
    }

    private fun search(query: String) {
        rowsAdapter.clear()
        // An empty query leaves the results with no rows at all.
        if (query.isEmpty()) return

        val listRowAdapter = ArrayObjectAdapter(CardItemPresenter())
        for (categories in VideoRepository.instance.m_arrCategories) {
            for (video in categories.m_arrVideo) {
                // Case-sensitive substring test: "ab" matches the title "cab" but not "AB"; a
                // video listed under two categories is added twice.
                if (video.title.contains(query)) {
                    listRowAdapter.add(video)
                }
            }
        }
        // The row is added even with no matches, headed by the query text.
        rowsAdapter.add(ListRow(HeaderItem(query), listRowAdapter))
    }
}
