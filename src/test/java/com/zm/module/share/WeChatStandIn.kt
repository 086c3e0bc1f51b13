// Stand-in for the WeChat app, which these machines lack. Under Robolectric it installs package
// com.tencent.mm with the signature the WeChat SDK checks, so that the SDK really sends, and it
// answers the SDK's provider queries, recording each.
package com.zm.module.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * install() registers this provider under the authority the SDK queries; every query is logged in
 * queries and gets one row back.
 */
class WeChatStandIn : ContentProvider() {
    companion object {
        /** Each provider query: its path, then its selection args. */
        val queries = mutableListOf<List<String?>>()

        /**
         * Called from ShareTestBase.start() before each test.
         */
        fun install() {
            // Reads the SDK's private signature constant by reflection, so the installed package
            // carries the very value the SDK compares against.
            val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
            val info = PackageInfo().apply {
                packageName = ShareUtil.wechatPackage
                signatures = arrayOf(Signature(signature))
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
            // The list lives in the companion object for the whole run, so it is emptied for each
            // test.
            queries.clear()
            Robolectric.setupContentProvider(WeChatStandIn::class.java, "com.tencent.mm.sdk.comm.provider")
        }
    }

    /**
     * Returning true reports the provider as loaded.
     */
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("result")).apply {
            // A null args array leaves only the path in the entry.
            queries += listOf(uri.path) + args.orEmpty()
            // Every query, whatever its path, gets the same single row, with its result column set
            // to 1.
            addRow(arrayOf(1))
        }

    /**
     * The other operations do nothing and return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
