/*
 * Drives the web layer of a launched main screen under Robolectric. Each test calls the JavaScript
 * bridge, the chrome client or the web view directly, then checks the intents started, the last
 * loaded URL or the dialog state. Every test starts a local API server while the test instance is
 * built, marks the permission screen and first run as done, launches the activity and waits for
 * the first page URL before it runs. Teardown stops the server and fails the test if any exception
 * reached the thread's uncaught handler. Results for activities started for a result are fed back
 * through the shadow activity, then the main looper is idled so the app's callbacks run.
 */
package kr.co.fenlera.base

import android.Manifest.permission.*
import android.app.AlertDialog.*
import android.content.*
import android.content.Intent.*
import android.content.pm.PackageManager.*
import android.graphics.*
import android.location.LocationManager
import android.net.Uri
import android.os.*
import android.print.*
import android.webkit.*
import android.webkit.PermissionRequest.*
import android.widget.ProgressBar
import app.intro.WebPopupFragment
import app.web.WebChromeHandler
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.Duration
import kr.co.fenlera.base.component.BridgeEvent
import kr.co.fenlera.base.core.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** Robolectric's PrintManager has no print service: this one keeps the last adapter, as the spooler would. */
@Implements(PrintManager::class)
class SpoolingPrintManager {
    // Takes the place of PrintManager.print. The adapter is kept in last instead of being laid
    // out, and no print job is returned, so callers get null.
    @Implementation protected fun print(name: String, adapter: PrintDocumentAdapter, attrs: PrintAttributes?): PrintJob? {
        last = adapter
        return null
    }

    // Shared by all tests and never cleared, so a test must compare it with an adapter it took
    // itself, as the print test does with assertSame.
    companion object { var last: PrintDocumentAdapter? = null }
}

/** The page layer of a launched main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpoolingPrintManager::class])
class WebLayerTest {
    /**
     * Started in the field initializer, before launch runs, so the app's API host already points
     * at this server when the activity is set up.
     */
    private val server = startServer()
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(WMainActivity::class.java)
    /**
     * These are getters, not stored values, because the activity, fragment, web view and chrome
     * client exist only after controller.setup() in launch.
     */
    private val activity get() = controller.get()
    private val fragment get() = activity.getWebRootFragment()!!
    private val webView get() = fragment.webView!!
    /**
     * Lazy, so it is built on first use, after launch has created the fragment and its web view.
     */
    private val bridge by lazy { BridgeEvent(fragment, webView) }
    private val chrome get() = webView.webChromeClient as WebChromeHandler
    private val base get() = "${server.url}/shop"
    /**
     * Set by the uncaught-exception handler installed in launch; stop fails the test if it is
     * non-null.
     */
    private var crash: Throwable? = null

    /** Past the permission screen and first-run popup. */
    @Before fun launch() {
        // Uses commit rather than apply so both flags are written before setup reads them.
        prefs().edit().putBoolean("kConfirmPermission", true).putBoolean("kFirstProcessV2", false).commit()
        // Records any exception that reaches this thread's uncaught handler, so stop can fail the
        // test on it.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        controller.setup()
        // The first page load is asynchronous, so the test body starts only once the fragment's
        // web view reports a current URL.
        waitFor { activity.getWebRootFragment()?.webView?.currentUrl != null }
    }

    @After fun stop() {
        server.stop()
        Thread.currentThread().uncaughtExceptionHandler = null
        // Checked last, after the server is stopped and the handler removed, so that cleanup still
        // happens when this assertion fails.
        assertNull(crash)
    }

    /**
     * Runs the main-looper tasks that are due within the next second, which covers posted and
     * briefly delayed UI work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Each call pops the next started activity, so calls made one after another read intents in
     * the order they were started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun forResult() = shadowOf(activity).nextStartedActivityForResult.intent
    private fun lastUrl() = shadowOf(webView).lastLoadedUrl
    /**
     * The default code -1 is Activity.RESULT_OK; callers pass 0 for RESULT_CANCELED.
     */
    private fun answer(i: Intent, data: Intent?, code: Int = -1) = shadowOf(activity).receiveResult(i, code, data)

    /** The user answers the permission request for [perms]. */
    private fun answerPermissions(granted: Boolean, vararg perms: String) {
        // Builds the result the system permission dialog returns: one int per permission, 0 for
        // PERMISSION_GRANTED or -1 for PERMISSION_DENIED, the same for every permission in the
        // call.
        answer(forResult(), Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { if (granted) 0 else -1 }))
        idle()
    }

    @Test fun bridgeAnswersValues() {
        prefs().edit().putInt("kAppBadge", 3).commit()
        // The badge is the stored kAppBadge count, returned as a string.
        assertEquals("3", bridge.badgeCount())
        // The device id must match the one the app sent on its most recent request to the server.
        assertEquals(server.requests.last()["device_id"], bridge.deviceId())
        assertEquals("1.0.0", bridge.version())
        // Both GPS provider states are checked: disabled gives N and enabled gives Y.
        for ((on, gps) in listOf(false to "N", true to "Y")) {
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
            assertEquals(gps, bridge.isGpsEnabled())
        }
    }

    @Test fun bridgeOpensScreens() {
        bridge.browserUrl("https://x/a"); idle()
        assertEquals("https://x/a", started().dataString)
        bridge.goGPSConfig()
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().action)
        bridge.goNotice(); bridge.goSetting(); idle()
        // Two activities are started before anything is read, and they come back in start order:
        // settings first, then notices.
        assertEquals(listOf(WSettingActivity::class.java.name, WNofiActivity::class.java.name), List(2) { started().component!!.className })
        bridge.shareUrl("""{"url":"https://x/g"}""")
        // Sharing goes through a chooser whose EXTRA_INTENT carries the URL as EXTRA_TEXT.
        assertEquals("https://x/g", started().getParcelableExtra(EXTRA_INTENT, Intent::class.java)!!.getStringExtra(EXTRA_TEXT))
        bridge.movePage("shop/cart.php"); idle()
        // movePage starts an intent instead of loading the page itself; handing that intent back
        // as a new intent makes the activity load the page joined to base.
        controller.newIntent(started())
        assertEquals("$base/shop/cart.php", lastUrl())
        // Another app's intent cannot load a page from elsewhere.
        for (page in listOf("https://other.example/a", "javascript:wisa.deviceId()")) {
            // Neither an outside https URL nor a javascript: URL given through load_page is
            // loaded; the last URL stays on the cart page.
            controller.newIntent(Intent().putExtra("type", "load_page").putExtra("page", page))
            assertEquals("$base/shop/cart.php", lastUrl())
        }
    }

    /** The scanner screen decodes the code in its picture; the page gets its text and format. */
    @Test fun scannerAnswersTheDecodedCode() {
        // Encodes GOODS-7 as a 200 by 200 QR matrix and paints it one pixel at a time, with true
        // bits black.
        val code = QRCodeWriter().encode("GOODS-7", BarcodeFormat.QR_CODE, 200, 200)
        val picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) picture.setPixel(x, y, if (code[x, y]) Color.BLACK else Color.WHITE)
        // Written before the scan is requested, so the file is in place when the scanner screen
        // decodes it.
        File(app.filesDir, CaptureActivity.PICTURE).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bridge.scanner("cb"); idle()
        val scan = forResult()
        // The intent the bridge started is launched as a real activity, so its result code and
        // intent come from actual decoding.
        val screen = shadowOf(Robolectric.buildActivity(CaptureActivity::class.java, scan).setup().get())
        // Handing that result back makes the bridge call the page's callback cb with the text and
        // format as JSON.
        answer(scan, screen.resultIntent, screen.resultCode)
        assertEquals("""javascript:cb({"text":"GOODS-7","format":"QR_CODE"})""", lastUrl())
    }

    /**
     * The spooler lays out and writes the page after print() has returned, so the image stays usable
     * until the job ends. (Robolectric has no PdfDocument, so onWrite itself cannot run here.)
     */
    @Test fun printPageImageKeepsTheImageUntilTheJobEnds() {
        val png = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // Flag 0 is Base64.DEFAULT, and the data-URL prefix is part of the string printPageImage
        // receives.
        bridge.printPageImage("data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), 0)); idle()
        val adapter = SpoolingPrintManager.last as app.marketing.ImagePrintAdapter
        // Reads the adapter's private bitmap field by reflection, so its size and recycled state
        // can be checked directly.
        val image = adapter.javaClass.getDeclaredField("bitmap").apply { isAccessible = true }.get(adapter) as Bitmap
        var laidOut = false
        // A null range, attributes and signal are enough for onLayout to report that it finished.
        adapter.onLayout(null, null, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { laidOut = true }
        }, null)
        assertTrue(laidOut)
        assertEquals(20 to 30, image.width to image.height)
        assertFalse(image.isRecycled)
        // Ending the job must recycle the bitmap, so it stays usable only while the job runs.
        adapter.onFinish()
        assertTrue(image.isRecycled)
        // Data that is not an image prints nothing (Robolectric decodes anything unless told not to).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // One payload is valid base64 but not an image, the other is not base64 at all; neither
        // may start a print, so last is still the earlier adapter.
        bridge.printPageImage("data:image/png;base64,aGVsbG8="); bridge.printPageImage("not base64!"); idle()
        assertSame(adapter, SpoolingPrintManager.last)
    }

    @Test fun contactAnswersThePickedEntry() {
        // Any contacts query now returns this one row, with a display name and a number.
        shadowOf(app.contentResolver).setCursor(org.robolectric.fakes.RoboCursor().apply {
            setColumnNames(listOf("display_name", "data1")); setResults(arrayOf(arrayOf("Kim", "010")))
        })
        bridge.contact("cb")
        // Only the data URI is set, and the result code defaults to RESULT_OK.
        answer(forResult(), Intent().setData(Uri.parse("content://contacts/1")))
        assertEquals("""javascript:cb({"name":"Kim","number":"010"})""", lastUrl())
    }

    @Test fun marketingBridgeUsesTheServersAgreement() {
        // The page calls in on the bridge's own thread.
        Thread { bridge.marketingPopup("""{"title":"T","content":"C"}""") }.apply { start(); join() }; idle()
        // The button is found by its exact text and must be shown; clicking it sends the
        // agreement, and the server records Y against this device id.
        findText(ShadowDialog.getLatestDialog().window!!.decorView, "동의")!!.performClick()
        waitFor { server.state().pushAgree[bridge.deviceId()] == "Y" }
        // marketingAgree asks the server for the agreement before it answers the callback, so the
        // test waits for the loaded URL instead of checking at once.
        bridge.marketingAgree("cb")
        waitFor { lastUrl() == """javascript:cb({"result":"Y"})""" }
    }

    @Test fun saveMinfoReportsLoginAndToken() {
        prefs().edit().putString("kGCM_KEY", "tok").commit()
        bridge.saveMinfo("kim", "pw")
        // Login status and token registration arrive as separate requests, and the wait ends only
        // when both have arrived.
        waitFor { server.state().loginStat["kim"] == "Y" && server.state().tokens["tok"] == "kim" }
        setOnline(false)
        // Offline, the same calls must not throw; any exception that reaches the uncaught handler
        // fails the test in stop.
        bridge.saveMinfo("kim", "pw"); bridge.marketingAgree("cb"); idle()
    }

    @Test fun fileChooserPicksByTypeAndCamera() {
        // Starts non-null, so assertNull proves the callback was called with null when the picker
        // was cancelled.
        var files: Array<Uri>? = arrayOf() // picked files need parseResult: no WebView provider
        fun show(type: String) = chrome.onShowFileChooser(webView, { files = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(ACTION_GET_CONTENT)
        })
        // With camera permission, an image type gets ACTION_CHOOSER and any other type the plain
        // GET_CONTENT intent.
        shadowOf(app).grantPermissions(CAMERA)
        show("image/*")
        assertEquals(ACTION_CHOOSER, forResult().action)
        show("text/*")
        assertEquals(ACTION_GET_CONTENT, forResult().action)
        // Without camera permission the app asks for it first; once refused it falls back to the
        // plain picker, and cancelling that picker passes null to the page.
        shadowOf(app).denyPermissions(CAMERA)
        show("image/*")
        answerPermissions(false, CAMERA)
        answer(forResult().also { assertEquals(ACTION_GET_CONTENT, it.action) }, null, 0)
        assertNull(files)
    }

    @Test fun geolocationAsksOnlyWithoutPermission() {
        val answers = mutableListOf<String>()
        // Each answer is recorded as origin, allow and retain.
        val cb = GeolocationPermissions.Callback { o, allow, retain -> answers += "$o $allow $retain" }
        // Without permission each prompt requests both location permissions: a denial answers
        // false and retain, a grant answers true and retain.
        for (granted in listOf(false, true)) {
            chrome.onGeolocationPermissionsShowPrompt("a", cb)
            answerPermissions(granted, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        }
        chrome.onGeolocationPermissionsShowPrompt("c", cb)
        // A dismissed request with no data counts as a denial, giving c false true.
        answer(forResult(), null); idle() // dismissed
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Once both permissions are held, the prompt is answered at once without a request and
        // without retaining: b true false.
        chrome.onGeolocationPermissionsShowPrompt("b", cb)
        assertEquals(listOf("a false true", "a true true", "c false true", "b true false"), answers)
    }

    @Test fun jsDialogsAnswerThePage() {
        val confirmed = mutableListOf<JsResult>()
        // Each JsResult adds itself to confirmed when it is confirmed.
        val results = List(3) { JsResult { confirmed += it } }
        // Returning true tells the web view that the app shows the alert with its own dialog.
        assertTrue(chrome.onJsAlert(webView, "", "hello", results[0])) // answered at once
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        for ((i, button) in listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE).withIndex()) {
            assertTrue(chrome.onJsConfirm(webView, "", "sure?", results[i + 1]))
            // The positive button confirms results[1] and the negative cancels results[2], so only
            // the alert and the first confirm end up in confirmed.
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle()
        }
        assertEquals(results.take(2), confirmed)
        assertTrue(shadowOf(results[2]).wasCancelled())
    }

    @Test fun windowOpensOverThePageAndCloses() {
        val transport = webView.WebViewTransport()
        // The message carries the transport; onCreateWindow fills it with the popup's web view and
        // sends it.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        idle()
        fun popup() = activity.supportFragmentManager.findFragmentByTag("WebPopupFragment") as WebPopupFragment?
        val popup = popup()!!
        assertSame(fragment, popup.opener)
        assertSame(popup.webView, transport.webView)
        // A message that carries no WebViewTransport is refused.
        assertFalse(chrome.onCreateWindow(webView, false, true, Message.obtain()))
        (popup.webView!!.webChromeClient as WebChromeHandler).onCloseWindow(popup.webView!!)
        idle()
        assertNull(popup())
        // Closing clears the fragment's isOpenNewWindow flag, so another window can open.
        assertFalse(fragment.isOpenNewWindow)
        // Back closes an open window, not the app, and another may open.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, webView.WebViewTransport())))
        idle()
        // Back closes the open popup first; the activity must not start finishing.
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertNull(popup())
        assertFalse(activity.isFinishing)
        assertFalse(fragment.isOpenNewWindow)
    }

    @Test fun progressBarFollowsThePage() {
        val bar = activity.findViewById<ProgressBar>(R.id.wisa_webview_progress)
        chrome.onProgressChanged(webView, 60); idle()
        // Progress below 100 is copied to the bar's progress.
        assertEquals(60, bar.progress)
        // Full, the bar fades out; a new load shows it again.
        chrome.onProgressChanged(webView, 100); idle()
        // The fade runs while the looper idles; the alpha is set back to 1 at once when progress
        // drops below 100, with no idling.
        assertEquals(0f, bar.alpha)
        chrome.onProgressChanged(webView, 10)
        assertEquals(1f, bar.alpha)
    }

    @Test fun pagePermissionRequestsFollowTheUser() {
        val answers = mutableListOf<String>()
        fun ask(origin: String, vararg res: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(*res)
            override fun grant(r: Array<String>) { answers += r.joinToString() }
            override fun deny() { answers += "deny" }
        })
        for (granted in listOf(false, true)) {
            // The page's own origin makes the app request camera and microphone: a denial gives
            // deny, a grant passes both resources to grant.
            ask(server.url, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            answerPermissions(granted, CAMERA, RECORD_AUDIO)
        }
        // Dismissing the request with no data denies it.
        ask(server.url, RESOURCE_VIDEO_CAPTURE); answer(forResult(), null); idle() // dismissed
        // Another site's page is denied without asking, even with the app's permissions.
        shadowOf(app).grantPermissions(CAMERA)
        // A request from another origin is denied without any permission request being started.
        ask("https://other.example", RESOURCE_VIDEO_CAPTURE)
        assertEquals(listOf("deny", "$RESOURCE_VIDEO_CAPTURE, $RESOURCE_AUDIO_CAPTURE", "deny", "deny"), answers)
    }

    @Test fun loadPageJoinsRelativePagesToTheSite() {
        // A page equal to base gets ?from=app appended, a relative page is joined under base, and
        // absolute and javascript: URLs load unchanged.
        for ((page, url) in listOf(base to "$base?from=app", "a/1" to "$base/a/1", "https://x/a" to "https://x/a", "javascript:f()" to "javascript:f()")) {
            webView.loadPage(page)
            assertEquals(url, lastUrl())
        }
        // An http script on an https page is blocked: it would reach the bridge.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
    }

    @Test fun dataLinkDownloadsAreSaved() {
        for (url in listOf("data:text/plain,hello%20world", "data:text/csv;base64,aGk=")) {
            // A percent-encoded data URL and a base64 one are both handed straight to the download
            // listener.
            shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "", 0)
        }
        // Each file is saved in the public downloads folder with its extension taken from the MIME
        // subtype; the check ignores order and file names.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!
        assertEquals(setOf("plain" to "hello world", "csv" to "hi"), saved.map { it.extension to it.readText() }.toSet())
    }

    @Test fun cssOverridesAnswerTheirStylesheet() {
        // A request for theme.css at another path and with a query string is still answered with
        // the override text.
        webView.wWebClient!!.cssOverrides["theme.css"] = "b{}"
        // A dynamic proxy answers every method with the URL, which is enough for the interceptor
        // in this test.
        fun get(url: String) = webView.wWebClient!!.shouldInterceptRequest(webView, java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        assertEquals("b{}", get("$base/css/theme.css?v=2")!!.data.reader().readText())
    }
}
