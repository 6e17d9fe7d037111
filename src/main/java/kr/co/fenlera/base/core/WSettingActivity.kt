/*
 * Settings screen that shows the installed app version, wires an update button and a version row
 * to click handlers, and binds a push-consent switch. onCreate installs the switch listener, then
 * launches a lifecycle-scoped job. The companion helpers let that job and the listeners set the
 * switch state from outside the instance.
 */
package kr.co.fenlera.base.core

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import app.network.NetworkClient
import kotlinx.coroutines.launch
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONObject
import kr.co.fenlera.base.R
import app.main.BaseActivity
import app.main.PushSwitchListener
import app.main.SettingClickListener
import app.main.LoadPushAgreeJob

class WSettingActivity : BaseActivity() {
    var counter = 0
    var loaded = false
    lateinit var eventSwitch: SwitchCompat
    val pinCode: String = "111111"

    companion object {
        /**
         * Requests the stored push agreement with mode get_push_agree_tot and checks the switch
         * only when the JSON field result is exactly "Y"; any other value, or a missing field,
         * leaves it unchecked.
         */
        suspend fun loadPushAgreeState(activity: WSettingActivity) {
            val client = NetworkClient(activity)
            val formApp = ApiFormApp(activity)
            formApp.setParams(mapOf("mode" to "get_push_agree_tot"))

            // A body that is not a JSONObject fails here with ClassCastException before the switch
            // is touched.
            val result = client.fetchBody(formApp) as JSONObject
            // Setting isChecked also fires the checked-change listener installed in onCreate, and
            // loaded is still false at that moment.
            activity.eventSwitch.isChecked = result.optString("result") == "Y"
            // Skips the toggle animation so the restored state appears at once.
            activity.eventSwitch.jumpDrawablesToCurrentState()
            activity.loaded = true
        }

        fun setEventSwitchChecked(activity: WSettingActivity, checked: Boolean) {
            activity.eventSwitch.isChecked = checked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // Must be assigned before the job launched below, because the companion helpers read this
        // lateinit field.
        eventSwitch = findViewById(R.id.wisa_event_push_onoff)
        val tvVersion = findViewById<TextView>(R.id.wisa_cur_app_version)

        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (exception: PackageManager.NameNotFoundException) {
            exception.printStackTrace()
            null
        }

        tvVersion.text = packageInfo?.versionName ?: "Uknown"

        eventSwitch.setOnCheckedChangeListener(PushSwitchListener(this))
        findViewById<Button>(R.id.btn_update).setOnClickListener(SettingClickListener(this, 0))
        findViewById<View>(R.id.wisa_cur_version_group).setOnClickListener(SettingClickListener(this, 1))

        lifecycleScope.launch {
            LoadPushAgreeJob(this@WSettingActivity).execute()
        }
    }

    override fun onResume() {
        super.onResume()
        applyLightSystemBars()
    }
}
