/*
 * Shows a details screen for the video passed in the activity intent under "VIDEO". It first
 * fetches related videos, then play links, from a server, and builds a leanback details page with
 * one watch action per link and a row of related video cards. onActivityCreated runs subDataLoad,
 * which waits for the first request, sets the background and then calls playDataLoad. playDataLoad
 * waits for the second request and then builds the rows and the click listener. Both requests
 * share the completion flag, the result code and the error message fields, so they must run one
 * after the other.
 */
package com.bravero.kiwidisktv.ui.detail

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.DetailsFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.core.content.ContextCompat
import android.util.DisplayMetrics
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bravero.kiwidisktv.R
import com.bravero.kiwidisktv.presenter.CardItemPresenter
import com.bravero.kiwidisktv.presenter.DetailOverviewLogoPresenter
import com.bravero.kiwidisktv.presenter.DetailsDescriptionPresenter
import com.bravero.kiwidisktv.repository.VideoRepository
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.playback.PlaybackActivity
import com.bravero.kiwidisktv.util.KwSharedPreference

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Leanback details fragment whose rows are built only after both server replies arrive; the order
 * of steps is set in subDataLoad.
 */
class DetailFragment : DetailsFragment() {
    /**
     * Drawable that Glide falls back to when the background image fails to load; set in
     * prepareBackgroundManager.
     */
    private var defaultBackground: Drawable? = null
    /**
     * Screen size, filled in prepareBackgroundManager and used as the target size of the
     * background bitmap, so it must be set before updateBackground runs.
     */
    private lateinit var metrics: DisplayMetrics
    lateinit var backgroundManager: BackgroundManager

    /**
     * Top-level rows adapter: the details overview row first, then the related videos row.
     */
    private lateinit var mAdapter: ArrayObjectAdapter
    /**
     * The video from the intent, assigned in subDataLoad before any other method reads it.
     */
    private lateinit var video: Video
    @Volatile private var m_bDataLoad = false
    /**
     * Outcome of the latest request: 0 success, 1 HTTP status other than 200, 2 server code other
     * than 1 (text in m_strErrMsg), 3 network failure or unparsable JSON.
     */
    private var m_nCode = 0
    /**
     * Play links in server order; the link at position i is bound to action id i+1.
     */
    private var m_arrLink:ArrayList<String> = ArrayList()
    private var m_strErrMsg = ""

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        subDataLoad()
    }

    private fun subDataLoad() {
        video = activity.intent.getParcelableExtra("VIDEO")
        val idx = video.idx
        val userid = KwSharedPreference.getUserId(activity)
        val deviceId = KwSharedPreference.getDeviceId(activity)
        m_strErrMsg = ""

        val strUrl = "https://www.mediabox.example/api/tv/content_view?agent="+deviceId+"&userid="+userid+"&idx="+idx
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(strUrl)
                .build()
        // enqueue runs the callback on OkHttp's own thread, so results are passed back through
        // fields rather than returned.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                m_nCode = 3
                m_bDataLoad = true
            }

            // Only a 200 status is parsed; the body must be a JSON object with an integer code,
            // where 1 means success.
            override fun onResponse(call: Call, response: Response) = try {
                if(response.code() == 200){
                    m_nCode = 0
                    val responseData = response.body()?.string()
                    val json = JSONObject(responseData)
                    val nCode= json.getInt("code")
                    if(nCode == 1) {
                        val videoRep = VideoRepository.instance
                        // Empties the shared repository list first, so the related row holds only
                        // this video's items.
                        videoRep.m_arrSubVideo.clear()

                        val dict = json.getJSONObject("bravero")
                        val arrVideos = dict.getJSONArray("videos")
                        // A videos array of length 3 gives i = 0, 1, 2; an empty array gives the
                        // range 0..-1, so nothing is added.
                        for (i in 0..arrVideos.length()-1)
                        {
                            val jsonObj = arrVideos.getJSONObject(i)
                            val vidx = jsonObj.getInt("idx")
                            val description = jsonObj.getString("description")
                            val card = jsonObj.getString("card")
                            val background = jsonObj.getString("background")
                            val title = jsonObj.getString("title")
                            val studio = jsonObj.getString("studio")

                            val subvideo = Video()
                            subvideo.idx = vidx
                            subvideo.backgroundImageUrl = "https:"+background
                            subvideo.cardImageUrl = "https:"+card
                            subvideo.description = description
                            subvideo.title = title
                            subvideo.studio = studio
                            videoRep.m_arrSubVideo.add(subvideo)
                        }
                        m_bDataLoad = true
                    }
                    else{
                        // A reply whose code is not 1 supplies its text under msg, shown as a
                        // toast once the wait ends.
                        m_strErrMsg = json.getString("msg")
                        m_nCode = 2
                        m_bDataLoad = true
                    }
                }
                else{
                    m_nCode = 1
                    m_bDataLoad = true
                }
            } catch (e: JSONException) {
                // A body that is not the expected JSON counts as a network failure.
                m_nCode = 3
                m_bDataLoad = true
            }

        })
        // Block until the request callback reports completion
        while (!m_bDataLoad)
        {
            Thread.sleep(50)
        }
        // Reset before playDataLoad starts, since its wait loop reuses the same flag.
        m_bDataLoad = false
        // The background manager and metrics must exist before setupData, because updateBackground
        // uses both.
        prepareBackgroundManager()
        setupData()
        // Each nonzero code gives one toast: 1 a fixed message, 2 the server's msg, 3 a fixed
        // message; code 0 shows nothing.
        if(m_nCode == 1){
            Toast.makeText(activity, "현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 mediabox 기술지원을 받으세요.", Toast.LENGTH_SHORT).show()
        }
        else if(m_nCode == 2){
            Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
        }
        else if(m_nCode == 3){
            Toast.makeText(activity, "통신 오류 입니다.", Toast.LENGTH_SHORT).show()
        }
        // Runs after the related videos are in the repository, because setupView inside it builds
        // the related row from them, and after the toast above, because it overwrites m_nCode.
        playDataLoad()
    }

    /**
     * Fetches the play links for the same idx, waits as subDataLoad does, then builds the page,
     * whose actions depend on how many links were added.
     */
    private fun playDataLoad() {
        val idx = video.idx
        val userid = KwSharedPreference.getUserId(activity)
        val deviceId = KwSharedPreference.getDeviceId(activity)
        m_strErrMsg = ""

        val strUrl = "https://www.mediabox.example/api/tv/downplay?agent="+deviceId+"&userid="+userid+"&idx="+idx
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(strUrl)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                m_nCode = 3
                m_bDataLoad = true
            }

            override fun onResponse(call: Call, response: Response) = try {
                if(response.code() == 200){
                    m_nCode = 0
                    val responseData = response.body()?.string()
                    val json = JSONObject(responseData)
                    val nCode= json.getInt("code")
                    if(nCode == 1) {

                        // Each link object adds its link string to m_arrLink in array order; two
                        // links become actions with ids 1 and 2 in setupDetailsOverviewRow.
                        val arrLinks = json.getJSONArray("links")
                        for (i in 0..arrLinks.length()-1)
                        {
                            val jsonObj = arrLinks.getJSONObject(i)
                            val link = jsonObj.getString("link")
                            m_arrLink.add(link)
                        }
                        m_bDataLoad = true
                    }
                    else{
                        m_strErrMsg = json.getString("msg")
                        m_nCode = 2
                        m_bDataLoad = true
                    }
                }
                else{
                    m_nCode = 1
                    m_bDataLoad = true
                }
            } catch (e: JSONException) {
                // A body that is not the expected JSON counts as a network failure.
                m_nCode = 3
                m_bDataLoad = true
            }

        })
        // Block until the request callback reports completion
        while (!m_bDataLoad)
        {
            Thread.sleep(50)
        }
        m_bDataLoad = false
        // Built after the wait so the action set can be sized from m_arrLink.
        setupView()
        setupListener()
        if(m_nCode == 1){
            Toast.makeText(activity, "현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 mediabox 기술지원을 받으세요.", Toast.LENGTH_SHORT).show()
        }
        else if(m_nCode == 2){
            Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
        }
        else if(m_nCode == 3){
            Toast.makeText(activity, "통신 오류 입니다.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Attaches the leanback background manager to the activity window and records the display size
     * for later bitmap loads.
     */
    private fun prepareBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager.attach(activity.window)
        defaultBackground = ContextCompat.getDrawable(activity,R.drawable.default_background)
        metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
    }

    /**
     * setupAdapter must run first because it creates mAdapter, which the next two calls append to,
     * details row before the related row.
     */
    private fun setupView() {
        setupAdapter()
        setupDetailsOverviewRow()
        setupVideoListRow()
    }

    private fun setupListener() {

        onItemViewClickedListener = ItemViewClickedListener()
    }

    private fun setupAdapter() {
        val detailsHelper = FullWidthDetailsOverviewSharedElementHelper()
        // Uses the shared element name "hero" for the enter transition of the overview image.
        detailsHelper.setSharedElementEnterTransition(activity,"hero")
        val detailsPresenter =
            FullWidthDetailsOverviewRowPresenter(DetailsDescriptionPresenter(),
                DetailOverviewLogoPresenter()
            )
        detailsPresenter.backgroundColor =
            ContextCompat.getColor(activity,R.color.deep_navy)
        // The overview row starts half expanded.
        detailsPresenter.initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
        detailsPresenter.setParticipatingEntranceTransition(false)

        // The entrance transition is held until startEntranceTransition is called from the card
        // image Glide callback.
        prepareEntranceTransition()
        detailsPresenter.setListener(detailsHelper)


        detailsPresenter.setOnActionClickedListener(object: OnActionClickedListener{
            override fun onActionClicked(action: Action?) {
                // Walks every link: an id from 1 to size starts PlaybackActivity with link id-1,
                // so id 2 of three links plays m_arrLink[1]. Larger ids toast the action only on
                // the last pass.
                for(i in 0..m_arrLink.size-1){
                    // Action ids are 1-based link positions
                    if(action!!.getId().toInt() == i+1){
                        video.videoUrl = m_arrLink[i]
                        val intent = Intent(activity, PlaybackActivity::class.java)
                        intent.putExtra("VIDEO",video)
                        startActivity(intent)
                    }
                    // An action that matches no link is shown once, after the last link.
                    else if(i == m_arrLink.size-1 && action.getId().toInt() > m_arrLink.size){
                        Toast.makeText(activity,action.toString(),Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        val presenterSelector = ClassPresenterSelector()

        // Each row class gets its own presenter: the overview row uses detailsPresenter and list
        // rows a plain ListRowPresenter.
        presenterSelector.addClassPresenter(DetailsOverviewRow::class.java, detailsPresenter)
        presenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())
        mAdapter = ArrayObjectAdapter(presenterSelector)
        adapter = mAdapter
    }

    private fun setupDetailsOverviewRow() {

        // The overview row wraps the video itself, which the description presenter renders.
        val row = DetailsOverviewRow(video)

        val requestOptions = RequestOptions()
            .error(R.drawable.default_background)
            .dontAnimate()

        // Loads the card image as a bitmap; onResourceReady sets the overview image and starts the
        // entrance transition.
        Glide.with(this)
            .asBitmap()
            .load(video.cardImageUrl)
            .apply(requestOptions)
            .into(object : SimpleTarget<Bitmap>() {
               override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>) {
                   row.setImageBitmap(activity, resource)
                   startEntranceTransition()
               }
        })

        val actionAdapter = SparseArrayObjectAdapter()
        // One link gives a single action with id 1 and the plain labels; several links give one
        // action per link, ids 1..n, with the part number added to the title. No links gives no
        // actions.
        if(m_arrLink.size == 1){
           actionAdapter.set(1, Action(1, getString(R.string.watch_trailer_1), getString(R.string.watch_trailer_2)))
        }
        else if(m_arrLink.size > 1){
            for(i in 0..m_arrLink.size-1){
                actionAdapter.set(i+1,Action(
                            (i+1).toLong(),
                            getString(R.string.watch_trailer_1) +" " + (i+1) + "부",
                            getString(R.string.watch_trailer_2)))
            }
        }
        row.actionsAdapter = actionAdapter
        mAdapter.add(row)
    }

    /**
     * Builds the related row from the repository list filled in subDataLoad; an empty list still
     * adds the row with its header.
     */
    private fun setupVideoListRow() {
        val instance = VideoRepository.instance
        val header = HeaderItem(0, getString(R.string.related_videos))
        val cardPresenter = CardItemPresenter()

        val adapter = ArrayObjectAdapter(cardPresenter)
        for (movie in instance.m_arrSubVideo) {
            adapter.add(movie)
        }
        val row = ListRow(header, adapter)
        mAdapter.add(row)
    }

    private fun setupData() {
        updateBackground(video.backgroundImageUrl)
    }

    /**
     * An empty URL clears the background; any other URL is fetched center-cropped at the screen
     * width and height taken from metrics.
     */
    private fun updateBackground(uri: String) {
        if (uri.length > 0) {
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            val requestOptions = RequestOptions()
                .centerCrop()
                .error(defaultBackground)

            Glide.with(this)
                .asBitmap()
                .load(uri)
                .apply(requestOptions)
                .into(object : SimpleTarget<Bitmap>(width, height) {
                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>) {
                    // Runs on a successful load and hands the bitmap to the background manager
                    // attached in prepareBackgroundManager.
                    backgroundManager.setBitmap(bitmap)
                }
            })
        } else {
            backgroundManager.clearDrawable()
        }
    }

    /**
     * Opens a new DetailActivity for a clicked related Video, passing it under the same "VIDEO"
     * key this fragment reads; other item types are ignored.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {

            if (item is Video) {
                val intent = Intent(activity, DetailActivity::class.java)
                intent.putExtra("VIDEO", item)
                startActivity(intent)
            }
        }
    }

    companion object {
        const val ACTION_WATCH_TRAILER = 1
        const val ACTION_RENT = 2
        const val ACTION_BUY = 3
    }
}
