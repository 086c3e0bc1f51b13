// Stand-in for the app's support library app.support.base, which no registry serves.
package app.support.base.utils

import android.content.Context

object ContextProvider {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context
}
