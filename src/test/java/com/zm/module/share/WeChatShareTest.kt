/*
 * Reads each WeChat share back by rebuilding a SendMessageToWX.Req from the extras of the next
 * intent started for WeChat's package, which WeChatStandIn's package and provider let the SDK
 * send. The tests check the media object's type and content, and the thumbnail's format, byte
 * limit and size. Where a failing input is tried, it goes first, so stop() catches any crash it
 * causes and any intent it starts would be read in place of the good one.
 */
package com.zm.module.share

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Looper
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WeChatShareTest : ShareTestBase() {
    /**
     * Waits for and consumes the next WeChat intent, so call it once per share.
     */
    private fun req() = SendMessageToWX.Req(started(ShareUtil.wechatPackage).extras)

    /** Decodes [bytes], checks they are an image of [format] and returns it. */
    private fun image(bytes: ByteArray, format: Bitmap.CompressFormat): Bitmap {
        // Checks only the first byte: 0x89 opens a PNG file and 0xFF a JPEG file.
        val magic = if (format == Bitmap.CompressFormat.PNG) 0x89.toByte() else 0xFF.toByte()
        assertEquals(magic, bytes[0])
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Thumbnails checked through this helper are expected as JPEG; the emoji test checks its PNG
     * thumbnail separately.
     */
    private fun assertThumbnail(req: SendMessageToWX.Req, width: Int, height: Int) {
        val thumb = image(req.message.thumbData, Bitmap.CompressFormat.JPEG)
        assertEquals(width to height, thumb.width to thumb.height)
    }

    /**
     * Writes a fresh 1080 x 1920 noisy JPEG into the cache dir on each call, so the test gets a
     * large file of known size.
     */
    private fun localPhoto() = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg")
        .apply { writeBytes(jpeg(noisy(1080, 1920))) }

    @Test
    fun textReachesTheChat() {
        ShareUtil.shareTextToWx("hello")
        val req = req()
        assertEquals("hello", (req.message.mediaObject as WXTextObject).text)
        // With no scene chosen, the text goes to a chat session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
    }

    @Test
    fun webLinkThumbnailIsThePhotoCompressedWithin32K() {
        // A large noisy photo, so its JPEG is far over 32 KB and must be shrunk to become the
        // thumbnail.
        served["photo.jpg"] = jpeg(noisy(1080, 1920))
        ShareUtil.shareWebLinkToWx("http://example.com/p", "Title", "Summary", url("photo.jpg"))
        val req = req()
        assertEquals("http://example.com/p", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("Title" to "Summary", req.message.title to req.message.description)
        // 32 * 1024 = 32768 bytes is the most the thumbnail may take.
        assertTrue(req.message.thumbData.size <= 32 * 1024)
        val thumb = image(req.message.thumbData, Bitmap.CompressFormat.JPEG)
        // Shrinking must keep the photo's shape: 1080 / 1920 = 0.5625, within 0.01.
        assertEquals(1080f / 1920, thumb.width.toFloat() / thumb.height, 0.01f)
    }

    @Test
    fun webLinkGoesWithoutThumbnailWhenImageIsEmptyOrFails() {
        // With no img given there is nothing to download, and the message goes without thumbData.
        ShareUtil.shareWebLinkToWx("http://example.com/a", "A")
        assertNull(req().message.thumbData)
        // A 404 image must not stop the link: the link still goes with its title and no thumbnail.
        ShareUtil.shareWebLinkToWx("http://example.com/b", "B", img = url("missing.jpg"))
        val req = req()
        assertEquals("B", req.message.title)
        assertNull(req.message.thumbData)
    }

    @Test
    fun downloadedImageIsCopiedAndSentWithThumbnail() {
        served["pic.jpg"] = jpeg(noisy(300, 300))
        // The 404 share comes first; it must neither crash nor start WeChat.
        ShareUtil.shareImageToWx(url("missing.jpg"))
        ShareUtil.shareImageToWx(url("pic.jpg"))
        val req = req()
        val path = (req.message.mediaObject as WXImageObject).imagePath
        // The path is the failure message, so a wrong folder shows up in the report.
        assertTrue(path, path.contains("/doutu_share_img/"))
        assertArrayEquals(served["pic.jpg"], File(path).readBytes())
        // A 300 x 300 image still yields a 100 x 177 thumbnail, so the thumbnail's size is fixed
        // rather than taken from the image's shape.
        assertThumbnail(req, 100, 177)
    }

    @Test
    fun localPhotoIsSentWithThumbnailScaledTo100x177() {
        val photo = localPhoto()
        // A path with no file behind it must neither crash nor start WeChat.
        ShareUtil.shareLocalImageToWx(File(photo.parentFile, "missing.jpg").path)
        ShareUtil.shareLocalImageToWx(photo.path)
        val req = req()
        // The local file is sent by its own path, not by a copy.
        assertEquals(photo.path, (req.message.mediaObject as WXImageObject).imagePath)
        assertThumbnail(req, 100, 177)
    }

    @Test
    fun bitmapIsSentWithJpegThumbnailAndLeftUnrecycled() {
        val bmp = noisy(60, 40)
        ShareUtil.shareBitmapToWx(bmp)
        val req = req()
        val sent = (req.message.mediaObject as WXImageObject).imageData
        // The sent JPEG keeps the bitmap's size, 60 px wide.
        assertEquals(60, image(sent, Bitmap.CompressFormat.JPEG).width)
        // Even a 60 x 40 bitmap gets the fixed 100 x 177 thumbnail.
        assertThumbnail(req, 100, 177)
        // The caller's bitmap must stay usable after the share, unlike with toJpegBytes below.
        assertFalse(bmp.isRecycled)
    }

    @Test
    fun toJpegBytesEncodesAndRecycles() {
        val bmp = noisy(30, 20)
        val bytes = ShareUtil.toJpegBytes(bmp)
        // toJpegBytes recycles its input, so the caller may not use the bitmap afterwards.
        assertTrue(bmp.isRecycled)
        assertEquals(30, image(bytes, Bitmap.CompressFormat.JPEG).width)
    }

    @Test
    fun emojiCarriesDownloadedBytesAndPngThumbnailFromTheMainLooper() {
        served["e.jpg"] = jpeg(noisy(300, 300))
        // The 404 comes first, and each call passes a 1 x 1 bitmap as the thumbnail source.
        ShareUtil.shareEmojiToWX(url("missing.jpg"), noisy(1, 1))
        ShareUtil.shareEmojiToWX(url("e.jpg"), noisy(1, 1))
        val looper = shadowOf(Looper.getMainLooper())
        // idle = false lets each poll first check that nothing has started before the main looper
        // runs, which proves the intent comes from work posted to the main looper.
        val intent = await(idle = false) {
            assertNull("sent off the main looper", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
            looper.idle()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        val req = SendMessageToWX.Req(intent.extras)
        // The downloaded bytes must go into the emoji unchanged.
        assertArrayEquals(served["e.jpg"], (req.message.mediaObject as WXEmojiObject).emojiData)
        val thumb = image(req.message.thumbData, Bitmap.CompressFormat.PNG)
        // The 1 x 1 bitmap comes back as a 100 x 100 PNG thumbnail.
        assertEquals(100 to 100, thumb.width to thumb.height)
    }

    @Test
    fun miniProgramLaunchReachesWeChatThroughOneCachedApi() {
        // Both calls must return the same object, so the API is created once and then reused.
        assertSame(ShareUtil.getOrCreateWxApi(), ShareUtil.getOrCreateWxApi())
        ShareUtil.launchMiniProgram("gh_app", "pages/index")
        // Each recorded query is its path followed by its selection args, so subList(2, 4) takes
        // the second and third args; exactly one query may hit this path.
        val query = WeChatStandIn.queries.single { it[0] == "/launchWXMiniprogram" }
        assertEquals(listOf("gh_app", "pages/index"), query.subList(2, 4))
    }

    @Test
    fun internalLocalImageShareOpensChooserForShareImgUI() {
        // Targets M, so the file itself goes: MediaStore's insert needs ImageDecoder, which Robolectric runs only natively,
        // and its native runtime has no Linux Arm build.
        RuntimeEnvironment.getApplication().applicationInfo.targetSdkVersion = Build.VERSION_CODES.M
        val photo = localPhoto()
        // The package-level entry opens a chooser around an explicit SEND to WeChat's share screen
        // instead of going through the SDK.
        shareLocalImageToWx(photo.path)
        val chooser = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(ComponentName(ShareUtil.wechatPackage, "com.tencent.mm.ui.tools.ShareImgUI"), send.component)
        assertEquals(Intent.ACTION_SEND to "image/*", send.action to send.type)
        // Because the app targets M, the stream is the plain file Uri of the photo.
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
