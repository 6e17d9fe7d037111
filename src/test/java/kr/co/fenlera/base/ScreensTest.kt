package kr.co.fenlera.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.marketing.MarketingPopupHelper
import app.popup.OneButtonDialog
import app.popup.TwoButtonDialog
import app.web.WebPopupDialog
import com.google.firebase.analytics.FirebaseAnalytics
import java.time.Duration
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.fragments.WebFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow
import stubs.api.ApiServer

/** Robolectric's WebView keeps loadUrl only: this one also keeps what the page POSTs (url to form). */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    var posted: Pair<String, String>? = null

    @Implementation protected fun postUrl(url: String, postData: ByteArray) { posted = url to String(postData) }
}

/** The notice and settings screens, the marketing popup, pushes and the tamper notice, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PostingWebView::class])
class ScreensTest {
    private val server: ApiServer = startServer()
    private var crash: Throwable? = null

    /** An exception that no coroutine catches crashes the app. */
    @Before fun catchCrash() = Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }

    @After fun stop() {
        server.stop()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertNull(crash)
    }

    /** The main screen past the intro (permission confirmed, not the first run). */
    private fun main(): ActivityController<WMainActivity> {
        prefs().edit().putBoolean("kConfirmPermission", true).putBoolean("kFirstProcessV2", false).commit()
        val c = Robolectric.buildActivity(WMainActivity::class.java).setup()
        waitFor { c.get().getWebRootFragment()?.webView?.currentUrl != null }
        return c
    }

    private fun push(type: String, link: String) = Intent().putExtra("type", type)
        .putExtra("notification", Bundle().apply { putString("push_seq", "7"); putString("link", link) })

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Runs [open], then waits for the dialog it shows. */
    private fun newDialog(open: () -> Unit): Dialog {
        val before = dialog()
        open()
        waitFor { dialog() !== before && dialog()!!.isShowing }
        return dialog()!!
    }

    private fun Dialog.click(text: String) = findText(window!!.decorView, text)!!.performClick()

    private fun agree() = server.state().pushAgree.values.singleOrNull()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test fun noticePushOpensTheNoticePage() {
        prefs().edit().putInt("kAppBadge", 3).commit()
        val main = main()
        main.newIntent(push("notice", "notice/1"))
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(WNofiActivity::class.java.name, intent.component!!.className)
        val notice = Robolectric.buildActivity(WNofiActivity::class.java, intent).setup().get()
        assertEquals(0, prefs().getInt("kAppBadge", -1))
        val web = (notice.supportFragmentManager.findFragmentById(R.id.main_fragment) as WebFragment).webView!!
        // The page is the notice URL, POSTed with the device and push fields.
        val post = Shadow.extract<PostingWebView>(web)
        waitFor { post.posted != null }
        assertTrue(post.posted!!.first.contains("page_view=notice&account_id=demo-account"))
        val device = util.JsonUtil.encode(account.AccountStore(notice).getDeviceId())
        assertEquals(setOf("MAGIC_DEVICE_ID=$device", "MAGIC_NOTIFI_SEQ=7"), post.posted!!.second.split("&").toSet())
        waitFor { server.state().statistics.containsKey("알림") }
        // A later insets pass (keyboard, bars) neither reloads the page nor adds a second scroll listener.
        ViewCompat.requestApplyInsets(notice.window.decorView)
        idle()
        assertEquals(listOf(notice), web.scrollListeners)
        assertEquals("body{ padding-top : 56px; padding-bottom : 0px;}", web.wWebClient!!.cssOverrides["user-list.css"])
        // Scrolling down past the threshold hides the navibar, scrolling back up shows it.
        val nav = notice.navibarView
        for (y in listOf(15, 30, 45)) web.scrollTo(0, y)
        idle()
        assertEquals(-nav.height.toFloat(), nav.translationY)
        for (y in listOf(30, 15, 0)) web.scrollTo(0, y)
        idle()
        assertEquals(0f, nav.translationY)
        // Back goes back in the page, then closes the screen.
        shadowOf(web).setCanGoBack(true)
        notice.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(notice.isFinishing)
        shadowOf(web).setCanGoBack(false)
        notice.onBackPressedDispatcher.onBackPressed()
        assertTrue(notice.isFinishing)
    }

    @Test fun directAndIndividualPushesLoadTheirLinkAndAreCounted() {
        val main = main()
        val web = main.get().getWebRootFragment()!!.webView!!
        val events = FirebaseAnalytics.getInstance(main.get()).events.apply { clear() }
        main.newIntent(push("direct", "shop/event.php"))
        assertEquals("${server.url}/shop/shop/event.php", shadowOf(web).lastLoadedUrl)
        waitFor { server.state().enterCounts["7"] == 1 }
        main.newIntent(push("individual", "${server.url}/shop/my.php"))
        assertEquals("${server.url}/shop/my.php", shadowOf(web).lastLoadedUrl)
        assertEquals(listOf("push_click", "push_click"), events.map { it.first })
        assertEquals("7", events[0].second!!.getString("no"))
        // A link to another site, from any app's intent, is not loaded.
        main.newIntent(push("individual", "https://other.example/my.php"))
        assertEquals("${server.url}/shop/my.php", shadowOf(web).lastLoadedUrl)
        // Offline the count fails silently.
        setOnline(false)
        main.newIntent(push("direct", "shop/event.php"))
        idle()
    }

    @Test fun settingsKeepThePushAgreementOnTheServer() {
        prefs().edit().putString("kAccountID", "demo-account").commit()
        val device = account.AccountStore(RuntimeEnvironment.getApplication()).getDeviceId()
        server.state().pushAgree[device] = "Y"
        val settings = Robolectric.buildActivity(WSettingActivity::class.java).setup().get()
        assertEquals("1.0.0", settings.findViewById<TextView>(R.id.wisa_cur_app_version).text.toString())
        waitFor { settings.loaded }
        waitFor { server.state().statistics.containsKey("설정") }
        val switch = settings.eventSwitch
        assertTrue(switch.isChecked)
        switch.performClick()
        waitFor { agree() == "N" }
        // Checking asks through the marketing popup: agree stores "Y" and says so.
        newDialog { switch.performClick() }.click("동의")
        waitFor { visibleTexts(settings).any { it.startsWith("마케팅 푸시알림이 허용") } }
        assertEquals("Y", agree())
        assertTrue(switch.isChecked)
        switch.performClick()
        waitFor { agree() == "N" }
        // Declining in the settings stores "N" and asks no second time (the popup is shown with popupEnabled false).
        val popup = newDialog { switch.performClick() }
        server.state().pushAgree[device] = "Y"
        popup.click("미동의")
        waitFor { agree() == "N" && !switch.isChecked }
        idle()
        assertTrue(dialog() === popup)
        // Offline, checking shows the network notice and does not crash.
        setOnline(false)
        switch.performClick()
        idle()
        assertEquals(api.ErrorMessages.messages[8000], org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        setOnline(true)
        // The update button opens the store; six clicks on the version ask for the test push, which closes the app.
        settings.findViewById<TextView>(R.id.btn_update).performClick()
        assertEquals("market://details?id=kr.co.fenlera.base", shadowOf(settings).nextStartedActivity.dataString)
        repeat(6) { settings.findViewById<android.view.View>(R.id.wisa_cur_version_group).performClick() }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { settings.isFinishing }
        assertEquals("push_one", server.state().pushes.single()["mode"])
    }

    @Test fun marketingPopupStoresEachAnswer() {
        val main = main().get()
        prefs().edit().remove("kMarketingPopupUrl").commit()
        val answers = mutableListOf<Boolean>()
        fun show() = newDialog {
            main.lifecycleScope.launch { MarketingPopupHelper.showMarketingPopup(main, true) { answers.add(it) } }
        }
        show().apply { assertTrue(this is TwoButtonDialog) }.click("동의")
        waitFor { answers == listOf(true) }
        assertEquals("Y", agree())
        // Declining asks again (marketing_re_yn is "Y"): decline there stores "N", agree stores "Y".
        val again = newDialog { show().click("미동의") } as TwoButtonDialog
        assertEquals("알림 수신 거부", again.title)
        again.click("미동의")
        waitFor { answers.size == 2 }
        assertEquals("N", agree())
        newDialog { show().click("미동의") }.click("동의")
        waitFor { answers.size == 3 }
        assertEquals(listOf(true, false, true), answers)
        assertEquals("Y", agree())
        // With a popup page (check_apikey's marketing_url) the web popup asks once.
        prefs().edit().putString("kMarketingPopupUrl", "${server.url}/marketing").commit()
        val web = show()
        assertTrue(web is WebPopupDialog)
        web.click("미동의")
        waitFor { answers.size == 4 }
        assertEquals("N", agree())
        show().click("동의")
        waitFor { answers.size == 5 }
        assertEquals("Y", agree())
    }

    @Test fun tamperNoticeClosesTheApp() {
        ShadowBuild.setTags("test-keys")
        prefs().edit().putBoolean("kConfirmPermission", true).commit()
        val main = Robolectric.buildActivity(WMainActivity::class.java).setup().get()
        val notice = dialog() as OneButtonDialog
        assertEquals("앱 위변조 알림", notice.title)
        notice.click("확인")
        assertTrue(main.isFinishing)
    }
}
