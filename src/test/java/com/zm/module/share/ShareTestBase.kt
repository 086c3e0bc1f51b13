/*
 * Before each test, start() launches an HTTP server on a port the system picks and swaps the
 * default uncaught-exception handler for one that records crashes. It also installs WeChatStandIn
 * and QQ's share component, clears ShareUtil's WeChat API and sets up a BaseActivity, which
 * resumes and becomes BaseActivity.current(). Shares may finish on other threads or in work posted
 * to the main looper, so tests read results through await and started, which poll for up to a
 * minute and fail at once on a recorded crash. stop() undoes the setup and fails the test if any
 * thread crashed, even when its assertions passed.
 */
package com.zm.module.share

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import com.bumptech.glide.Glide
import com.sun.net.httpserver.HttpServer
import com.tencent.tauth.Tencent
import com.zm.common.BaseActivity
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app and a BaseActivity, installs WeChat and QQ, and serves images on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class ShareTestBase {
    /**
     * Keyed by request path without its leading slash; a name that is not in the map is answered
     * with 404 and no body.
     */
    val served = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port; url() reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val qq = ComponentName(Tencent.QQ_PACKAGE, Tencent.SHARE_ACTIVITY)
    /** What reached a thread's uncaught-exception handler: on a device, each would end the app. */
    private val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
    /**
     * Read when the test object is built, before start() replaces it, so stop() can put it back.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            val body = served[exchange.requestURI.path.drop(1)]
            // A length of -1 tells HttpServer to send no body, which the 404 needs.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        // A throw on any thread that has no handler of its own lands here instead of ending the
        // process.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        WeChatStandIn.install()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(qq)
        // Cleared so that no test uses an API object created under an earlier test.
        ShareUtil.wxApi = null
        // setup() runs create, start and resume, so BaseActivity.onResume makes this activity the
        // one current() returns.
        Robolectric.buildActivity(BaseActivity::class.java).setup()
    }

    @After
    fun stop() {
        server.stop(0)
        // Resets Glide's singleton so the next test starts with a fresh one.
        Glide.tearDown()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Runs last, so a crash fails the test only after the server and the handler are restored.
        assertNoCrash()
    }

    /**
     * Only the first crash is rethrown, as the cause of the AssertionError.
     */
    private fun assertNoCrash() = crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }

    /** Polls until [result] gives a value, running the main looper before each poll if [idle]. */
    fun <T> await(idle: Boolean = true, result: () -> T?): T {
        // The deadline is 60 seconds from the first poll; past it, check throws
        // IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // Idling runs the work posted to the main looper, such as toasts, before the result is
            // read.
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            assertNoCrash()
            result()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The next activity started for [pkg], once one is. */
    fun started(pkg: String): Intent = await {
        // nextStartedActivity removes each intent it returns, so intents for other packages are
        // dropped during the search; the sequence ends at the first null, and await then polls
        // again. An intent matches if its package is pkg or its component's package is pkg.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .firstOrNull { it.`package` == pkg || it.component?.packageName == pkg }
    }

    /** A w x h noisy image: random pixels, so that its JPEG stays large. */
    fun noisy(w: Int, h: Int): Bitmap {
        // A fixed seed gives the same pixels every run.
        val random = java.util.Random(7)
        // Or-ing in 0xff shl 24 makes every pixel fully opaque.
        return Bitmap.createBitmap(IntArray(w * h) { random.nextInt() or (0xff shl 24) }, w, h, Bitmap.Config.ARGB_8888)
    }

    fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}
