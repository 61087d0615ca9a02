/*
 * Plays a video in a Leanback video fragment and asks a server for the video's play links.
 * onCreate reads the Video from the activity intent and builds a first transport glue on its URL.
 * playDataLoad then sends an OkHttp request and waits on the volatile m_bDataLoad flag, which the
 * callback thread sets; m_nCode carries the outcome. After the wait, setupView swaps in a glue
 * with rewind, play/pause and fast-forward buttons plus a media session, and a toast reports any
 * error code.
 */
package com.bravero.kiwidisktv.ui.playback

import android.net.Uri
import android.os.Bundle
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.MediaPlayerAdapter
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ControlButtonPresenterSelector
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackControlsRowPresenter
import android.support.v4.media.session.MediaSessionCompat
import android.widget.Toast
import com.bravero.kiwidisktv.presenter.DetailsDescriptionPresenter
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.util.KwSharedPreference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

private const val TAG = "PlaybackFragment"

class PlaybackFragment : VideoSupportFragment() {

    /**
     * Written on the OkHttp callback thread and polled by playDataLoad. Volatile so the polling
     * thread sees the write.
     */
    @Volatile private var m_bDataLoad = false
    private var session: MediaSessionCompat? = null
    /**
     * Outcome of the request: 0 success, 1 HTTP status other than 200, 2 server code other than 1
     * (text in m_strErrMsg), 3 I/O failure or malformed JSON.
     */
    private var m_nCode = 0
    /**
     * Receives the link field of each entry in the response's links array.
     */
    private var m_arrLink = ArrayList<String>()
    private var m_strErrMsg = ""
    private lateinit var video: Video
    private lateinit var transportControlGlue: PlaybackTransportControlGlue<MediaPlayerAdapter>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters: setupDefaultView and playDataLoad both read video, which setupData
        // assigns.
        setupData()
        setupDefaultView()
        playDataLoad()

    }

    // Requests the play links and blocks until the response has been handled
    private fun playDataLoad()
    {
        val idx = video.idx

        val userId = KwSharedPreference.getUserId(requireContext())
        val deviceId = KwSharedPreference.getDeviceId(requireContext())

        // Cleared so a message from an earlier request is not reused.
        m_strErrMsg = ""

        // The query is built from the stored device id and user id and from the video's idx.
        val url = "https://www.mediahub.example/api/tv/downplay?" +
                "agent="+deviceId+
                "&userid="+userId+
                "&idx="+idx;

        val client = OkHttpClient()

        val request = Request.Builder().url(url).build()
        // enqueue runs the callback on an OkHttp worker thread. Each handled outcome below ends by
        // setting m_bDataLoad so the wait loop can exit.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                    m_nCode = 3
                    m_bDataLoad = true
            }

            override fun onResponse(call: Call, response: Response) = try {

                // The body is parsed only on status 200; any other status becomes code 1.
                if(response.code() == 200)
                {
                    m_nCode = 0
                    val jsonData = response.body()?.string()
                    val jsonObject = JSONObject(jsonData)

                    val nCodeConnect = jsonObject.getInt("code")
                    // Server code 1 means success. For example, links [{link:"a"},{link:"b"}]
                    // appends two strings.
                    if(nCodeConnect==1)
                    {
                        val jsonLinks = jsonObject.getJSONArray("links")
                        val nCount = jsonLinks.length()

                        for (i in 0 until nCount) {
                            val subObject = jsonLinks.getJSONObject(i)
                            val strLink = subObject.getString("link")
                            m_arrLink.add(strLink)
                        }

                        m_bDataLoad = true
                    }
                    else
                    {
                        // Any other server code keeps the server's msg for the code-2 toast.
                        m_strErrMsg = jsonObject.getString("msg")
                        m_nCode = 2
                        m_bDataLoad = true
                    }
                }
                else {
                    m_nCode = 1
                    m_bDataLoad = true
                }
            } catch (e: JSONException) {
                // A body that is not the expected JSON counts as a network failure.
                m_nCode = 3
                m_bDataLoad = true
            }
        })

        // Polls every 50 ms until the callback flips the flag, so setupView and the toast only run
        // once the outcome is known.
        while (!m_bDataLoad)
            Thread.sleep(50)
        // Reset so that a later call waits for its own response.
        m_bDataLoad = false

        // setupView runs whatever the result code is.
        setupView()

        // Code 0 shows no toast. Codes 1 and 3 use fixed texts, and code 2 uses the server
        // message.
        if(m_nCode==1)
            Toast.makeText(activity, "현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 mediahub 기술지원을 받으세요.", Toast.LENGTH_SHORT).show()
        else if(m_nCode==2)
            Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
        else if(m_nCode==3)
            Toast.makeText(activity, "통신 오류 입니다.", Toast.LENGTH_SHORT).show()

    }

    override fun onPause() {
        super.onPause()
        transportControlGlue.pause()

    }

    private fun setupData() {

        // The hosting activity's intent must carry a Video under PlaybackActivity.KEY_VIDEO. A
        // null extra fails at this assignment to the non-null property.
        val intent = activity!!.intent
        video = intent.getParcelableExtra(PlaybackActivity.KEY_VIDEO)
    }

    private fun setupDefaultView()
    {
        // This first player plays video.videoUrl directly, before the play-link request is made.
        val playerAdapter = MediaPlayerAdapter(activity)
        playerAdapter.setRepeatAction(PlaybackControlsRow.RepeatAction.INDEX_NONE)

        transportControlGlue = PlaybackTransportControlGlue(activity, playerAdapter)
        transportControlGlue.host = VideoSupportFragmentGlueHost(this)
        transportControlGlue.title = video.title
        transportControlGlue.subtitle = video.description
        // Playback starts on its own once the adapter reports that the source is prepared.
        transportControlGlue.playWhenPrepared()
        playerAdapter.setDataSource(Uri.parse(video.videoUrl))

    }

    private fun setupView() {

        // Row for the primary action
        val rewindAction = PlaybackControlsRow.RewindAction(activity)
        val fastforwardAction = PlaybackControlsRow.FastForwardAction(activity)
        val playPauseAction = PlaybackControlsRow.PlayPauseAction(activity)

        val primaryActionsAdapter = ArrayObjectAdapter(ControlButtonPresenterSelector())
        primaryActionsAdapter.add(rewindAction)
        primaryActionsAdapter.add(playPauseAction)
        primaryActionsAdapter.add(fastforwardAction)



        val playbackControlsRow = PlaybackControlsRow()
        // A custom controls row carrying the three primary actions above.
        playbackControlsRow.setPrimaryActionsAdapter(primaryActionsAdapter)

        val playerAdapter = MediaPlayerAdapter(activity)
        playerAdapter.setRepeatAction(PlaybackControlsRow.RepeatAction.INDEX_NONE)


        // Replaces the glue built in setupDefaultView, whose player is released first. onPause,
        // doFastForward and the session callback then act on this glue.
        transportControlGlue.playerAdapter.release()
        transportControlGlue = PlaybackTransportControlGlue(activity, playerAdapter)
        transportControlGlue.host = VideoSupportFragmentGlueHost(this)
        transportControlGlue.host.setPlaybackRow(playbackControlsRow)

        val rowPresenter = PlaybackControlsRowPresenter(DetailsDescriptionPresenter())
        // Rewind and fast-forward seek 15000 ms from the current position. For example, at 60000
        // ms rewind seeks to 45000 and fast-forward to 75000.
        rowPresenter.onActionClickedListener = OnActionClickedListener { action ->
            if (action == rewindAction)
            {
                var position = transportControlGlue.currentPosition
                position -= 15000
                transportControlGlue.seekTo(position)
            }
            else if (action == fastforwardAction)
            {
                var position = transportControlGlue.currentPosition
                position += 15000
                transportControlGlue.seekTo(position)
            }
            else if (action == playPauseAction )
            {
                transportControlGlue.isPlaying
            }
        }

        transportControlGlue.host.setPlaybackRowPresenter(rowPresenter)

        transportControlGlue.title = video.title
        transportControlGlue.subtitle = video.description
        transportControlGlue.playWhenPrepared()
        playerAdapter.setDataSource(Uri.parse(video.videoUrl))

        // The session forwards play, pause and seek requests to the new glue. It is stored in the
        // field so that onDestroy can release it.
        val session = MediaSessionCompat(context, TAG)
        session.setActive(true)
        session.setCallback(VideoMediaSessionCallBack(transportControlGlue))
        this.session = session

    }

    override fun onDestroy() {
        super.onDestroy()
        session?.release()
    }

    /**
     * Performs the same 15-second forward seek as the on-screen button. For example, 30000 ms
     * becomes 45000 ms.
     */
    fun doFastForward()
    {
        var position = transportControlGlue.currentPosition
        position += 15000
        transportControlGlue.seekTo(position)
    }

}
