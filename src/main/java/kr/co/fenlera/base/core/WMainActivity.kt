/*
 * Hosts the main screen. onCreate shows the intro fragment, registers a receiver for push and
 * debug broadcasts, and sets up the permission launcher and back handling. New intents become page
 * loads on the web root fragment's web view, either from an app-scheme deep link or from push
 * extras, and push notifications are logged and dispatched by type. The Play app-update manager is
 * created lazily and queried when checkForAppUpdate is called.
 */
package kr.co.fenlera.base.core

import android.app.ComponentCaller
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.intro.IntroResumeRunner
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import app.api.ApiException
import base.AppUpdateInfoHandler
import app.main.BaseActivity
import app.main.EnterCountJob
import app.main.InstallNoopListener
import app.main.PushReceiver
import app.main.UpdateFlowCallback
import appinfo.AppInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import app.intro.IntroFragment
import intro.ListenerAdapter
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.fragments.WebRootFragment
import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeFactory
import tracking.TrackerManager
import kr.co.fenlera.base.R

class WMainActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun handleBackPress(self: WMainActivity) {
            val fragmentCount = self.supportFragmentManager.backStackEntryCount
            if (fragmentCount == 0) {
                val now = System.currentTimeMillis()

                // lastBackPressTime starts at 0, so the first press always shows the message. For
                // example, presses at t and t+3000 ms finish the activity, while presses at t and
                // t+6000 ms show the message again.
                if (now - self.lastBackPressTime > 5000) {
                    self.mkTheme?.menuSnackbar(self, "뒤로 버튼을 한번더 누르시면 종료됩니다.")
                    self.lastBackPressTime = now
                } else {
                    self.finish()
                }
            } else {
                self.supportFragmentManager.popBackStack()
            }
        }
    }

    var introResumeRunner: IntroResumeRunner? = null
    private var lastBackPressTime = 0L
    lateinit var permissionLaucher: ActivityResultLauncher<Array<String>>

    val permissionList: Array<String> = arrayOf( )
    var mkTheme: CommonMkTheme? = null

    val debugAction: String = "kr.co.fenlera.ACTION.DEBUGGING"

    /**
     * Created on the first getAppUpdateManager call rather than during construction, when the
     * activity's context is not yet attached.
     */
    private val appUpdateManagerLazy = lazy { AppUpdateManagerFactory.create(this) }
    fun getAppUpdateManager(): AppUpdateManager {
        return appUpdateManagerLazy.value
    }

    /**
     * Registered as a field initializer, which runs before the activity starts, as the Activity
     * Result API requires of every registration.
     */
    val updateLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        UpdateFlowCallback()
    )

    /**
     * Both finders return the first attached fragment of the given type, or null when none has
     * been added.
     */
    fun findStartIntroFragment(): IntroFragment? {
        return (supportFragmentManager.fragments
            .firstOrNull { it is IntroFragment }) as? IntroFragment?
    }

    fun getWebRootFragment(): WebRootFragment? {
        return (supportFragmentManager.fragments
            .firstOrNull { it is WebRootFragment }) as? WebRootFragment?
    }

    fun checkForAppUpdate() {

        // The web root fragment, if present, is started first. Update info is then fetched
        // asynchronously, and only a successful result reaches the handler.
        this.getWebRootFragment()?.go()

        val appUpdateInfoTask = this.getAppUpdateManager().appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener(ListenerAdapter(AppUpdateInfoHandler(this, 1), 14))
    }

    /**
     * onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main)

        this.mkTheme = ThemeFactory.createTheme(this)

        // Listens for the same push action that the notice screen broadcasts after clearing the
        // badge, plus the debug action.
        val filter = IntentFilter("kr.co.fenlera.magic.PUSH")
        filter.addAction(debugAction)

        // The flagged overload exists from API 33 on; RECEIVER_EXPORTED lets broadcasts from other
        // apps reach the receiver as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(pushReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            this.registerReceiver(pushReceiver, filter)
        }

        val factory = FragmentFactory()
        val mainFragment: IntroFragment = factory.instantiate(classLoader, IntroFragment::class.java.name) as IntroFragment

        supportFragmentManager
            .beginTransaction()
            .add(R.id.main_fragment, mainFragment)
            .commit()

        // Also registered in onCreate, still before the activity is started; permission results go
        // to the adapter built on this activity.
        this.permissionLaucher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            ListenerAdapter(this, 13)
        )

        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(this@WMainActivity)
            }
        })
    }

    /**
     * onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // swallowed to keep teardown going.
            this.unregisterReceiver(this.pushReceiver)
        } catch (e: Exception) {
            // ignore...
        }

        try {
            this.getAppUpdateManager().unregisterListener(InstallNoopListener())
        } catch (e: Exception) {
            // ignore...
        }

    }

    /**
     * onResume
     */
    override fun onResume() {
        super.onResume()

        // Runs on every resume with the activity's current intent, so the tracker manager checks
        // the referrer each time the screen returns.
        TrackerManager.getInstance().checkReferrer(this.intent)

        this.mkTheme?.applyBarStyle()
    }

    /**
     * onNewIntent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // 딥링크 처리
        val deepLinkUrl = this.getDeepLinkUrl(intent)
        // A deep link is loaded only when the web root fragment and its web view already exist;
        // otherwise it is dropped.
        if (deepLinkUrl != null) {
            this.getWebRootFragment()?.webView?.loadPage(deepLinkUrl)
        }

        // 푸시 (any app can start this activity: only the shop's own pages are loaded)
        intent.let {
            val type = it.getStringExtra("type")
            val page = it.getStringExtra("page")
            // The page extra loads only with type load_page and when AppInfo accepts it as a site
            // page. The notification handling below runs either way.
            if (page != null && "load_page" == type && AppInfo(this).isSitePage(page)) {
                this.getWebRootFragment()?.webView?.loadPage(page)
            }

            handlePushNotification(it)
        }
    }

    /**
     * onNewIntent
     */
    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        super.onNewIntent(intent, caller)

        TrackerManager.getInstance()
            .checkReferrer(intent)
    }

    /**
     * 딥링크 URL 생성
     */
    fun getDeepLinkUrl(intent: Intent): String? {
        val data: Uri? = intent.data
        val host = data?.host

        data?.let {
            val appSchema = resources.getString(R.string.app_schema)
            if (appSchema == it.scheme && host == "page") {
                val sp: SharedPreferences = this.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                val apiUrl = sp.getString("kApiUrl", "")

                val query = it.query

                return "$apiUrl/$query"
            } else if (appSchema == it.scheme && host == "wisaapp") {
                val page = it.getQueryParameter("page")

                val sp: SharedPreferences = this.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                val apiUrl = sp.getString("kApiUrl", "")

                val pagePath = page ?: ""

                return "$apiUrl/$pagePath"
            }
        }
        return null
    }

    /**
     * 푸시 발생 시점
     */
    private val pushReceiver: PushReceiver = PushReceiver(this)

    /**
     * 푸시 처리 된경우 ...
     */
    fun handlePushNotification(intent: Intent) {

        val type = intent.getStringExtra("type")
        // Intents without a notification bundle return here, before anything is logged.
        val notification = intent.getBundleExtra("notification") ?: return

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val eventBundle = Bundle()
        // Every handled notification logs one push_click event whose no field is the push_seq, or
        // empty when that is absent.
        eventBundle.putString("no", notification.getString("push_seq") ?: "")
        firebaseAnalytics.logEvent("push_click", eventBundle)

        when (type) {
            /**
             * 다이렉트 메시지
             */
            "direct" -> {
                val link = notification.getString("link")

                // Only non-empty links that AppInfo accepts as site pages are loaded, and only if
                // the web root fragment has a web view.
                if (link != null && link.isNotEmpty() && AppInfo(this).isSitePage(link)) this.getWebRootFragment()?.webView?.loadPage(link)

                // The visit count runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                lifecycleScope.launch {
                    // Sent with errors hidden, so a failure (offline, server down) stays silent.
                    try {
                        EnterCountJob(this@WMainActivity, notification).execute()
                    } catch (e: ApiException) {
                    }
                }

            }

            /**
             * 공지 / 알람 메시지
             */
            "notice", "alarm" -> {
                // Notices and alarms open in their own screen, which reads the type and push_seq
                // extras to build its page request.
                val noticeIntent = Intent(this, WNofiActivity::class.java)
                noticeIntent.putExtra("link", notification.getString("link"))
                noticeIntent.putExtra("type", type)
                noticeIntent.putExtra("push_seq", notification.getString("push_seq"))
                startActivity(noticeIntent)
            }

            /**
             * 개별 메시지 ( 웹 처리 )
             */
            "individual" -> {
                val link = notification.getString("link")
                if (link != null && link.isNotEmpty() && AppInfo(this).isSitePage(link)) this.getWebRootFragment()?.webView?.loadPage(link)
            }

            else -> {}
        }

    }

}
