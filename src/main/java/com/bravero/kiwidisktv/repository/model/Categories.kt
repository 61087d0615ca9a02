package com.bravero.kiwidisktv.repository.model

/**
 * One row of the browse screen: a category name from content_list and its videos.
 */
class Categories {
    var m_strCategory: String = ""
    var m_arrVideo: ArrayList<Video> = ArrayList()
}
