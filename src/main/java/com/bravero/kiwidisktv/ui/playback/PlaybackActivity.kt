/*
 * The fragment is added only on first creation; on a fast-forward key press onKeyDown looks it up
 * in the content view again and calls doFastForward, and every other key goes to the default
 * handling.
 */
package com.bravero.kiwidisktv.ui.playback

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity

/*
 * Hosts PlaybackFragment for the Video in the intent under KEY_VIDEO, and hands it the remote's
 * fast-forward key.
 */
class PlaybackActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PlaybackFragment())
                .commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackFragment
            fragment.doFastForward()
            // Returning true consumes the key, so the default handling never sees it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val KEY_VIDEO = "VIDEO"
    }
}
