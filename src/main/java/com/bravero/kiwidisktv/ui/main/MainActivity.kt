/*
 * Starts the app by placing MainFragment into the activity's content view.
 */
package com.bravero.kiwidisktv.ui.main

import android.app.Activity
import android.os.Bundle

/*
 * Launcher activity: hosts MainFragment, the browse screen.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the restored fragment is reused.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, MainFragment())
                .commit()
        }
    }
}
