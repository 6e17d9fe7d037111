/*
 * Shows a notice or alarm page in a single web fragment under a navigation bar. The bar hides
 * while scrolling down and returns while scrolling up or when a page finishes. On create the
 * activity zeroes the stored badge count and broadcasts the push action. After create it builds
 * the page URL and request parameters and posts the load.
 */
package kr.co.fenlera.base.core

import account.AccountStore
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebView
import app.main.BaseActivity
import ui.ScrollListener
import base.WebPageLoader
import intro.BackPressedCallback
import kr.co.fenlera.base.core.fragments.WebSingleFragment
import kr.co.fenlera.base.R
import util.JsonUtil
import web.WebEventListener

class WNofiActivity : BaseActivity(), ScrollListener, WebEventListener {

    /**
     * Accumulated scroll in the direction that would toggle the bar; reset to 0 whenever the bar
     * is hidden or shown.
     */
    private var scrollDelta = 0
    private val scrollThreshold = 20    // 임계치
    private var navibarVisible = true
    lateinit var  navibarView: View

    override fun onScrollChanged(dy: Int) {
        // The threshold is checked before dy is added, so the bar moves on the call after the
        // total passes 20. For example, while the bar is visible, dy values of 15, 10, then any
        // value hide it on the third call.
        if (scrollDelta > scrollThreshold && navibarVisible) {
            // 아래로 스크롤 → 숨김
            navibarView.animate()
                .translationY(-navibarView.height.toFloat())
                .setInterpolator(AccelerateInterpolator(2.0f))
                .start()
            navibarVisible = false
            scrollDelta = 0
        } else if (scrollDelta < -scrollThreshold && !navibarVisible) {
            // 위로 스크롤 → 보임
            showNavibar()
        }

        // 연속 스크롤 방향 유지
        if ((navibarVisible && dy > 0) || (!navibarVisible && dy < 0)) {
            // Scrolling against the toggling direction leaves the total unchanged rather than
            // reducing it.
            scrollDelta += dy
        }

    }

    fun showNavibar() {
        // Does nothing when already visible, so repeated calls from onPageFinished do not restart
        // the animation.
        if (navibarVisible) return
        navibarView.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator(2.0f))
            .start()
        navibarVisible = true
        scrollDelta = 0
    }

    /**
     * onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_noti)
        navibarView = findViewById<View>(R.id.wisa_navibar)

        var cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        var sp = this.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        var edit = sp.edit()
        // commit writes the zero synchronously, so it is stored before the broadcast below goes
        // out.
        edit.putInt("kAppBadge", 0)
        edit.commit()

        var sendIntent = Intent("kr.co.fenlera.magic.PUSH")
        this.sendBroadcast(sendIntent)

        onBackPressedDispatcher.addCallback(BackPressedCallback(this))
    }

    /**
     * onDestroy
     */
    override fun onDestroy() {

        // Removed before super.onDestroy with commitAllowingStateLoss, since state has usually
        // been saved by now and a plain commit would throw.
        var mainFragment: WebSingleFragment? = this.supportFragmentManager.findFragmentById(
            R.id.main_fragment) as? WebSingleFragment

        mainFragment?.let {
            this.supportFragmentManager
                .beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }

        super.onDestroy()
    }

    /**
     * onResume
     */
    override fun onResume() {
        super.onResume()

        this.applyLightSystemBars()
    }

    /**
     * onPostCreate
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val type = intent.getStringExtra("type")    //key는 둘중 하나  'notice' or 'alarm'
        val pushSeq = intent.getStringExtra("push_seq")?:""
        val isNotice = ("notice" == type)

        val sp = this.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)

        val accountId = sp.getString("kAccountID", "")!!
        var view = "view"
        val url = "https://app.service.example?page_view=notice&account_id=$accountId&view=$view"
        var webFragment = supportFragmentManager.findFragmentById(R.id.main_fragment) as? WebSingleFragment

        var userId = ""
        // A failure while reading account data is only printed; the load still goes ahead with
        // whatever parameters were added before it.
        val params = HashMap<String, String>()
        try {
            val loginInfo = AccountStore(this).loadLoginInfo()

            if(loginInfo != null) {
                userId = loginInfo.optString("userId") ?: ""
            }

            params.put("MAGIC_DEVICE_ID", JsonUtil.encode(AccountStore(this).getDeviceId()))
            params.put("MAGIC_NOTIFI_SEQ", pushSeq)

            // The user id parameter is sent only for a logged-in user with a non-empty id.
            if (userId.isNotEmpty()) {
                params.put("MAGIC_USER_ID", JsonUtil.encode(userId))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Posting to the navigation bar view queues the load on the main thread after the current
        // work, with a fragment that is null if the container holds none.
        navibarView.post(
            WebPageLoader(this, webFragment, url, params)
        )

    }

    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        return false
    }

    override fun onPageStarted(url: String?) {

    }

    override fun onPageFinished(url: String?) {
        this.showNavibar()
    }

    override fun visiableWebView(webView: WebView?) {

    }
}
