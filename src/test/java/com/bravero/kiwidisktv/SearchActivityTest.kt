/*
 * Checks the search path from the main screen. The search orb on the main screen starts
 * SearchActivity, and that activity's VideoSearchFragment matches the loaded videos by title.
 * Picking a match opens DetailActivity, and an empty query clears the results.
 */
package com.bravero.kiwidisktv

import androidx.leanback.widget.ListRow
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.detail.DetailActivity
import com.bravero.kiwidisktv.ui.search.SearchActivity
import com.bravero.kiwidisktv.ui.search.VideoSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @get:Rule
    val api = ApiServer()

    @Test
    fun orbOpensSearchWhichFindsLoadedVideosByTitle() {
        api.answer(ApiServer.CONTENT_LIST, ApiServer.CATEGORIES)
        val main = startMain()
        // Robolectric's shadow records each activity started; nextStartedActivity takes them off
        // in the order they were started.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        main.titleViewAdapter.searchAffordanceView.performClick()
        val intent = started.nextStartedActivity
        assertEquals(SearchActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        val search = activity.fragmentManager.findFragmentById(android.R.id.content) as VideoSearchFragment
        val results = search.resultsAdapter

        // Two loaded videos have titles containing "바다", so the results should come back as one
        // row holding both, in this order.
        search.setSearchQuery("바다", true)
        assertEquals(1, results.size())
        val found = rowItems(results.get(0) as ListRow).map { it as Video }
        assertEquals(listOf("바다의 시간", "바다 여행"), found.map { it.title })

        // found[1] is "바다 여행", so the detail intent must carry that video under "VIDEO", with idx
        // 201.
        search.rowsFragment.onItemViewClickedListener.onItemClicked(null, found[1], null, null)
        val detail = started.nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(201, detail.getParcelableExtra<Video>("VIDEO")!!.idx)

        // An empty query must leave no rows at all, not an empty row.
        search.setSearchQuery("", true)
        assertEquals(0, results.size())
    }
}
