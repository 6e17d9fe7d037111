package app.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import kr.co.fenlera.base.core.WMainActivity

/** [KO] 푸시 수신 시 앱 배지 갱신, 디버그 액션 수신 시 WebView 디버깅 활성화 */
internal class PushReceiver(private val activity: WMainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action is ignored.
        val action = intent?.action ?: return
        if (action == "kr.co.fenlera.magic.PUSH") {
            activity.mkTheme?.updateAppbadge()
        } else if (action == activity.debugAction) {
            // This enables debugging for every WebView in the app process.
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
}
