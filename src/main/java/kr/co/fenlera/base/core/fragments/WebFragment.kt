package kr.co.fenlera.base.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import app.intro.PermissionFragment
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.WWebView

// 사용자 정의 웹뷰를 포함하고 있는 프래그먼트 입니다.
open class WebFragment : PermissionFragment() {

    /**
     * Null before onViewCreated and after onDestroyView, so every use goes through a safe call.
     */
    var webView: WWebView? = null
    var isOpenNewWindow = false     // 새창 오픈 여부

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
        // fragment_web_root.xml 레이아웃 파일을 기반으로 레이아웃을 생성하고 반환합니다.
        return LayoutInflater.from(requireActivity()).inflate(
            R.layout.fragment_web_root,
            container,
            false
        )
    }

    /**
     * 프래그먼트의 View가 제거될 때, 슈퍼 클래스의 onDestroyView()를 호출합니다.
     * 웹뷰의 클라이언트를 해제하고 WebView 객체를 null로 초기화합니다.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        webView?.apply {
            // A default client replaces the one set earlier and the chrome client is dropped, so
            // earlier callbacks stop firing once the view is gone.
            webViewClient = WebViewClient()
            webChromeClient = null
        }
        // Clearing the reference lets the view tree be released while the fragment instance itself
        // may live on.
        webView = null
    }

    /**
     * 프래그먼트가 일시 중지(Pause) 상태가 될 때 호출됩니다.
     * 슈퍼 클래스의 onPause()를 호출한 후, 웹뷰의 onPause() 메서드를 호출하여 웹뷰의 동작을 중지합니다.
     */
    override fun onPause() {
        super.onPause()
        webView?.onPause()  // 웹뷰의 onPause() 메서드를 호출하여 웹뷰의 동작을 중지
    }

    /**
     * 프래그먼트가 재개(Resume) 상태가 될 때 호출됩니다.
     * 슈퍼 클래스의 onResume()를 호출한 후, 웹뷰의 onResume() 메서드를 호출하여 웹뷰의 동작을 재개합니다.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume() // 웹뷰의 onResume() 메서드를 호출하여 웹뷰의 동작을 재개
    }

    /**
     * 뷰가 생성된 후, view 객체를 이용해 웹뷰 객체를 초기화합니다.
     *
     * @param view 뷰 객체
     * @param savedInstanceState 저장된 인스턴스 상태
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the layout has no wisa_webview, webView stays null and the pause, resume and destroy
        // steps skip it.
        super.onViewCreated(view, savedInstanceState)
        // 뷰 객체를 이용하여 웹뷰 객체를 초기화
        webView = view.findViewById(R.id.wisa_webview)
    }
}
