/*
 * Sends content to QQ and WeChat through their SDKs: web links, images, bitmaps, text and emoji,
 * and it also opens a WeChat mini program. Remote files are fetched with Glide's blocking
 * submit().get(), so those paths run off the main thread, either on AsyncTask's pool or in
 * GlobalScope coroutines. An image share from a URL first copies the download into a folder under
 * the public Pictures directory, then hands that local path to the QQ or WeChat sender. QQ shares
 * use the lazily created tencent instance and report through shareListener. WeChat shares either
 * build and register a new IWXAPI per request or reuse the cached wxApi from getOrCreateWxApi.
 */
package com.zm.module.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import app.support.base.utils.ContextProvider
import app.support.feature.compress.ImageCompressor
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.connect.share.QQShare
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.zm.common.BaseActivity
import com.zm.common.BaseApplication
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ShareUtil {
    const val QQ_APP_ID = "QQ_APP_ID_PLACEHOLDER"
    /**
     * Thumbnail size for image shares, 100 by 177. The emoji thumbnail and downloadBytes pass
     * THUMB_WIDTH for both sides, which gives 100 by 100.
     */
    const val THUMB_WIDTH = 100
    const val THUMB_HEIGHT = 177

    /**
     * Built on first use with the context from ContextProvider; every QQ share after that reuses
     * this instance.
     */
    val tencent by lazy {
        Tencent.createInstance(QQ_APP_ID, ContextProvider.getContext())
    }
    /**
     * Holds the instance that getOrCreateWxApi creates on its first call; only that method assigns
     * it.
     */
    var wxApi: IWXAPI? = null

    /**
     * Passed to every shareToQQ call; it shows a short toast for cancel, success or error and
     * ignores the response and error details.
     */
    val shareListener: IUiListener = object : IUiListener {
        override fun onCancel() {
            Toast.makeText(ContextProvider.getContext(), "分享取消", Toast.LENGTH_SHORT).show()
        }

        override fun onComplete(response: Any?) {
            Toast.makeText(ContextProvider.getContext(), "分享成功", Toast.LENGTH_SHORT).show()
        }

        override fun onError(error: UiError?) {
            Toast.makeText(ContextProvider.getContext(), "分享错误", Toast.LENGTH_SHORT).show()
        }
    }

    val wechatPackage = "com.tencent.mm"

    /** Ends a share whose image failed to load, so that nothing is sent and the app does not crash. */
    private val dropFailedShare = CoroutineExceptionHandler { _, _ -> }

    fun shareSampleToQQ(url: String) {
        val params = Bundle()
        // Uses the default type with fixed title, summary, target link and image; the url argument
        // is not read.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
        val title = "要分享的标题"
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title)
        val summary = "要分享的摘要"
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary)
        val targetUrl = "http://www.qq.com/news/1.html"
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl)
        val imgUrl = "http://imgcache.qq.com/qzone/space_item/pre/0/66768.gif"
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl)

        tencent?.shareToQQ(BaseActivity.activity, params, shareListener)
    }

    /**
     * Sets no SHARE_TO_QQ_KEY_TYPE; when summary and img are left at their defaults, empty strings
     * go into the bundle as they are.
     */
    fun shareWebLinkToQQ(url: String, title: String, summary: String = "", img: String = "") {
        val params = Bundle()
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title)
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary)
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url)
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, img)
        tencent?.shareToQQ(BaseActivity.activity, params, shareListener)
    }

    /**
     * @param url 网页地址
     * @param title 页面标题
     * @param summary 描述
     * @param img 缩略图地址
     */
    fun shareWebLinkToWx(url: String, title: String, summary: String = "", img: String = "") {
        // Runs on AsyncTask's pool because downloadBytes blocks until Glide finishes the download.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            val msg = WXMediaMessage(webpage)
            msg.title = title
            msg.description = summary
            // The thumbnail is optional: if img is empty, or downloadBytes returns null after a
            // failure, the link is sent without thumbData.
            if (img.isNotEmpty()) {
                downloadBytes(img)?.let {
                    val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                    // Passes 32 * 1024 = 32768 to ImageCompressor.compress along with the decoded
                    // bitmap; its result becomes thumbData.
                    val compressed = ImageCompressor.compress(bitmap, 32 * 1024)
                    msg.thumbData = compressed
                }
            }
            val req = SendMessageToWX.Req()
            // Gives an id such as "webpage" followed by the current time in milliseconds.
            req.transaction = buildTransactionId("webpage")
            req.message = msg
            // WXSceneSession sends the message to a chat.
            req.scene = SendMessageToWX.Req.WXSceneSession
            // Each call creates and registers a new API object instead of using wxApi.
            WXAPIFactory.createWXAPI(BaseApplication.app, "WX_APP_ID_PLACEHOLDER", true).also {
                it.registerApp("WX_APP_ID_PLACEHOLDER")
            }
                .sendReq(req)
        }
    }

    /**
     * @param url 图片地址
     */
    fun shareImageToQQ(url: String) {
        // Launched with no dispatcher, so it runs on Dispatchers.Default, where the blocking
        // download is allowed; a failure in the download or copy is swallowed by dropFailedShare
        // and nothing is shared.
        GlobalScope.launch(dropFailedShare) {
            shareLocalImageToQQ(saveImageToGallery(url))
        }
    }

    /**
     * @param url 图片地址
     */
    fun shareImageToWx(url: String) {
        // Same flow as shareImageToQQ, but the saved path goes to the WeChat sender.
        GlobalScope.launch(dropFailedShare) {
            shareLocalImageToWx(saveImageToGallery(url))
        }
    }

    /**
     * Blocks until Glide downloads the file into its cache, then copies it into the app's Pictures
     * subfolder and returns the copy's absolute path.
     */
    private fun saveImageToGallery(curUrl: String): String {
        val file = BaseActivity.activity.let {
            Glide.with(it)
                .downloadOnly().load(curUrl).submit().get()
        }
        val picDir = File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absoluteFile}/doutu_share_img")
        if (!picDir.exists()) {
            picDir.mkdirs()
        }
        // Picks the extension by whether ".gif" appears anywhere in the URL, so "a.gif?x=1" gives
        // .gif and anything else gives .jpg. The name is the current time in milliseconds.
        val filename = if (curUrl.contains(".gif")) {"${System.currentTimeMillis()}.gif"} else "${System.currentTimeMillis()}.jpg"
        val destFile = File(picDir, filename)

            destFile.createNewFile()
            // Overwrite is true, so two saves in the same millisecond with the same extension
            // leave only the later file.
            file.copyTo(destFile, true)
        return destFile.absolutePath
    }

    fun shareLocalImageToQQ(localUrl: String) {
        // Posts the share to the main thread, so it can be called from the background coroutine in
        // shareImageToQQ.
        GlobalScope.launch(Dispatchers.Main) {
            val params = Bundle()
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE)
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, localUrl)
            tencent?.shareToQQ(BaseActivity.activity, params, shareListener)
        }
    }

    fun shareLocalImageToWx(localUrl: String) {
        // Runs in the background because loading the thumbnail through Glide blocks.
        GlobalScope.launch(dropFailedShare) {
            val imgObj = WXImageObject()
            // WeChat gets the full image by file path; only the thumbnail is embedded as bytes.
            imgObj.setImagePath(localUrl)
            val msg = WXMediaMessage()
            msg.mediaObject = imgObj

            val options = RequestOptions().override(THUMB_WIDTH, THUMB_HEIGHT)
            val thumbFile = BaseActivity.activity.let {
                Glide.with(it)
                    .downloadOnly().load(localUrl).apply(options).submit().get()
            }

            // downloadOnly() ignores the override above, so the decoded file is scaled here.
            val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(thumbFile.absolutePath), THUMB_WIDTH, THUMB_HEIGHT, true)
            // toJpegBytes recycles the scaled bitmap once it is encoded.
            msg.thumbData = toJpegBytes(bitmap)

            val req = SendMessageToWX.Req()
            req.transaction = buildTransactionId("img")
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession
            WXAPIFactory.createWXAPI(BaseApplication.app, "WX_APP_ID_PLACEHOLDER", true).also {
                it.registerApp("WX_APP_ID_PLACEHOLDER")
            }.sendReq(req)
        }
    }

    /**
     * A null type gives just the milliseconds; otherwise the type is the prefix.
     */
    private fun buildTransactionId(type: String?): String {
        return if (type == null)
            System.currentTimeMillis().toString()
        else
            type + System.currentTimeMillis()
    }

    /**
     * Runs on the caller's thread and downloads nothing. The thumbnail is forced to 100 by 177
     * whatever the aspect ratio, so a 1080 by 1920 bitmap is scaled to 100 by 177.
     */
    fun shareBitmapToWx(bmp: Bitmap) {
        val imageObject = WXImageObject(bmp)
        val thumbMsg = WXMediaMessage()
        thumbMsg.mediaObject = imageObject
        val tnb = Bitmap.createScaledBitmap(
            bmp,
            THUMB_WIDTH,
            THUMB_HEIGHT, true
        )
        thumbMsg.thumbData = toJpegBytes(tnb)
        val req = SendMessageToWX.Req()
        req.transaction = buildTransactionId("img")
        req.message = thumbMsg
        req.scene = SendMessageToWX.Req.WXSceneSession
        WXAPIFactory.createWXAPI(BaseApplication.app, "WX_APP_ID_PLACEHOLDER", true).also {
            it.registerApp("WX_APP_ID_PLACEHOLDER")
        }.sendReq(req)
    }

    /**
     * Encodes as JPEG at quality 100 and then recycles the input, so callers must not use that
     * bitmap afterwards.
     */
    fun toJpegBytes(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        return output.toByteArray()
    }

    fun shareTextToWx(text: String) {
        val textObject = WXTextObject()
        textObject.text = text
        val msg = WXMediaMessage()
        msg.mediaObject = textObject
        // The same text is set as both the object text and the description.
        msg.description = text
        val req = SendMessageToWX.Req()
        req.transaction = buildTransactionId("text")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        WXAPIFactory.createWXAPI(BaseApplication.app, "WX_APP_ID_PLACEHOLDER", true).also {
            it.registerApp("WX_APP_ID_PLACEHOLDER")
        }.sendReq(req)
    }

    /**
     * The thumbnail is a 100 by 100 bitmap encoded as PNG. The emoji payload is the raw bytes of
     * the file at picUrl, which are null if the download fails. The bmp argument is not read.
     */
    fun shareEmojiToWX(picUrl: String, bmp: Bitmap) {
        GlobalScope.launch(dropFailedShare) {
            val emojiObject = WXEmojiObject()
            val msg = WXMediaMessage()
            msg.mediaObject = emojiObject
            val options = RequestOptions().override(THUMB_WIDTH, THUMB_WIDTH)
            val thumbBm = BaseActivity.activity.let {
                Glide.with(it)
                    .asBitmap().apply(options).load(picUrl).submit().get()
            }
            val thumbBuffer = encodePng(thumbBm)
            msg.thumbData = thumbBuffer
            emojiObject.emojiData = downloadBytes(picUrl)
            // Only the send is moved to the main thread; all loading has already finished in the
            // outer coroutine.
            GlobalScope.launch(Dispatchers.Main) {
                val req = SendMessageToWX.Req()
                req.transaction = buildTransactionId("emoji")
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession
                // getOrCreateWxApi always returns an instance here, so the non-null assertion
                // holds.
                getOrCreateWxApi()!!.sendReq(req)
            }
        }
    }

    /**
     * Returns the bytes of the file Glide downloaded, or null if any Throwable is thrown along the
     * way.
     */
    private fun downloadBytes(url: String): ByteArray? {
        return try {
            val options = RequestOptions().override(THUMB_WIDTH, THUMB_WIDTH)
            val file = BaseActivity.activity.let {
                Glide.with(it)
                    .downloadOnly()
                    .apply(options)
                    .load(url).submit().get()
            }
            file.readBytes()
        } catch(t: Throwable) {
            null
        }
    }

    private fun encodePng(b: Bitmap): ByteArray {
        val os = ByteArrayOutputStream()
        // PNG is lossless, and Android ignores the quality value of 30 for this format.
        b.compress(Bitmap.CompressFormat.PNG, 30, os)
        os.close()
        return os.toByteArray()
    }

    fun launchMiniProgram(appId: String, path: String) {
        val req = WXLaunchMiniProgram.Req()
        req.userName = appId
        req.path = path
        req.miniprogramType = 0
        getOrCreateWxApi()?.sendReq(req)
    }

    /**
     * Returns the cached instance if there is one; otherwise it creates one, stores it in wxApi
     * and returns it, so later calls get the same object.
     */
    fun getOrCreateWxApi(): IWXAPI? = wxApi ?: kotlin.run {
        WXAPIFactory.createWXAPI(BaseApplication.app, "WX_APP_ID_PLACEHOLDER", true)
            .also {
                wxApi = it
            }
    }

    /**
     * Blocks until the download ends, with a timeout of 60 * 1000 = 60000 ms, so it must not run
     * on the main thread. Unlike downloadBytes, it throws on failure instead of returning null.
     */
    fun downloadFile(url: String): File {
        val options = RequestOptions().timeout(60 * 1000)
        return BaseActivity.activity.let {
            Glide.with(it)
                .downloadOnly()
                .apply(options)
                .load(url).submit().get()
        }
    }
}
