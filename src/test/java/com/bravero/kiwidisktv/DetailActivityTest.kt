/*
 * Checks DetailFragment against ApiServer answers: it requests the video's related list and its
 * play links, shows one overview row with a play action per link and a related-videos row, reports
 * each kind of failure as a toast, and starts PlaybackActivity or another DetailActivity from its
 * clicks.
 */
package com.bravero.kiwidisktv

import android.content.Intent
import android.widget.TextView
import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.detail.DetailActivity
import com.bravero.kiwidisktv.ui.detail.DetailFragment
import com.bravero.kiwidisktv.ui.playback.PlaybackActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * idx and title match video 101 of ApiServer.CATEGORIES; videoUrl stays empty, and the detail
 * screen sets it from the chosen link.
 */
fun sampleVideo(): Video {
    val video = Video()
    video.idx = 101
    video.title = "바다의 시간"
    video.studio = "한빛 스튜디오"
    video.description = "작은 항구 마을의 이야기"
    video.cardImageUrl = "https://www.mediabox.example/card/101.png"
    video.backgroundImageUrl = "https://www.mediabox.example/background/101.png"
    return video
}

/**
 * Wraps each link as an object in a code 1 answer: linksJson("a", "b") gives
 * {"code":1,"links":[{"link":"a"},{"link":"b"}]}.
 */
fun linksJson(vararg links: String) =
    """{"code":1,"links":[${links.joinToString(",") { """{"link":"$it"}""" }}]}"""

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule
    val api = ApiServer()

    private val application = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh activity through its whole setup, so its requests and toasts follow
     * the answers registered just before.
     */
    private fun startDetail(): DetailFragment {
        val intent = Intent(application, DetailActivity::class.java).putExtra("VIDEO", sampleVideo())
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        return activity.fragmentManager.findFragmentById(android.R.id.content) as DetailFragment
    }

    private fun actionLabels(row: DetailsOverviewRow): List<String> =
        (0 until row.actionsAdapter.size()).map { (row.actionsAdapter.get(it) as Action).label1.toString() }

    /**
     * A related list of two videos, 102 and 103, in that order.
     */
    private fun answerRelated() {
        api.answer(ApiServer.CONTENT_VIEW, """{"code":1,"bravero":{"videos":[
            ${ApiServer.videoJson(102, "서울의 밤")},${ApiServer.videoJson(103, "산의 노래")}]}}""")
    }

    @Test
    fun showsTheVideoItsActionsAndRelatedVideos() {
        answerRelated()
        api.answer(ApiServer.DOWNPLAY, linksJson("https://www.mediahub.example/media/101.mp4"))
        val fragment = startDetail()

        // The related-list request carries the shown video's idx as its query parameter.
        assertEquals("101", api.requested(ApiServer.CONTENT_VIEW).single().requestUrl.queryParameter("idx"))
        val overview = fragment.adapter.get(0) as DetailsOverviewRow
        // One link gives a single unnumbered play label; the three links below give labels
        // numbered from 1.
        assertEquals(listOf("재생"), actionLabels(overview))
        val related = fragment.adapter.get(1) as ListRow
        assertEquals("관련 동영상", related.headerItem.name)
        assertEquals(listOf("서울의 밤", "산의 노래"), rowItems(related).map { (it as Video).title })

        val view = fragment.view!!
        assertEquals("바다의 시간", view.findViewById<TextView>(R.id.lb_details_description_title).text)
        assertEquals("한빛 스튜디오", view.findViewById<TextView>(R.id.lb_details_description_subtitle).text)
        assertEquals("작은 항구 마을의 이야기", view.findViewById<TextView>(R.id.lb_details_description_body).text)

        // The new answer replaces the old one, and a second detail screen picks it up.
        api.answer(ApiServer.DOWNPLAY, linksJson("a.mp4", "b.mp4", "c.mp4"))
        assertEquals(listOf("재생 1부", "재생 2부", "재생 3부"), actionLabels(startDetail().adapter.get(0) as DetailsOverviewRow))
    }

    @Test(timeout = 60000)
    fun errorsShowTheirToasts() {
        // HTTP 500 from both calls gives the fixed HTTP-error toast.
        api.answerStatus(ApiServer.CONTENT_VIEW, 500)
        api.answerStatus(ApiServer.DOWNPLAY, 500)
        startDetail()
        assertEquals("현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 mediabox 기술지원을 받으세요.",
            ShadowToast.getTextOfLatestToast())

        // code 0 shows the server's msg text as the toast.
        api.answer(ApiServer.CONTENT_VIEW, """{"code":0,"msg":"없는 동영상입니다."}""")
        api.answer(ApiServer.DOWNPLAY, """{"code":0,"msg":"없는 동영상입니다."}""")
        startDetail()
        assertEquals("없는 동영상입니다.", ShadowToast.getTextOfLatestToast())

        // An empty body, which is not JSON, gives the network-error toast.
        api.answer(ApiServer.CONTENT_VIEW, "")
        api.answer(ApiServer.DOWNPLAY, "")
        startDetail()
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())

        answerRelated()
        // With the links call cut off but the related call answered, the toast still appears and
        // the overview row gets no actions.
        api.disconnect(ApiServer.DOWNPLAY)
        val fragment = startDetail()
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, (fragment.adapter.get(0) as DetailsOverviewRow).actionsAdapter.size())
    }

    @Test
    fun actionPlaysItsLinkAndRelatedCardOpensItsDetail() {
        answerRelated()
        api.answer(ApiServer.DOWNPLAY, linksJson("https://www.mediahub.example/1.mp4", "https://www.mediahub.example/2.mp4"))
        val fragment = startDetail()
        val started = shadowOf(application)

        val overview = fragment.adapter.get(0) as DetailsOverviewRow
        val presenter = fragment.adapter.getPresenter(overview) as FullWidthDetailsOverviewRowPresenter
        // Clicking the second action plays the second link: the started intent carries the same
        // video with videoUrl set to that link.
        presenter.onActionClickedListener.onActionClicked(overview.actionsAdapter.get(1) as Action)
        val play = started.nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, play.component!!.className)
        val played = play.getParcelableExtra<Video>(PlaybackActivity.KEY_VIDEO)!!
        assertEquals(101, played.idx)
        assertEquals("https://www.mediahub.example/2.mp4", played.videoUrl)

        val related = rowItems(fragment.adapter.get(1) as ListRow)[1] as Video
        // A related card opens a new detail screen for that card's video, here idx 103.
        fragment.onItemViewClickedListener.onItemClicked(null, related, null, null)
        val detail = started.nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(103, detail.getParcelableExtra<Video>("VIDEO")!!.idx)
    }
}
