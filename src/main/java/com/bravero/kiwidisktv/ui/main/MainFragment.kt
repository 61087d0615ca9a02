/*
 * Builds the TV home screen: it fetches a content list over HTTP, turns the JSON into categories
 * of videos in the shared VideoRepository, and shows each category as a row, followed by a fixed
 * settings row. mainDataLoad enqueues the request, and the OkHttp callback writes the outcome into
 * m_nCode and m_strErrMsg before it raises the volatile m_bDataLoad flag. The calling thread polls
 * that flag every 50 ms, then runs setupData and shows a toast for any error code. Clicking a
 * video repeats the same enqueue-and-poll pattern against a login endpoint and opens the detail
 * screen on success. Selecting a video loads its background image. Both flows share the same three
 * fields, and each wait clears the flag before the next request reuses it.
 */
package com.bravero.kiwidisktv.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.core.content.ContextCompat
import android.util.DisplayMetrics
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bravero.kiwidisktv.R
import com.bravero.kiwidisktv.presenter.CardItemPresenter
import com.bravero.kiwidisktv.presenter.GridItemPresenter
import com.bravero.kiwidisktv.presenter.IconHeaderItemPresenter
import com.bravero.kiwidisktv.repository.VideoRepository
import com.bravero.kiwidisktv.repository.model.Categories
import com.bravero.kiwidisktv.repository.model.Video
import com.bravero.kiwidisktv.ui.detail.DetailActivity
import com.bravero.kiwidisktv.ui.error.ErrorActivity
import com.bravero.kiwidisktv.ui.exoplayer.ExoPlayerActivity
import com.bravero.kiwidisktv.ui.grid.VerticalGridActivity
import com.bravero.kiwidisktv.ui.guidedstep.GuidedStepActivity
import com.bravero.kiwidisktv.ui.launcher.LaunchersActivity
import com.bravero.kiwidisktv.ui.onboarding.OnboardingActivity
import com.bravero.kiwidisktv.ui.search.SearchActivity
import com.bravero.kiwidisktv.util.KwSharedPreference
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/*
 * Main class to show BrowseFragment with header and rows of videos
 */
class MainFragment : BrowseFragment() {

    /**
     * Set only by prepareBackgroundManager, which runs on the first mainDataLoad call.
     * updateBackground needs it and metrics to be initialized first.
     */
    private lateinit var backgroundManager: BackgroundManager
    /**
     * Passed to Glide's error option in updateBackground. It stays null until
     * prepareBackgroundManager runs.
     */
    private var defaultBackground: Drawable? = null
    /**
     * Screen size in pixels, used as the target size for background bitmaps.
     */
    private lateinit var metrics: DisplayMetrics

    /**
     * Handshake flag. An OkHttp callback thread sets it to true once the outcome fields are
     * written. The polling loop in mainDataLoad or in the click listener reads it and clears it.
     * It is volatile so that the write on the callback thread is seen by the polling thread.
     */
    @Volatile var m_bDataLoad: Boolean = false
    /**
     * Outcome of the last request. 0 is success, 1 is a non-200 HTTP status, 2 is any server code
     * other than 1 or -1, 3 is a transport failure or a body that is not the expected JSON, and 4
     * is server code -1. Codes 2 and 4 show m_strErrMsg.
     */
    var m_nCode: Int = 0
    /**
     * Filled from the msg key and shown for codes 2 and 4. It is never cleared, so it keeps the
     * last message received.
     */
    var m_strErrMsg: String = ""

    /**
     * True only for the first mainDataLoad call, from onActivityCreated. onStart sets it to false,
     * so view, listener and background setup run once, while the list is fetched again on every
     * start.
     */
    private var m_bCreateAction : Boolean = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is the first load. onStart loads again right after, so a fresh launch sends two
        // content requests.
        mainDataLoad()
    }

    override fun onStart() {
        super.onStart()

        // This runs after onActivityCreated, so the saved user name, or the fixed prompt when the
        // name is empty, replaces the browse_title set by setupView.
        val devicename: String = KwSharedPreference.getUserName(activity)
        if( devicename.length > 0 ) {
            setTitle(devicename)
        } else {
            setTitle("TV 접속 코드 인증 필요")
        }

        m_bCreateAction = false
        mainDataLoad()
    }

    private fun mainDataLoad() {
        // A new client is built per call, and the no-cache control makes the response be
        // revalidated with the server instead of served from a cache.
        val client = OkHttpClient()
        val request = Request.Builder().
            cacheControl(
                CacheControl.Builder().
                    noCache().
                    build()).
            url("https://www.examplecloud.example/api/tv/content_list").
            build()
        client.newCall(request).enqueue(object: Callback{
            // Runs on an OkHttp thread. Every branch writes m_nCode, and m_strErrMsg where needed,
            // before setting m_bDataLoad, so the waiting loop reads a finished outcome.
            override fun onResponse(call: Call, response: Response) = try {
                if( response.code() == 200) {
                    m_nCode = 0
                    val objStrSource = response.body()?.string()

                    // JSONObject and the get calls below throw JSONException on malformed text or
                    // a missing key, which ends in the catch as code 3.
                    val jsonobj = JSONObject(objStrSource)
                    val nCode = jsonobj.getInt("code")
                    if( nCode == 1 ) {
                        val videoRep = VideoRepository.instance
                        // The repository is cleared only when the server code is 1. An error
                        // response leaves the previous categories in place, and setupData shows
                        // them again.
                        videoRep.m_arrCategories.clear()

                        val jsonArr = jsonobj.getJSONArray("bravero")
                        val nCount = jsonArr.length()
                        // With nCount 0 the range 0..-1 is empty, so the loop does not run and no
                        // categories are added.
                        for(nIdx in 0..(nCount-1)) {
                            val categories = Categories()
                            val cateObj = jsonArr.getJSONObject(nIdx)
                            val strCateName = cateObj.getString("catename")
                            categories.m_strCategory = strCateName

                            val videoArr = cateObj.getJSONArray("videos")
                            val videoCnt = videoArr.length()
                            for(nIdx2 in 0..(videoCnt-1)) {
                                val video = Video()
                                val videoObj = videoArr.getJSONObject(nIdx2)
                                val nVideoIdx = videoObj.getInt("idx")
                                val strVDesc = videoObj.getString("description")
                                val strVCard = videoObj.getString("card")
                                val strVBG = videoObj.getString("background")
                                val strVTitle = videoObj.getString("title")
                                val strVStudio = videoObj.getString("studio")

                                video.idx = nVideoIdx
                                if( strVBG.length > 0 ) {
                                    video.backgroundImageUrl = "https:$strVBG"
                                } else {
                                    video.backgroundImageUrl = ""
                                }
                                if( strVCard.length > 0 ) {
                                    video.cardImageUrl = "https:$strVCard"
                                } else {
                                    video.cardImageUrl = ""
                                }
                                video.description = strVDesc
                                video.title = strVTitle
                                video.studio = strVStudio
                                categories.m_arrVideo.add(video)
                            }
                            videoRep.m_arrCategories.add(categories)
                        }
                        // Raised only after every category has been added, so setupData sees the
                        // complete list.
                        m_bDataLoad = true
                    } else if( nCode == -1 ) {
                        m_strErrMsg = jsonobj.getString("msg")
                        m_nCode = 4
                        m_bDataLoad = true
                    } else {
                        m_strErrMsg = jsonobj.getString("msg")
                        m_nCode = 2
                        m_bDataLoad = true
                    }
                } else {
                    m_nCode = 1 // 국가별 차단
                    m_bDataLoad = true
                }
            } catch (e: JSONException) {
                m_nCode = 3 // 통신 오류: the body is not the expected JSON
                m_bDataLoad = true
            }

            override fun onFailure(call: Call, e: IOException) {
                m_nCode = 3 // 통신 오류
                m_bDataLoad = true
            }
        })

        // The first call sets up the view, the listeners and the background before the wait
        // starts, so the browse frame exists while the list loads.
        if(m_bCreateAction) {
            prepareBackgroundManager()
            setupView()
            setupListener()
        }

        // 목록 로딩 wait
        while(true) {
            // Polls every 50 ms on the calling thread. The loop ends only when a callback raises
            // the flag; onFailure and the catch both raise it too.
            if(m_bDataLoad) {
                // Cleared before the outcome is handled, so a later request's wait does not see
                // this request's flag.
                m_bDataLoad = false
                // Rows are rebuilt for every outcome. After an error, the repository still holds
                // what the last successful load stored.
                setupData()
                if( m_nCode == 1 ) {
                    Toast.makeText(activity, "현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 examplecloud 기술지원을 받으세요.", Toast.LENGTH_SHORT).show()
                } else if( m_nCode == 2 ) {
                    Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
                } else if( m_nCode == 3 ) {
                    Toast.makeText(activity, "통신 오류 입니다.", Toast.LENGTH_SHORT).show()
                } else if( m_nCode == 4 ) {
                    Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
                }
                break
            }
            Thread.sleep(50)
        }
    }

    private fun prepareBackgroundManager() {
        // Attaches the manager to the activity window. This must run before updateBackground uses
        // backgroundManager and metrics.
        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager.attach(activity.window)
        defaultBackground = ContextCompat.getDrawable(activity, R.drawable.default_background)
        metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
    }

    private fun setupView() {
        badgeDrawable = activity.resources.getDrawable(R.drawable.bravero_main_icon, null)
        title = getString(R.string.browse_title)
        headersState = BrowseFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        // set fastLane (or headers) background color
        brandColor = ContextCompat.getColor(activity, R.color.default_background)
        // set search icon color
        searchAffordanceColor = ContextCompat.getColor(activity, R.color.search_opaque)

        // 아이콘 헤더
        setHeaderPresenterSelector(object : PresenterSelector() {
            // Every header row, whatever its item, gets the same icon header presenter.
            override fun getPresenter(item: Any?): Presenter {
                return IconHeaderItemPresenter()
            }
        })

    }

    private fun setupListener() {
        setOnSearchClickedListener {
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
        }
        onItemViewClickedListener = ItemViewClickedListener()
        onItemViewSelectedListener = ItemViewSelectedListener()
    }

    /**
     * Builds one ListRow per category with header ids 0 to n-1, then a settings row whose id is
     * the category count. With 3 categories the ids are 0, 1, 2 and 3.
     */
    private fun setupData() {
        val videoRep = VideoRepository.instance
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        // 재생 목록
        var nCate = 0
        for(category in videoRep.m_arrCategories) {
            val headerItem = HeaderItem(nCate.toLong(), category.m_strCategory)
            val listRowAdapter = ArrayObjectAdapter(CardItemPresenter())
            val arrVideo = category.m_arrVideo
            if(arrVideo != null) {
                for(avideo in arrVideo) {
                    listRowAdapter.add(avideo)
                }
            }
            rowsAdapter.add(ListRow(headerItem, listRowAdapter))
            nCate++
        }

        // 설정 목록
        val headerItem = HeaderItem(videoRep.m_arrCategories.size.toLong(), "설정")
        // The settings row holds two string items. ItemViewClickedListener matches them by
        // comparing against the same string resources.
        val gridRowAdapter = ArrayObjectAdapter(GridItemPresenter())
        gridRowAdapter.add(getString(R.string.how_to_setting))
        gridRowAdapter.add(getString(R.string.guidedstep_fragment))
        rowsAdapter.add(ListRow(headerItem, gridRowAdapter))

        // Assigning a new adapter replaces all rows at once.
        adapter = rowsAdapter
    }

    private fun updateBackground(uri: String) {
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val options = RequestOptions().centerCrop().error(defaultBackground)
        // The target is sized to the screen in pixels, and centerCrop fills that size. Only a
        // successful bitmap reaches backgroundManager through onResourceReady.
        Glide.with(this).asBitmap().load(uri).apply(options).into(object : SimpleTarget<Bitmap>(width, height) {
            override fun onResourceReady(resource: Bitmap,
                                         transition: Transition<in Bitmap>) {
                backgroundManager.setBitmap(resource)
            }
        })
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                                   rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            // Videos go through the login check before their details open. Strings are compared
            // with resource texts to pick a screen.
            when (item) {
                is Video -> {
                    val strDeviceId = KwSharedPreference.getDeviceId(activity)
                    val strLoginCode = KwSharedPreference.getTvConnectCode(activity)
                    // Stops only when both the device id and the connect code are empty. If either
                    // one is set, the login request is sent.
                    if( strDeviceId.length <= 0 && strLoginCode.length <= 0) {
                        Toast.makeText(activity, "설정에서 TV 접속코드 입력를 입력 후 시도 바랍니다.", Toast.LENGTH_SHORT).show()
                        return@onItemClicked
                    }
                    val client = OkHttpClient()
                    val request = Request.Builder().url("https://www.examplecloud.example/api/tv/login?agent=${strDeviceId}&lcode=${strLoginCode}").build()
                    client.newCall(request).enqueue(object: Callback {
                        // Uses the same outcome codes as the content request. On code 1 the flag
                        // is raised before the detail screen starts, and the clicked Video is
                        // passed as the VIDEO extra.
                        override fun onResponse(call: Call, response: Response) = try {
                            if( response.code() == 200) {
                                m_nCode = 0
                                val objStrSource = response.body()?.string()

                                val jsonobj = JSONObject(objStrSource)
                                val nCode = jsonobj.getInt("code")
                                // DetailActivity is started from the callback thread. m_nCode is
                                // 0, so a success adds no toast after the wait.
                                if( nCode == 1 ) {
                                    m_bDataLoad = true
                                    val intent = Intent(activity, DetailActivity::class.java)
                                    intent.putExtra("VIDEO", item)
                                    startActivity(intent)
                                } else if( nCode == -1 ) {
                                    m_strErrMsg = jsonobj.getString("msg")
                                    m_nCode = 4
                                    m_bDataLoad = true
                                } else {
                                    m_strErrMsg = jsonobj.getString("msg")
                                    m_nCode = 2
                                    m_bDataLoad = true
                                }
                            } else {
                                m_nCode = 1 // 국가별 차단
                                m_bDataLoad = true
                            }
                        } catch (e: JSONException) {
                            m_nCode = 3 // 통신 오류: the body is not the expected JSON
                            m_bDataLoad = true
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            m_nCode = 3 // 통신 오류
                            m_bDataLoad = true
                        }
                    })

                    // 로그인 응답 wait
                    while(true) {
                        // The same wait as in mainDataLoad, but it only shows the outcome and does
                        // not rebuild rows.
                        if(m_bDataLoad) {
                            m_bDataLoad = false
                            if( m_nCode == 1 ) {
                                Toast.makeText(activity, "현재 접속하신 국가에서는 이용하실 수 없습니다. 한국 이외 거주 중인 회원님은 examplecloud 기술지원을 받으세요.", Toast.LENGTH_SHORT).show()
                            } else if( m_nCode == 2 ) {
                                Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
                            } else if( m_nCode == 3 ) {
                                Toast.makeText(activity, "통신 오류 입니다.", Toast.LENGTH_SHORT).show()
                            } else if( m_nCode == 4 ) {
                                Toast.makeText(activity, m_strErrMsg, Toast.LENGTH_SHORT).show()
                            }
                            break
                        }
                        Thread.sleep(50)
                    }

                    // Resets the outcome so an error code left by this attempt is not kept.
                    m_nCode = 0
                }
                is String -> {
                    // Compared by text against string resources. A string that matches none of
                    // them is shown as a toast.
                    if (item == getString(R.string.grid_view)) {
                        val intent = Intent(activity, VerticalGridActivity::class.java)
                        startActivity(intent)
                    } else if (item == getString(R.string.how_to_setting)) {
                        val intent = Intent(activity, OnboardingActivity::class.java)
                        startActivity(intent)
                    } else if( item == getString(R.string.error_fragment)) {
                        val intent = Intent(activity, ErrorActivity::class.java)
                        // Here the matched string itself, not a Video object, is passed as the
                        // VIDEO extra.
                        intent.putExtra("VIDEO", item)
                        startActivity(intent)
                    } else if( item == getString(R.string.guidedstep_fragment)) {
                        val intent = Intent(activity, GuidedStepActivity::class.java)
                        startActivity(intent)
                    } else if( item == getString(R.string.exoplayer)) {
                        val intent = Intent(activity, ExoPlayerActivity::class.java)
                        startActivity(intent)
                    } else if( item == getString(R.string.launcher)) {
                        val intent = Intent(activity, LaunchersActivity::class.java)
                        startActivity(intent)
                    } else {
                        Toast.makeText(activity, item, Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
        }
    }

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                                    rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
            // Only Video items change the background. Selecting a settings string leaves the
            // current background as it is.
            if (item is Video) {
                updateBackground(item.backgroundImageUrl)
            }
        }
    }
}
