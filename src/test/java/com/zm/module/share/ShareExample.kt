/*
 * Reads each share back from the intent that ShareTestBase captured: WeChat's extras are rebuilt
 * into a SendMessageToWX.Req to reach the scene and text, and QQ's extras are printed key by key
 * in sorted order, so the output is the same every run.
 */
package com.zm.module.share

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.tauth.Tencent
import org.junit.Test

/** The example: shares a text to WeChat and a link to QQ, then prints what each app received. */
class ShareExample : ShareTestBase() {
    @Test
    fun run() {
        ShareUtil.shareTextToWx("Hello from the share module")
        val wx = SendMessageToWX.Req(started(ShareUtil.wechatPackage).extras)
        println("WeChat received a text to scene ${wx.scene}: ${(wx.message.mediaObject as WXTextObject).text}")

        ShareUtil.shareWebLinkToQQ("https://example.com/news/1", "A news link", "Read this")
        val qq = started(Tencent.QQ_PACKAGE).extras!!
        println("QQ received: " + qq.keySet().sorted().joinToString { "$it=${qq.get(it)}" })
    }
}
