/*
 * Drives the API layer against the stub ApiServer. ApiFormApp requests go through NetworkClient on
 * the main thread. The tests check the answer body, the fixed params the server saw, how URLs and
 * multipart bodies are built, the error code for each kind of failure, and the screens that call
 * the API at launch and logout. Some tests change the AppConfig properties app.key and
 * app.api.host to force failures.
 */
package kr.co.fenlera.base

import android.app.Activity
import app.api.ApiException
import app.network.NetworkClient
import app.web.LoginStatClearer
import account.AccountStore
import annotations.ResourceInfo
import api.ApiRequest
import java.io.InputStream
import config.AppConfig
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.common.http.ApiFormApp
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiServer

/**
 * A GET stub whose parser reads nothing. It is only used to inspect the URL that NetworkClient
 * builds.
 */
@ResourceInfo(host = "", url = "/list", method = "GET")
class GetRequest(params: Map<String, Any?>) : ApiRequest() {
    init { requestParams = params }
    override fun parsor(response: InputStream) {}
}

/**
 * A multipart POST stub, used only to inspect the body that NetworkClient builds.
 */
@ResourceInfo(host = "", url = "/upload", method = "POST")
class UploadRequest(params: Map<String, Any?>) : ApiRequest() {
    init { requestParams = params }
    override fun isMultiPart() = true
    override fun parsor(response: InputStream) {}
}

@RunWith(RobolectricTestRunner::class)
class ApiLayerTest {
    /**
     * Started when the test instance is built, and stopped in stop.
     */
    private val server: ApiServer = startServer()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After fun stop() = server.stop()

    /**
     * Sends an ApiFormApp with the given params on the main thread and returns either the body or
     * the failure as a Result.
     */
    private fun call(vararg params: Pair<String, Any?>): Result<Any?> {
        val request = ApiFormApp(activity).params(mapOf(*params))
        return runOnMain { NetworkClient(activity).fetchBody(request) }
    }

    /**
     * Meant for failed results only: the failure has to be an ApiException.
     */
    private fun code(result: Result<Any?>) = (result.exceptionOrNull() as ApiException).code

    @Test fun formPostAnswersItsBodyWithTheFixedParams() {
        val body = call("mode" to "check_apikey").getOrThrow() as JSONObject
        assertEquals("${server.url}/shop", body.getString("site_url"))
        val sent = server.requests.last()
        // app_key and device_id were added by fixedParams, not by the caller.
        assertEquals("demo-shop-key", sent["app_key"])
        assertEquals(AccountStore(activity).getDeviceId(), sent["device_id"])
    }

    @Test fun queryValuesAreEncodedAndFilesOfAnyTypeUploaded() {
        val client = NetworkClient(activity)
        val url = client.buildRequest(GetRequest(mapOf("q" to "a b&c=d", "name" to "한글"))).url
        // The values come back exactly as they were sent, so the space, & and = and the non-ASCII
        // text were encoded rather than split into extra parameters.
        assertEquals(listOf("a b&c=d", "한글"), listOf(url.queryParameter("q"), url.queryParameter("name")))
        val file = java.io.File(activity.cacheDir, "report.unknownext").apply { writeText("x") }
        // A param key ending in $ is expected to be sent as a file part read from that path. The
        // unknown extension must not stop the upload.
        val body = client.buildRequest(UploadRequest(mapOf("file\$" to file.path))).body as okhttp3.MultipartBody
        assertEquals("report.unknownext", body.part(0).headers!!["Content-Disposition"]!!.substringAfter("filename=").trim('"'))
    }

    @Test fun errorsBecomeApiExceptionsWithTheirCode() {
        // An unknown mode comes back as 9000.
        assertEquals(9000, code(call("mode" to "no_such_mode")))
        // With a key the server does not know, the request fails with 9993. The server's message
        // is both kept in the exception and shown as a toast.
        AppConfig.instance!!.properties!!.setProperty("app.key", "unknown-key")
        val unknownKey = call("mode" to "check_apikey").exceptionOrNull() as ApiException
        assertEquals(9993, unknownKey.code)
        assertEquals("등록되지 않은 앱입니다.", unknownKey.errorMessage)
        assertEquals("등록되지 않은 앱입니다.", ShadowToast.getTextOfLatestToast())
        // Offline, the request fails with 8000.
        setOnline(false)
        assertEquals(8000, code(call("mode" to "check_apikey")))
    }

    @Test fun badAnswersAndNoServer() {
        MockWebServer().use { bad ->
            bad.enqueue(MockResponse().setResponseCode(500))
            bad.enqueue(MockResponse().setBody("<html>not json</html>"))
            // Port 0 takes any free port on the loopback address.
            bad.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
            // Points the API host at this server, without the trailing slash.
            AppConfig.instance!!.properties!!.setProperty("app.api.host", bad.url("").toString().trimEnd('/'))
            // The first queued answer, a 500, gives 9994. The second, an HTML page, gives 9998.
            assertEquals(9994, code(call("mode" to "check_apikey")))
            assertEquals(9998, code(call("mode" to "check_apikey")))
        }
        // The host still names the closed mock server, and the stub is stopped too, so nothing
        // answers and the call fails with 9995.
        server.stop()
        assertEquals(9995, code(call("mode" to "check_apikey")))
    }

    @Test fun unknownKeyAtLaunchShowsTheMessageAndCloses() {
        // Skips the permission screen, so the launch goes straight to the key check.
        prefs().edit().putBoolean("kConfirmPermission", true).commit()
        AppConfig.instance!!.properties!!.setProperty("app.key", "unknown-key")
        val main = Robolectric.buildActivity(WMainActivity::class.java).setup().get()
        // The unknown key finishes the activity once its message has shown.
        waitFor { main.isFinishing }
        assertEquals("등록되지 않은 앱입니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun logoutAndStatisticsReachTheServer() {
        val settings = Robolectric.buildActivity(WSettingActivity::class.java).setup().get()
        // Opening settings sends a statistic keyed by the screen's title, in the background, so
        // the test waits for it.
        waitFor { server.state().statistics.isNotEmpty() }
        assertTrue(server.state().statistics.containsKey(settings.title.toString()))
        AccountStore(settings).saveLoginInfo(JSONObject().put("userId", "kim").put("password", "pw"))
        // clear sends login_stat "N" for the saved user id and drops the saved login info.
        runOnMain { LoginStatClearer(settings).clear() }.getOrThrow()
        assertEquals("N", server.state().loginStat["kim"])
        assertNull(AccountStore(settings).loadLoginInfo())
    }
}
