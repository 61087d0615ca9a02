package com.bravero.kiwidisktv

import androidx.leanback.widget.ListRow
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.main.MainActivity
import com.bravero.kiwidisktv.ui.main.MainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start, not a test: Robolectric is the Android host here. start.sh runs this alone, with the
 * stand-in server up; it starts the app from MainActivity and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as MainFragment
        println("title: ${fragment.title}")
        val rows = fragment.adapter
        for (rowIndex in 0 until rows.size()) {
            val row = rows.get(rowIndex) as ListRow
            println("[${row.headerItem.name}]")
            for (itemIndex in 0 until row.adapter.size()) {
                val item = row.adapter.get(itemIndex)
                println("  ${if (item is Video) item.title else item}")
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }
}
