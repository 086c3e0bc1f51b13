// Stand-in for the QQ SDK, which no registry serves: hands a share to the QQ app.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

class Tencent private constructor(val appId: String, val context: Context) {
    companion object {
        const val QQ_PACKAGE = "com.tencent.mobileqq"
        const val SHARE_ACTIVITY = "$QQ_PACKAGE.ShareActivity"

        fun createInstance(appId: String, context: Context) = Tencent(appId, context)
    }

    /** Starts QQ's share activity with the params; the listener hears an error when none takes it. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        val intent = Intent().setClassName(QQ_PACKAGE, SHARE_ACTIVITY).putExtras(params).putExtra("appId", appId)
        if (activity.packageManager.resolveActivity(intent, 0) == null) {
            listener.onError(UiError(-1, "QQ is not installed"))
        } else {
            activity.startActivity(intent)
        }
    }
}
