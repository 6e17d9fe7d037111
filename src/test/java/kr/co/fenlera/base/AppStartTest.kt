/*
 * Runs the app end to end on Robolectric against the stub ApiServer. launch drives the main
 * activity through the permission screen and the first-run popup until the web view has a URL.
 * Each test then checks one start path: the shop page and back-to-exit, deep links, a refused
 * permission, a re-downloaded intro file, a Lottie intro that ends early, and the intro listeners.
 * Native graphics and a fixed 360x640 dp xhdpi screen let screenshot draw real pixels, and each
 * step prints its screen's visible text.
 */
package kr.co.fenlera.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.Button
import appinfo.AppInfo
import java.io.File
import java.io.FileOutputStream
import kr.co.fenlera.base.core.PermissionActivity
import kr.co.fenlera.base.core.WMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiServer

/** The app as its users start it: also the README's start command, which prints each screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    /**
     * Started when the test instance is built, and stopped in stop.
     */
    private val server: ApiServer = startServer()

    @After fun stop() = server.stop()

    /** Launch through the permission screen, key check, intro, theme and first-run popup to the page. */
    fun launch(intent: Intent? = null): ActivityController<WMainActivity> {
        // setup takes the activity through create, start and resume, and the activity then asks
        // for the permission screen for a result.
        val controller = Robolectric.buildActivity(WMainActivity::class.java, intent).setup()
        val activity = controller.get()
        // The request is only recorded, not run, so the test builds PermissionActivity itself and
        // hands its result back.
        val permission = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PermissionActivity::class.java.name, permission.intent.component!!.className)
        val permissionScreen = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        println("SCREEN permission: ${visibleTexts(permissionScreen)}")
        permissionScreen.findViewById<Button>(R.id.permission_close).performClick()
        // Closing the screen must report RESULT_OK, the value passed back on the next line.
        assertEquals(Activity.RESULT_OK, shadowOf(permissionScreen).resultCode)
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        // The first-run popup shows only after the permission result, in the background.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        println("SCREEN marketing popup: ${visibleTexts(activity)} + dialog")
        // The consent page has to be answered: back does not dismiss it.
        val popup = ShadowDialog.getLatestDialog()
        popup.onBackPressed()
        // Clicks the agree button. startsToTheShopPage checks that this stored "Y" on the server.
        findText(popup.window!!.decorView, "동의")!!.performClick()
        // Ready once the root fragment's web view has started loading a URL.
        waitFor { activity.getWebRootFragment()?.webView?.currentUrl != null }
        return controller
    }

    @Test fun startsToTheShopPage() {
        val activity = launch().get()
        // The agreement given in launch reached the server as "Y" for the single device.
        assertEquals("Y", server.state().pushAgree.values.single())
        // Passing the permission screen is remembered, so later launches skip it.
        assertTrue(prefs().getBoolean("kConfirmPermission", false))
        // The statistics for both screens passed are sent in the background, so the test waits for
        // them.
        waitFor { server.state().statistics.keys.containsAll(listOf("권한 안내", "메인")) }
        val webView = activity.getWebRootFragment()!!.webView!!
        // The start page is the shop URL with from=app added.
        assertEquals("${server.url}/shop?from=app", shadowOf(webView).lastLoadedUrl)
        // The page becomes visible: the intro fades out and is removed.
        webView.wWebClient!!.onPageCommitVisible(webView, webView.url)
        // Removal happens after the fade-out animation, so the test waits for it.
        waitFor { activity.findStartIntroFragment() == null }
        println("SCREEN main: ${visibleTexts(activity)} page=${shadowOf(webView).lastLoadedUrl}")
        // Writes target/screenshots/main.png.
        screenshot(activity, "main")
        // Back: the theme's message first, then the app closes on a second press within 5 s.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { visibleTexts(activity).contains("뒤로 버튼을 한번더 누르시면 종료됩니다.") }
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // A second press within the time limit finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test fun deepLinksOpenTheirPage() {
        // The page parameter is appended to the shop base, so shop/cart.php gives
        // <server>/shop/shop/cart.php.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("wisashop://wisaapp?page=shop/cart.php")))
        val webView = controller.get().getWebRootFragment()!!.webView!!
        assertEquals("${server.url}/shop/shop/cart.php", shadowOf(webView).lastLoadedUrl)
        // A later intent reloads the same web view. With no page parameter the query itself,
        // goods=1, is appended, giving <server>/shop/goods=1.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wisashop://page?goods=1")))
        assertEquals("${server.url}/shop/goods=1", shadowOf(webView).lastLoadedUrl)
    }

    @Test fun refusedPermissionScreenClosesTheApp() {
        val activity = Robolectric.buildActivity(WMainActivity::class.java).setup().get()
        val permission = shadowOf(activity).nextStartedActivityForResult
        // Cancelling the permission screen finishes the main activity straight away, with no wait.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test fun missingIntroFileIsDownloadedAgain() {
        launch()
        // The intro file path that AppInfo stored after the first launch.
        val first = File(AppInfo(activityContext()).introInfo!!.getJSONArray("part").getJSONObject(0).getString("file"))
        assertTrue(first.delete())
        // A fresh launch notices the missing file and downloads it again to a new path.
        Robolectric.buildActivity(WMainActivity::class.java).setup()
        waitFor { AppInfo(activityContext()).introInfo!!.getJSONArray("part").getJSONObject(0).getString("file") != first.path }
        val again = File(AppInfo(activityContext()).introInfo!!.getJSONArray("part").getJSONObject(0).getString("file"))
        // The new file is not empty.
        assertTrue(again.length() > 0)
    }

    /** A one-shot Lottie intro that has ended before the page shows is hidden then. */
    @Test fun endedLottieIntroHidesWhenThePageShows() {
        val file = File(activityContext().filesDir, "intro.json")
        // A minimal Lottie animation with frames 0 to 6 at 30 fps, so it ends after 0.2 s, well
        // inside the 1 s idle below.
        file.writeText("""{"v":"5.7.0","fr":30,"ip":0,"op":6,"w":10,"h":10,"layers":[]}""")
        val part = org.json.JSONObject().put("file", file.path).put("fileType", "json")
        // Skips the permission screen and the first-run popup, and stores an intro of one part
        // that points at this file.
        prefs().edit().putBoolean("kConfirmPermission", true).putBoolean("kFirstProcessV2", false)
            .putString("kIntroInfoV5", org.json.JSONObject().put("version", 1).put("part", org.json.JSONArray().put(part)).toString()).commit()
        val activity = Robolectric.buildActivity(WMainActivity::class.java).setup().get()
        waitFor { activity.getWebRootFragment()?.webView?.currentUrl != null }
        // Lets the intro play to its end before the page becomes visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val webView = activity.getWebRootFragment()!!.webView!!
        // The page becoming visible after the intro has already ended must still remove the intro.
        webView.wWebClient!!.onPageCommitVisible(webView, webView.url)
        waitFor { activity.findStartIntroFragment() == null }
    }

    /** Each listener of the intro hears that its run is done. */
    @Test fun introRunTellsItsListeners() {
        val activity = launch().get()
        var told = 0
        // Counts each call of the added listener.
        app.event.IntroEventManager.instance!!.listeners.add(Runnable { told++ })
        try {
            // runIntro runs on the main thread, and getOrThrow rethrows anything it raised.
            runOnMain { activity.findStartIntroFragment()!!.runIntro() }.getOrThrow()
        } finally {
            // Drops the shared manager, so the added listener does not carry into other tests.
            app.event.IntroEventManager.instance = null
        }
        // One run tells the listener exactly once.
        assertEquals(1, told)
    }

    /**
     * The application context, used for AppInfo and the files directory.
     */
    private fun activityContext() = org.robolectric.RuntimeEnvironment.getApplication()

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // A bitmap the size of the window's root view. On a 360x640 dp screen at xhdpi (2x), that
        // is about 720x1280 pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 is ignored.
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${out.absolutePath}")
    }
}
