package app.main

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.fragments.WebSingleFragment

/** [KO] 웹뷰 초기화 후 네비바 높이/하단 시스템바 만큼 body 패딩 CSS 주입 */
internal class WebInsetsListener(
    private val activity: WNofiActivity,
    private val fragment: WebSingleFragment?,
    private val url: String,
    private val params: HashMap<String, String>
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navibarHeight = activity.navibarView.height
        val density = activity.resources.displayMetrics.density
        // Pixels to dp, truncated: a 168 px navibar at density 3.0 gives 56, and so does 170 px.
        val topPadding = (navibarHeight / density).toInt()
        val safeAreaInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The bottom system bar in dp becomes the page's bottom padding.
        val bottomPadding = (safeAreaInsets.bottom / density).toInt()

        // [KO] 웹뷰 로드 후 CSS 파일 요청을 body 패딩 스타일로 대체
        // With a null fragment or WebView, every step below does nothing.
        fragment?.webView?.initWebView(fragment, url, url, params)
        fragment?.webView?.scrollListeners?.add(activity)

        // Requests for this stylesheet are answered with the body padding instead. CSS px matches
        // the dp values computed above.
        fragment?.webView?.wWebClient?.cssOverrides?.put(
            "user-list.css",
            "body{ padding-top : ${topPadding}px; padding-bottom : ${bottomPadding}px;}"
        )
        fragment?.webView?.wWebClient?.cssOverrides?.put(
            "user-list-dev.css",
            "body{ padding-top : ${topPadding}px; padding-bottom : ${bottomPadding}px;}"
        )

        // The insets are returned unchanged.
        return insets
    }
}
