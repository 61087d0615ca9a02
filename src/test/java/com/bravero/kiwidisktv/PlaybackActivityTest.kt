/*
 * Checks PlaybackFragment on Robolectric's shadow MediaPlayer: startPlayback registers a links
 * answer and media info for the link, starts the activity with a Video whose videoUrl is set, and
 * fires the surface callbacks so playback begins; the tests then drive seeks through the control
 * row, the media key and the media session.
 */
package com.bravero.kiwidisktv

import android.content.Intent
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackControlsRowPresenter
import com.bravero.kiwidisktv.ui.playback.PlaybackActivity
import com.bravero.kiwidisktv.ui.playback.PlaybackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {
    @get:Rule
    val api = ApiServer()

    private val link = "https://www.mediahub.example/media/101/part2.mp4"
    /**
     * Every MediaPlayer created during the test, in creation order; startPlayback treats the last
     * one as the player under test.
     */
    private val players = ArrayList<MediaPlayer>()
    private lateinit var controller: ActivityController<PlaybackActivity>
    private lateinit var fragment: PlaybackFragment

    /**
     * Runs everything queued on the main looper, so posted player work has finished before the
     * next assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Plays the link on Robolectric's media player, the device's stand-in, and returns the player. */
    private fun startPlayback(answer: String = linksJson(link)): MediaPlayer {
        api.answer(ApiServer.DOWNPLAY, answer)
        // Registers the link as media lasting 600000 ms, ten minutes, with a 0 ms preparation
        // delay, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), ShadowMediaPlayer.MediaInfo(600000, 0))
        // Must be set before the activity starts so that the player it creates is captured.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val video = sampleVideo()
        video.videoUrl = link
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra(PlaybackActivity.KEY_VIDEO, video)
        controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackFragment
        // The display creates the video surface.
        val surfaceHolder = shadowOf(fragment.surfaceView).fakeSurfaceHolder
        surfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surfaceHolder) }
        idle()
        return players.last()
    }

    @Test
    fun playsTheLinkAndSeeksInStepsFromButtonsAndKey() {
        val player = startPlayback()
        assertEquals(DataSource.toDataSource(link), shadowOf(player).dataSource)
        assertTrue(player.isPlaying)
        // The fragment fetches the play links once, even though videoUrl is already set.
        assertEquals(1, api.requested(ApiServer.DOWNPLAY).size)

        val row = fragment.adapter.get(0) as PlaybackControlsRow
        val presenter = fragment.adapter.getPresenter(row) as PlaybackControlsRowPresenter
        val actions = row.primaryActionsAdapter
        assertTrue(actions.get(0) is PlaybackControlsRow.RewindAction)
        assertTrue(actions.get(1) is PlaybackControlsRow.PlayPauseAction)
        assertTrue(actions.get(2) is PlaybackControlsRow.FastForwardAction)

        // Each fast-forward or rewind moves 15000 ms: the button goes to 15000, the key to 30000,
        // and rewind back to 15000.
        presenter.onActionClickedListener.onActionClicked(actions.get(2) as PlaybackControlsRow.FastForwardAction)
        idle()
        assertEquals(15000, player.currentPosition)
        // The key goes through PlaybackActivity.onKeyDown rather than through the control row.
        controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        idle()
        assertEquals(30000, player.currentPosition)
        presenter.onActionClickedListener.onActionClicked(actions.get(0) as PlaybackControlsRow.RewindAction)
        idle()
        assertEquals(15000, player.currentPosition)
    }

    @Test(timeout = 60000)
    fun aLinksAnswerThatIsNotJsonShowsANetworkError() {
        // An empty links answer, which is not JSON, gives the network-error toast.
        startPlayback("")
        assertEquals("통신 오류 입니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mediaSessionAndPauseReachThePlayer() {
        val player = startPlayback()
        // What the system calls on the session's callback for a controller's play, pause and seek.
        val field = PlaybackFragment::class.java.getDeclaredField("session")
        field.isAccessible = true
        val session = (field.get(fragment) as MediaSessionCompat).mediaSession as MediaSession
        val handler = MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(session)
        val callback = handler.javaClass.getDeclaredField("mCallback").apply { isAccessible = true }.get(handler) as MediaSession.Callback

        callback.onPause()
        idle()
        assertFalse(player.isPlaying)
        callback.onPlay()
        idle()
        assertTrue(player.isPlaying)
        // Seeking to 42000 ms puts the player exactly there.
        callback.onSeekTo(42000)
        idle()
        assertEquals(42000, player.currentPosition)

        // Pausing the activity itself also stops playback.
        controller.pause()
        assertFalse(player.isPlaying)
    }
}
