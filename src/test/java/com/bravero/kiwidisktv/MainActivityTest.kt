/*
 * Checks MainFragment against ApiServer: the content list becomes category rows plus a settings
 * row, each failure becomes a toast, a video click needs a stored connect code and a successful
 * login before DetailActivity starts, a selected card fetches its background, and
 * IconHeaderItemPresenter picks the icon and alpha.
 */
package com.bravero.kiwidisktv

import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.RowHeaderPresenter
import com.bravero.kiwidisktv.presenter.IconHeaderItemPresenter
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.detail.DetailActivity
import com.bravero.kiwidisktv.ui.main.MainActivity
import com.bravero.kiwidisktv.ui.main.MainFragment
import com.bravero.kiwidisktv.util.KwSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs MainActivity through its whole setup and returns the fragment placed in its content view.
 */
fun startMain(): MainFragment {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return activity.fragmentManager.findFragmentById(android.R.id.content) as MainFragment
}

fun rowItems(row: ListRow): List<Any> = (0 until row.adapter.size()).map { row.adapter.get(it) }

/**
 * Clicks the first card of the first row and returns its Video.
 */
fun clickFirstVideo(fragment: MainFragment): Video {
    val video = rowItems(fragment.adapter.get(0) as ListRow)[0] as Video
    fragment.onItemViewClickedListener.onItemClicked(null, video, null, null)
    return video
}

/** Polls until the condition holds, idling the main looper, for work done on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        // Idling the main looper runs the callbacks that other threads posted to it, which the
        // condition may be waiting on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    // Checks once more after the loop, so reaching the ten-second deadline fails the test.
    assertTrue(condition())
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val api = ApiServer()

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheCategoriesThenTheSettingsRow() {
        api.answer(ApiServer.CONTENT_LIST, ApiServer.CATEGORIES)
        val fragment = startMain()

        // With no user name stored, the title asks for the connect code; once a name is stored, a
        // new screen shows it instead.
        assertEquals("TV 접속 코드 인증 필요", fragment.title)
        val rows = (0 until fragment.adapter.size()).map { fragment.adapter.get(it) as ListRow }
        assertEquals(listOf("드라마", "기타 영상", "설정"), rows.map { it.headerItem.name })
        val drama = rowItems(rows[0]).map { it as Video }
        assertEquals(listOf("바다의 시간", "서울의 밤"), drama.map { it.title })
        assertEquals("https://www.mediabox.example/background/101.png", drama[0].backgroundImageUrl)
        assertEquals(listOf("TV 연결 방법", "TV 접속코드 입력"), rowItems(rows[2]))

        KwSharedPreference.setUserName(application, "거실 TV")
        assertEquals("거실 TV", startMain().title)
    }

    @Test(timeout = 60000)
    fun contentListErrorsShowTheirToasts() {
        // HTTP 403 gives the fixed HTTP-error toast, not a message from the server.
        api.answerStatus(ApiServer.CONTENT_LIST, 403)
        startMain()
        assertEquals("현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 examplecloud 기술지원을 받으세요.",
            ShadowToast.getTextOfLatestToast())

        // Both -1 and 5 count as failures and show the answer's msg.
        api.answer(ApiServer.CONTENT_LIST, """{"code":-1,"msg":"점검 중입니다."}""")
        startMain()
        assertEquals("점검 중입니다.", ShadowToast.getTextOfLatestToast())

        api.answer(ApiServer.CONTENT_LIST, """{"code":5,"msg":"잠시 후 다시 시도하세요."}""")
        startMain()
        assertEquals("잠시 후 다시 시도하세요.", ShadowToast.getTextOfLatestToast())

        // A body that is not JSON gives the network-error toast.
        api.answer(ApiServer.CONTENT_LIST, "점검 중")
        startMain()
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test(timeout = 60000)
    fun videoClickNeedsACodeThenLogsIn() {
        api.answer(ApiServer.CONTENT_LIST, ApiServer.CATEGORIES)
        val fragment = startMain()
        val started = shadowOf(application)

        // Without a stored connect code the click only shows a toast: no login request is made and
        // no screen starts.
        clickFirstVideo(fragment)
        assertEquals("설정에서 TV 접속코드 입력를 입력 후 시도 바랍니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(api.requested(ApiServer.LOGIN).isEmpty())
        assertNull(started.nextStartedActivity)

        KwSharedPreference.setTvConnectCode(application, "482913")
        // A failed login shows the server's msg and starts nothing.
        api.answer(ApiServer.LOGIN, """{"code":-1,"msg":"등록되지 않은 코드입니다."}""")
        clickFirstVideo(fragment)
        assertEquals("등록되지 않은 코드입니다.", ShadowToast.getTextOfLatestToast())
        assertNull(started.nextStartedActivity)

        api.answer(ApiServer.LOGIN, "")
        clickFirstVideo(fragment)
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())
        assertNull(started.nextStartedActivity)

        // code 1 counts as success, and the first video's detail screen starts.
        api.answer(ApiServer.LOGIN, """{"code":1}""")
        val video = clickFirstVideo(fragment)
        // The login callback starts the screen on its own thread, after it ends the wait.
        waitFor { started.peekNextStartedActivity() != null }
        val intent = started.nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals(video.idx, intent.getParcelableExtra<Video>("VIDEO")!!.idx)
        // The stored code travels as the lcode query parameter of the login request.
        assertEquals("482913", api.requested(ApiServer.LOGIN).last().requestUrl.queryParameter("lcode"))
    }

    @Test
    fun selectedCardLoadsItsBackground() {
        api.answer(ApiServer.CONTENT_LIST, ApiServer.CATEGORIES)
        val fragment = startMain()
        val video = rowItems(fragment.adapter.get(0) as ListRow)[1]
        // Selecting the second card fetches its background image, and ApiServer records that
        // request whatever it answers.
        fragment.onItemViewSelectedListener.onItemSelected(null, video, null, null)
        waitFor { api.requested("/background/102.png").isNotEmpty() }
    }

    @Test
    fun headerIconFollowsTheNameAndAlphaTheSelectLevel() {
        val presenter = IconHeaderItemPresenter()
        val holder = presenter.onCreateViewHolder(FrameLayout(application)) as RowHeaderPresenter.ViewHolder
        fun iconFor(name: String): Int {
            presenter.onBindViewHolder(holder, ListRow(HeaderItem(name), ArrayObjectAdapter()), emptyList())
            val icon = holder.view.findViewById<ImageView>(R.id.header_icon).drawable
            return shadowOf(icon).createdFromResId
        }
        // A known name gets its own icon, and an unknown one falls back to the default icon.
        assertEquals(R.drawable.kiwi_entertainment, iconFor("예능"))
        assertEquals(R.drawable.kiwi_setting, iconFor("설정"))
        assertEquals(R.drawable.kiwi_category_default, iconFor("기타 영상"))

        // Alpha is 0.5 + 0.5 × level: 0.5 unselected, 0.75 at level 0.5 and 1 at level 1.
        assertEquals(0.5f, holder.view.alpha, 0.001f)
        presenter.setSelectLevel(holder, 0.5f)
        assertEquals(0.75f, holder.view.alpha, 0.001f)
        presenter.setSelectLevel(holder, 1f)
        assertEquals(1f, holder.view.alpha, 0.001f)
    }
}

@RunWith(RobolectricTestRunner::class)
class NoServerTest {
    /**
     * This class has no ApiServer rule, so nothing answers the content-list request; the screen
     * still ends with the settings row and shows a network-error toast.
     */
    @Test
    fun startsWithTheSettingsRowAndANetworkErrorToast() {
        val fragment = startMain()
        val lastRow = fragment.adapter.get(fragment.adapter.size() - 1) as ListRow
        assertEquals("설정", lastRow.headerItem.name)
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())
    }
}
