/*
 * Passes media-session play, pause and seek requests on to the glue it was built with. When that
 * glue is null, each request is ignored.
 */
package com.bravero.kiwidisktv.ui.playback

import androidx.leanback.media.PlaybackTransportControlGlue
import android.support.v4.media.session.MediaSessionCompat

/**
 * A class to respond to requests by the [MediaSessionCompat] callback.
 */
internal class VideoMediaSessionCallBack (
        private val glue: PlaybackTransportControlGlue<*>?) : MediaSessionCompat.Callback()
{

    override fun onPlay()
    {
        glue?.play()
    }

    override fun onPause()
    {
        glue?.pause()
    }

    override fun onSeekTo(position: Long)
    {
        glue?.seekTo(position)
    }

}
