/*
 * Shares an image file on the device to QQ as an image-type message. The share runs on the main
 * thread and reports results through the listener held by ShareUtil.
 */
package com.zm.module.share

import android.os.Bundle
import com.tencent.connect.share.QQShare
import com.zm.common.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun shareLocalImageToQQ(localUrl: String) {
    // Without a Tencent instance nothing happens; the instance is read again inside the coroutine,
    // hence the second null-safe call.
    if (ShareUtil.tencent != null) {
        GlobalScope.launch(Dispatchers.Main) {
            val params = Bundle().apply {
                putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE)
                putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, localUrl)
            }
            ShareUtil.tencent?.shareToQQ(BaseActivity.current(), params, ShareUtil.shareListener)
        }
    }
}
