/*
 * Records each BaseActivity as it resumes, so current() gives the one resumed last; calling it
 * before any resume throws, since the field is lateinit.
 */
package com.zm.common

import android.app.Activity

open class BaseActivity : Activity() {
    companion object {
        /**
         * The BaseActivity now on screen.
         */
        lateinit var activity: BaseActivity

        fun current(): Activity = activity
    }

    override fun onResume() {
        super.onResume()
        activity = this
    }
}
