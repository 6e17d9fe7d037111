/*
 * Shows the permission guide screen. It fills the heading and notice text with the app's name,
 * shows a location section only when a function is registered under the gps key, and closes with
 * RESULT_OK when the close view is tapped.
 */
package kr.co.fenlera.base.core

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.main.BaseActivity
import kr.co.fenlera.common.func.WSFunc
import kr.co.fenlera.base.R

class PermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission)

        val title = findViewById<TextView>(R.id.permission_title)
        val txt2 = findViewById<TextView>(R.id.permission_txt2)
        val locationTxt = findViewById<TextView>(R.id.permission_location_txt)
        val locationGroup = findViewById<View>(R.id.permission_location_group)

        val closeBtn: View = findViewById(R.id.permission_close)
        closeBtn.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        // A null result means no gps function is registered, so the whole location group is hidden
        // rather than shown empty; otherwise its text comes from value1.
        val gpsFunc = WSFunc.instance.instance("app.func.gps.class")
        if (gpsFunc == null) {
            locationGroup.visibility = View.GONE
        } else {
            locationGroup.visibility = View.VISIBLE
            locationTxt.text = gpsFunc.value1()
        }

        val appName = getString(R.string.app_name)
        title.text = "고객님의 편리한\n $appName 앱 이용을 위해 아래\n접근권한의 허용이 필요합니다."
        txt2.text = "필수접근 권한’은 $appName 앱 실행을 위해 반드시 필요합니다."
    }

    override fun onResume() {
        super.onResume()

        applyLightSystemBars()
    }
}
