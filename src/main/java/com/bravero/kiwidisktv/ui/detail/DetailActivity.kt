package com.bravero.kiwidisktv.ui.detail

import android.app.Activity
import android.os.Bundle

/*
 * Hosts DetailFragment for the Video in the intent under "VIDEO".
 */
class DetailActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, DetailFragment())
                .commit()
        }
    }
}
