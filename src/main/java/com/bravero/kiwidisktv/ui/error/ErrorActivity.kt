package com.bravero.kiwidisktv.ui.error

import android.app.Activity

/*
 * Registered so that MainFragment's branch for it compiles; no item on screen opens it.
 */
class ErrorActivity : Activity()
