package kr.co.fenlera.base.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import web.WebEventListener
import kr.co.fenlera.base.R

// 사용자 정의 웹뷰를 포함하고 있는 Single 프래그먼트 입니다.
// 웹뷰 이벤트는 액티비티로 전달됩니다.
class WebSingleFragment : WebFragment(), WebEventListener {

    /**
     * 프래그먼트의 레이아웃을 생성하고 반환합니다.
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
        // fragment_web_single.xml 레이아웃 파일을 기반으로 레이아웃을 생성하고 반환합니다.
        return LayoutInflater.from(requireActivity()).inflate(
            R.layout.fragment_web_single,
            container,
            false
        )
    }

    // WebView에서 페이지 로딩이 시작될 때 호출되는 메서드입니다.
    override fun onPageStarted(url: String?) {
        // Events are forwarded only when the host activity implements WebEventListener; otherwise
        // they are dropped.
        val ev = activity as? WebEventListener
        ev?.onPageStarted(url)
    }
    // WebView에서 페이지 로딩이 완료될 때 호출되는 메서드입니다.
    override fun onPageFinished(url: String?) {
        val ev = activity as? WebEventListener
        ev?.onPageFinished(url)
    }
    // WebView에서 URL 로딩을 처리하기 전에 호출되는 메서드입니다.
    // 액티비티가 WebEventListener 라면 `ev.shouldOverrideUrlLoading(url)`를 호출하고 결과를 반환합니다.
    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        val ev = activity as? WebEventListener
        // With no listening activity, false lets the WebView load the URL itself.
        return if(ev != null) ev.shouldOverrideUrlLoading(url) else false
    }
    // WebView가 시각적으로 표시된 후에 호출되는 메서드입니다.
    override fun visiableWebView(webView: WebView?) {
        val ev = activity as? WebEventListener
        ev?.visiableWebView(webView)
    }
}
