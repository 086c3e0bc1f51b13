/*
 * Stores the Application in a static field during onCreate and passes it to ContextProvider and
 * ActivityStack, so context() works anywhere after startup; before onCreate it throws.
 */
package com.zm.common

import android.app.Application
import android.content.Context
import app.support.base.utils.ContextProvider
import helper.support.base.foundation.ActivityStack

open class BaseApplication : Application() {
    companion object {
        lateinit var app: BaseApplication

        fun context(): Context = app.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        ContextProvider.init(this)
        ActivityStack.init(this)
    }
}
