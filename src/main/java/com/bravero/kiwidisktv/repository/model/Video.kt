/*
 * Holds one video's fields as an index and mutable strings, and moves them between screens as a
 * Parcelable: writeToParcel and the Parcel constructor handle the fields in one fixed order, and
 * CREATOR rebuilds instances from that order.
 */
package com.bravero.kiwidisktv.repository.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One video of the service: the list and related-video fields, plus videoUrl, the play link that
 * DetailFragment fills in before PlaybackActivity.
 */
class Video() : Parcelable {
    var idx: Int = 0
    var title: String = ""
    var studio: String = ""
    var description: String = ""
    var backgroundImageUrl: String = ""
    var cardImageUrl: String = ""
    var videoUrl: String = ""

    /**
     * Must read in exactly the order writeToParcel writes; the !! throws on a null string, which a
     * round trip does not produce because every field is a non-null String.
     */
    constructor(parcel: Parcel) : this() {
        idx = parcel.readInt()
        title = parcel.readString()!!
        studio = parcel.readString()!!
        description = parcel.readString()!!
        backgroundImageUrl = parcel.readString()!!
        cardImageUrl = parcel.readString()!!
        videoUrl = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(idx)
        parcel.writeString(title)
        parcel.writeString(studio)
        parcel.writeString(description)
        parcel.writeString(backgroundImageUrl)
        parcel.writeString(cardImageUrl)
        parcel.writeString(videoUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video = Video(parcel)

        override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
    }
}
