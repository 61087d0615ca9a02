package com.bravero.kiwidisktv.ui.launcher

import android.app.Activity

/*
 * Registered so that MainFragment's branch for it compiles; no item on screen opens it.
 */
class LaunchersActivity : Activity()
