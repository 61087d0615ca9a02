package com.bravero.kiwidisktv.repository

import com.bravero.kiwidisktv.repository.model.Categories
import com.bravero.kiwidisktv.repository.model.Video

/**
 * The one shared store of what the screens loaded: MainFragment's categories and DetailFragment's
 * related videos.
 */
class VideoRepository private constructor() {
    val m_arrCategories: ArrayList<Categories> = ArrayList()
    val m_arrSubVideo: ArrayList<Video> = ArrayList()

    companion object {
        val instance: VideoRepository by lazy { VideoRepository() }
    }
}
