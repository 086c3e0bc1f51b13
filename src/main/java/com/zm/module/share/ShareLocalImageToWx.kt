/*
 * Sends a local image to the WeChat share-image activity through a system chooser, started from
 * the current activity on the main thread. The file path is first turned into a URI that suits the
 * platform version. Any exception while building that URI ends the share quietly.
 */
package com.zm.module.share

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import helper.support.base.foundation.ActivityStack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

internal fun shareLocalImageToWx(localUrl: String) {
    GlobalScope.launch(Dispatchers.Main) {
        val intent = Intent()
        val comp = ComponentName(
            ShareUtil.wechatPackage,
            "com.tencent.mm.ui.tools.ShareImgUI"
        )
        intent.component = comp
        intent.action = Intent.ACTION_SEND
        intent.type = "image/*"
        var imageUri: Uri?
        try {
            imageUri =
                if (ActivityStack.currentActivity()?.applicationInfo?.targetSdkVersion!! >= Build.VERSION_CODES.N
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ) {
                    Uri.parse(
                        MediaStore.Images.Media.insertImage(
                            ActivityStack.currentActivity()?.contentResolver,
                            localUrl, "share", null
                        )
                    )
                } else {
                    Uri.fromFile(File(localUrl))
                }
        } catch (e: Exception) {
            // With no image to share, the chooser is not opened.
            return@launch
        }
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ActivityStack.currentActivity()?.startActivity(Intent.createChooser(intent, "Share"))
    }
}
