/*
 * Checks that each ShareUtil QQ entry starts QQ's share activity with the expected intent extras,
 * relying on the QQ component, HTTP server and crash check that ShareTestBase sets up for every
 * test. Removing that component from the package manager makes a share fail, and the failure must
 * show as an error toast instead of a crash. Image tests serve bytes through the served map and
 * then check the file that QQ is pointed at.
 */
package com.zm.module.share

import android.os.Bundle
import android.os.Environment
import com.tencent.tauth.Tencent
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class QQShareTest : ShareTestBase() {
    /**
     * Waits for and consumes the next intent started for QQ, so each call reads the latest share.
     */
    private fun params(): Bundle = started(Tencent.QQ_PACKAGE).extras!!

    /**
     * Only the keys in expected are compared; other extras in the bundle are ignored, and a key
     * that is absent reads as null and fails.
     */
    private fun assertParams(expected: Map<String, Any>, params: Bundle) =
        assertEquals(expected, expected.mapValues { params.get(it.key) })

    /** Downloads [name] off the main thread, as the app must. */
    private fun download(name: String): File =
        Executors.newSingleThreadExecutor().submit(Callable { ShareUtil.downloadFile(url(name)) }).get()

    @Test
    fun sampleNewsReachesQQ() {
        // The sample share must send the same fixed params whatever text it is given.
        ShareUtil.shareSampleToQQ("ignored")
        assertParams(mapOf("req_type" to 1, "title" to "要分享的标题", "summary" to "要分享的摘要",
            "targetUrl" to "http://www.qq.com/news/1.html",
            "imageUrl" to "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif"), params())
    }

    @Test
    fun webLinkReachesQQ() {
        ShareUtil.shareWebLinkToQQ("http://example.com/p", "Title", "Summary", "http://example.com/i.png")
        assertParams(mapOf("title" to "Title", "summary" to "Summary", "targetUrl" to "http://example.com/p",
            "imageUrl" to "http://example.com/i.png"), params())
    }

    @Test
    fun localImageReachesQQFromBothEntries() {
        ShareUtil.shareLocalImageToQQ("/sdcard/a.jpg")
        assertParams(mapOf("req_type" to 5, "imageLocalUrl" to "/sdcard/a.jpg"), params())
        // The package-level entry must build the same params as ShareUtil's.
        shareLocalImageToQQ("/sdcard/b.jpg")
        assertParams(mapOf("req_type" to 5, "imageLocalUrl" to "/sdcard/b.jpg"), params())
        // With QQ's activity gone, resolveActivity finds nothing and the share reports an error.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).removeActivity(qq)
        ShareUtil.shareLocalImageToQQ("/sdcard/a.jpg")
        // The toast may be posted later, so await idles the main looper until it appears.
        assertEquals("分享错误", await { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun downloadedImageIsCopiedToPicturesNamedByItsUrl() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "doutu_share_img")
        served["a.gif"] = byteArrayOf(1, 2, 3)
        served["b.png"] = byteArrayOf(4, 5)
        // The 404 share comes first: it must not crash the app, which stop() checks, and must not
        // start QQ, or the loop below would read its intent in place of the real one.
        ShareUtil.shareImageToQQ(url("missing.jpg"))
        // a.gif is expected to keep its .gif extension, while b.png is expected as a .jpg file.
        for ((name, extension) in listOf("a.gif" to "gif", "b.png" to "jpg")) {
            ShareUtil.shareImageToQQ(url(name))
            val copy = File(params().getString("imageLocalUrl")!!)
            // Comparing pairs checks both the folder and the extension in one assertion and shows
            // both on failure.
            assertEquals(dir.absoluteFile to extension, copy.parentFile to copy.extension)
            assertArrayEquals(served[name], copy.readBytes())
        }
    }

    @Test
    fun downloadFileGivesTheServedBytesOrThrows() {
        served["f.bin"] = byteArrayOf(9, 8, 7)
        assertArrayEquals(served["f.bin"], download("f.bin").readBytes())
        // download runs through an executor, so the 404 failure arrives wrapped in
        // ExecutionException from get().
        assertThrows(ExecutionException::class.java) { download("missing.bin") }
    }

    @Test
    fun listenerToastsEachOutcomeAndQQMissingIsAnError() {
        // The listener is called directly, and each outcome must show its own toast.
        ShareUtil.shareListener.onCancel()
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast())
        ShareUtil.shareListener.onComplete(null)
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
        // This is the same QQ removal as above, reached here through the web link entry.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).removeActivity(qq)
        ShareUtil.shareWebLinkToQQ("http://example.com/p", "Title")
        // The success toast stays the latest until the error toast shows, so takeIf keeps await
        // polling until the error text appears.
        assertEquals("分享错误", await { ShadowToast.getTextOfLatestToast().takeIf { it == "分享错误" } })
    }
}
