/*
 * Runs the CRM server from stubs/crm as a separate Java process on a free local port, with the
 * expected token as an argument. It then drives WebViewActivity's Native bridge methods crmPost
 * and uploadDoc through reflection. Each call waits until the activity evaluates its callback
 * script, and the test compares that script exactly: request id, HTTP status and response body.
 */
package com.ixvodex.app

import android.util.Base64
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

/** crmPost and uploadDoc against the CRM stand-in (stubs/crm), started on this machine. */
@RunWith(RobolectricTestRunner::class)
class CrmTest {
    /**
     * Binding port 0 lets the system pick a free port, which is read and then released for the
     * server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The java launcher runs the .java source file directly. readLine blocks until the server
     * writes its first line, so the tests start only after that output.
     */
    private val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/crm/CrmServer.java", "$port", "s3cret")
        .redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }
    private val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
    /**
     * Exactly one WebView is expected; its shadow exposes the JS interfaces and the last evaluated
     * script.
     */
    private val web = shadowOf(activity.views().filterIsInstance<WebView>().single())

    @After fun stop() { server.destroy() }

    /** Calls the bridge, then waits for the script that it hands back to the page. */
    private fun call(name: String, vararg args: String): String {
        val bridge = web.getJavascriptInterface("Native")
        bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
        val until = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper every 20 ms so that posted script
        // evaluations run. The last argument is the request id, so for id "a" it waits for ("a",
        // to appear.
        while (web.lastEvaluatedJavascript?.contains("(\"${args.last()}\",") != true && System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        return web.lastEvaluatedJavascript
    }

    @Test
    fun crmPostReportsTheServersAnswer() {
        val url = "http://127.0.0.1:$port/leads"
        // The right token yields 200 with the server's JSON, and a wrong token yields 401.
        assertEquals("""window.crmResult&&crmResult("a",200,"{\"ok\":true,\"id\":1}")""", call("crmPost", url, "s3cret", """{"plate":"1234"}""", "a"))
        assertEquals("""window.crmResult&&crmResult("b",401,"{\"error\":\"bad token\"}")""", call("crmPost", url, "wrong", "{}", "b"))
    }

    @Test
    fun uploadDocSendsTheFileAndReportsItsSize() {
        val url = "http://127.0.0.1:$port/docs"
        // 3000 bytes counting 0 to 255 and wrapping, sent as a JPEG data URL. The server's
        // reported size of 3000 shows that the decoded bytes are uploaded, not the base64 text. An
        // empty token is refused with 401.
        val jpeg = "data:image/jpeg;base64," + Base64.encodeToString(ByteArray(3000) { it.toByte() }, Base64.NO_WRAP)
        assertEquals("""window.uploadDocResult&&uploadDocResult("c",200,"{\"ok\":true,\"size\":3000}")""", call("uploadDoc", url, "s3cret", jpeg, "c"))
        assertEquals("""window.uploadDocResult&&uploadDocResult("d",401,"{\"error\":\"bad token\"}")""", call("uploadDoc", url, "", jpeg, "d"))
    }
}
