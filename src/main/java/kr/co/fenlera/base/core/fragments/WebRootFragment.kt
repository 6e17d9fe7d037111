package kr.co.fenlera.base.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import intro.AnimationCompleteListener
import app.intro.AnimationEndRunner
import intro.HideIntroListener
import intro.loginFlow
import web.WebEventListener
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import kotlinx.coroutines.launch
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.WMainActivity
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

// 사용자 정의 웹뷰를 포함하고 있는 Root 프래그먼트 입니다.
class WebRootFragment() : WebFragment(), WebEventListener {
    /**
     * Guards visiableWebView so push handling and intro hiding happen at most once per fragment
     * instance.
     */
    private var once = false

    /**
     * 프래그먼트에 대한 레이아웃을 생성하고 루트 View를 반환합니다.
     *
     * @param inflater 레이아웃을 기를 때 사용하는 인플럭터
     * @param container 레이아웃이 들어갈 상위 컨테이너 View
     * @param savedInstanceState 이전에 저장된 상태를 담고 있는 번들 객체
     * @return 생성된 레이아웃의 루트 View
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutInflater.from(
            context
        ).inflate(
            R.layout.fragment_web_root,
            container,
            false
        )
    }

    /**
     * 시작 URL과 딥 링크 URL로 웹뷰를 초기화합니다.
     */
    fun completeInit() {
        // Nothing loads when appInfo is null or there is no activity.
        appInfo?.run {
            // 액티비티를 얻어옵니다.
            val activity = activity as WMainActivity?
            var url: String? = startUrl // 기본 URL
            // act에 현재 액티비티가 있다면
            activity?.run {
                // 딥 링크 URL이 있는 경우 URL 변경
                getDeepLinkUrl(intent)?.let {
                    url = it
                }
                // url is always startUrl; urlParam is the deep link when one exists, otherwise
                // startUrl again.
                webView?.initWebView(
                    this@WebRootFragment,  // 현재 프래그먼트를 타겟으로 설정
                    startUrl,         // 기본 URL 전달
                    url,             // 변경된 URL 전달
                    null
                )
            }
        }
    }

    /**
     * 인트로 Fragment를 숨기는 애니메이션을 실행합니다.
     */
    private fun hideIntro() {
        val act = activity as WMainActivity?
        if (view != null && act != null) {
            // If the intro fragment or its view is gone, no fade starts and HideIntroListener
            // never runs.
            val intro = act.findStartIntroFragment()
            if (intro != null && intro.view != null) {
                intro.run {
                    // The later alpha(0f) replaces the pending alphaBy, so the intro fades from
                    // its current alpha to 0 over 1.2 s before HideIntroListener runs.
                    view?.animate()
                        ?.alphaBy(1f)
                        ?.alpha(0f)
                        ?.setDuration(1200)
                        ?.setListener(HideIntroListener(this@WebRootFragment, act))
                        ?.start()
                }
            }
        }
    }

    /***
     * 사용자 정보로 로그인을 요청합니다.
     */
    private fun reqLogin(userInfo: JSONObject) {
        val act = activity as WMainActivity? ?: return
        val memberId = userInfo.optString("userId")
        // Runs on the activity's lifecycle scope, so login is cancelled if the activity is
        // destroyed; a missing userId is passed as an empty string.
        act.lifecycleScope.launch { act.loginFlow(memberId, this@WebRootFragment, userInfo) }
    }

    /**
     * 전달받은 정보를 반영하여 어플리케이션을 구동합니다.
     */
    fun go() {
        appInfo?.let {
            // onApplyWindowInsets 즉시 적용
            ViewCompat.setOnApplyWindowInsetsListener(
                requireActivity().window.decorView
            ) { _, insets ->
                // 액티비티에 인셋을 적용합니다.
                val act = activity as? WMainActivity
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                act?.mkTheme?.applyTheMainTheme(systemBars)
                act?.mkTheme?.applyTheMainWebViewTheme(systemBars)
                act?.mkTheme?.updateAppbadge()
                // Returned unconsumed so child views still receive the insets.
                insets
            }
            // Forces an inset pass now instead of waiting for the next system change.
            ViewCompat.requestApplyInsets(requireActivity().window.decorView)
            // 초기 페이지 모드 선정
            if (it.startUrl.isNotEmpty()) {
                // A missing kSolutionType reads as "", so auto-login runs only for type "W" with
                // stored userInfo; an empty startUrl loads nothing.
                val solutionType = it.preferences().getString("kSolutionType", "")!!
                val userInfo = it.userInfo
                if (solutionType == "W" && userInfo != null) {
                    // 자동 로그인 진행
                    reqLogin(userInfo)
                }
                else {
                    // 딥링크에 접속
                    completeInit()
                }
            }
        }
    }

    /**
     * 프래그먼트가 재개될 때 호출되는 메서드입니다.
     *
     * 이 메서드는 부모 프래그먼트의 `onResume()` 메서드를 호출한 후 현재 액티비티가 WMainActivity 인 경우,
     * WMainActivity의 테마 업데이트를 수행합니다. 테마 업데이트는 WMainActivity.mkTheme.updateAppbadge() 메서드를 호출하여 수행됩니다.
     */
    override fun onResume() {
        super.onResume()

        val activity = activity as? WMainActivity
        // 액티비티가 WMainActivity 인 경우 테마를 업데이트 합니다.
        activity?.mkTheme?.updateAppbadge()
    }

    // 로딩이 시작될 때 호출됩니다.
    override fun onPageStarted(url: String?) {
        // NO-OP
    }
    // 로딩이 끝났을 때 호출됩니다.
    override fun onPageFinished(url: String?) {
        // NO-OP
    }
    // 새 URL을 로드하려 할 때 호출 됩니다. false를 반환하면 지정된 URL을 로드합니다.
    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        // Returning false lets the WebView load every URL itself.
        return false
    }
    // WebView 가 시각적으로 표시된 후에 호출됩니다.
    override fun visiableWebView(webView: WebView?) {
        // once is set even when the activity is unusable or no intro exists, so later calls never
        // retry.
        if(!once) {
            val activity = activity as WMainActivity?
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                // Intent를 직접적으로 처리합니다.
                activity.handlePushNotification(activity.intent)

                val introFragment = activity.findStartIntroFragment()
                if (introFragment != null) {
                    // Every branch below ends by running this, either at once or when the intro
                    // animation ends.
                    val runner = Runnable { hideIntro() }

                    try {
                        // 로티 혹은 GIF를 사용합니다.
                        val introAppInfo = introFragment.appInfo!!
                        val parts = introAppInfo.introInfo?.getJSONArray("part")
                        val part = parts?.optJSONObject(0)
                        val fileType = part?.optString("fileType") ?: ""

                        if (fileType == "gif") {
                            // The GIF view is expected at child index 1 and the Lottie view at
                            // index 2; any other view type casts to null and the intro hides at
                            // once.
                            val gifView = introFragment.splashView?.getChildAt(1)
                            val gifDrawable = (gifView as? GifImageView)?.drawable as? GifDrawable
                            // 한 번만 재생되는 GIF는 재생이 끝난 뒤 인트로를 숨기고, 그 외에는 바로 숨깁니다.
                            if (gifDrawable != null && gifDrawable.loopCount == 1) {
                                // A GIF that has already finished is hidden now instead of waiting
                                // on a listener.
                                if (gifDrawable.isAnimationCompleted) {
                                    runner.run()
                                } else {
                                    gifDrawable.addAnimationListener(
                                        AnimationCompleteListener(
                                            runner
                                        )
                                    )
                                }
                            }
                            else {
                                runner.run()
                            }
                        } else if (fileType == "json") {
                            val lotieView = introFragment.splashView?.getChildAt(2)
                            val lotieDrawable = (lotieView as? LottieAnimationView)?.drawable as? LottieDrawable
                            // 반복하지 않는 로티 애니메이션은 재생이 끝난 뒤 인트로를 숨기고, 그 외에는 바로 숨깁니다.
                            if (lotieDrawable != null && lotieDrawable.repeatCount < 1) {
                                // One that has already stopped is hidden now instead of waiting on
                                // a listener.
                                if (!lotieDrawable.isAnimating) {
                                    runner.run()
                                } else {
                                    lotieDrawable.addAnimatorListener(AnimationEndRunner(runner))
                                }
                            }
                            else {
                                runner.run()
                            }
                        } else {
                            runner.run()
                        }
                    } catch (e: Exception) {
                        runner.run()
                    }
                }
            }
            once = true
        }
    }
}
