/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface. Some calls return a
 * string at once: badge count, device id, GPS state, OS version and app version. The others start
 * work on the hosting activity, such as intents, a dialog, print jobs or coroutines. Results that
 * arrive later (contact pick, scan) go back to the page by loading a script from
 * ScriptBuilder.buildCall, built from the callback name the page passed and a JSON string. Bridge
 * calls come in off the main thread, so UI work is posted with runOnUiThread, and several methods
 * return early when the fragment has no activity.
 */
package kr.co.fenlera.base.component

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.print.PrintManager
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.lifecycle.lifecycleScope
import app.intro.PermissionFragment
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.WWebView
import kr.co.fenlera.common.http.ApiFormApp
import app.marketing.ImagePrintAdapter
import org.json.JSONException
import org.json.JSONObject
import app.popup.TwoButtonDialog
import app.main.BaseActivity
import app.util.ScriptBuilder
import account.AccountStore
import app.web.MarketingConsentOffUpdater
import app.web.MarketingConsentOnUpdater
import app.web.PushAgreeLoader
import app.web.TokenListSyncer

/**
 * The fragment supplies the activity, context and launchActivityResult; webView is both the target
 * of callback scripts and the content printed by printPage.
 */
class BridgeEvent(
    private val fragment: PermissionFragment,
    val webView: WWebView
) {
    companion object {
        private const val TAG = "BridgeEvent"
    }

    @JavascriptInterface
    fun badgeCount(): String {
        val activity = fragment.requireActivity()
        val prefs = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        // The stored int is returned as text, so 3 becomes "3"; a missing key gives "0".
        return prefs.getInt("kAppBadge", 0).toString()
    }
    @JavascriptInterface
    fun browserUrl(url: String) {
        // Any failure, such as no app handling the URL, is logged here rather than thrown back
        // into JavaScript.
        fragment.requireActivity().runOnUiThread {
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                fragment.requireActivity().startActivity(browserIntent)
            } catch (e: Exception) {
                Log.e(TAG, "browserUrl: ", e)
            }
        }
    }
    @JavascriptInterface
    fun contact(callbackName: String) {
        // Picking from phone entries makes the returned URI point at a phone data row, which is
        // why "data1" in the query below holds the number.
        val contactIntent = Intent(Intent.ACTION_PICK).apply { data = ContactsContract.CommonDataKinds.Phone.CONTENT_URI }
        // The lambda runs after the user returns from the picker; on cancel, null data or an empty
        // cursor the callback is never called, so the page gets no reply.
        fragment.launchActivityResult(contactIntent) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val contactUri = result.data?.data
                if (contactUri != null) {
                    // display name and phone number of the picked entry
                    fragment.requireContext().contentResolver
                        .query(contactUri, arrayOf("display_name", "data1"), null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                // Column indexes follow the projection order: 0 is the name and 1
                                // is the number.
                                val name = cursor.getString(0)
                                val number = cursor.getString(1)
                                val jsonObject = JSONObject()
                                jsonObject.put("name", name)
                                jsonObject.put("number", number)
                                // The page function named by callbackName receives one JSON string
                                // with keys "name" and "number".
                                webView.loadUrl(ScriptBuilder.buildCall(callbackName, jsonObject.toString()))
                            }
                        }
                }
            }
        }
    }
    @JavascriptInterface
    fun deviceId(): String { return AccountStore(fragment.requireActivity()).getDeviceId() }
    @JavascriptInterface
    fun goGPSConfig() { fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
    @JavascriptInterface
    fun goNotice() {
        fragment.requireActivity().runOnUiThread {
            fragment.startActivity(Intent(fragment.context, WNofiActivity::class.java))
        }
    }
    @JavascriptInterface
    fun goSetting() {
        fragment.requireActivity().runOnUiThread {
            fragment.startActivity(Intent(fragment.context, WSettingActivity::class.java))
        }
    }
    @JavascriptInterface
    fun isGpsEnabled(): String {
        val locationManager = fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Gives "Y" or "N" rather than a boolean, and only the GPS provider is checked.
        return if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) "Y" else "N"
    }
    @JavascriptInterface
    fun marketingAgree(callbackName: String) {
        val baseActivity = fragment.activity as BaseActivity? ?: return
        // The loader gets this bridge and the callback name so it can answer the page later; it
        // runs in the activity's lifecycleScope.
        baseActivity.lifecycleScope.launch { PushAgreeLoader(baseActivity, this@BridgeEvent, callbackName).load() }
    }
    @JavascriptInterface
    fun marketingPopup(params: String) {
        val baseActivity = fragment.activity as BaseActivity? ?: return
        // The bridge calls in on its own thread: the dialog is made and shown on the main thread.
        baseActivity.runOnUiThread {
            val popup = TwoButtonDialog(baseActivity)
            try {
                // params must be JSON with "title" and "content"; a missing key throws
                // JSONException, which is logged, and no dialog is shown.
                val jsonObject = JSONObject(params)
                popup.title = jsonObject.getString("title")
                popup.message = jsonObject.getString("content")
                popup.confirmText = "\ub3d9\uc758"
                popup.cancelText = "\ubbf8\ub3d9\uc758"
                // Each button launches its own updater in lifecycleScope, so the update is
                // cancelled if the activity is destroyed first.
                popup.confirmListener = DialogInterface.OnClickListener { _, _ ->
                    baseActivity.lifecycleScope.launch { MarketingConsentOnUpdater(baseActivity).update() }
                }
                popup.cancelListener = DialogInterface.OnClickListener { _, _ ->
                    baseActivity.lifecycleScope.launch { MarketingConsentOffUpdater(baseActivity).update() }
                }
                // Not cancelable, so the dialog cannot be dismissed without pressing one of the
                // two buttons.
                popup.setCancelable(false)
                popup.show()
            } catch (e: JSONException) {
                Log.e(TAG, "marketingPopup: ", e)
            }
        }
    }
    @JavascriptInterface
    fun movePage(page: String) {
        fragment.requireActivity().runOnUiThread {
            val pageIntent = Intent(fragment.context, WMainActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an existing WMainActivity in the task has the
            // activities above it closed and receives this intent instead of a new instance being
            // created.
            pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            pageIntent.putExtra("type", "load_page")
            pageIntent.putExtra("page", page)
            fragment.requireActivity().startActivity(pageIntent)
        }
    }
    @JavascriptInterface
    fun osVersion(): String = Build.VERSION.RELEASE
    @JavascriptInterface
    fun printPage() {
        val baseActivity = fragment.activity as BaseActivity? ?: return
        baseActivity.runOnUiThread {
            val printManager = baseActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            // The adapter renders the WebView's current content when the system print dialog runs.
            val adapter = webView.createPrintDocumentAdapter("magicappPage")
            printManager.print("magicappPrint", adapter, null)
        }
    }
    @JavascriptInterface
    fun printPageImage(base64: String) {
        val baseActivity = fragment.activity as BaseActivity? ?: return
        baseActivity.runOnUiThread {
            // drop a data-URL prefix such as "data:image/png;base64,"
            val encoded = base64.substring(base64.indexOf(",") + 1)
            // Data that is not an image prints nothing.
            val bytes = try { Base64.decode(encoded, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return@runOnUiThread }
            // decodeByteArray returns null when the bytes are not a decodable image, which ends
            // the call.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runOnUiThread
            val printManager = baseActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            // The adapter recycles the bitmap when the print job ends.
            printManager.print("magicappPrint", ImagePrintAdapter(baseActivity, bitmap), null)
        }
    }
    @JavascriptInterface
    fun saveMinfo(id: String, password: String) {
        val currentActivity = fragment.activity
        // Stops if the activity is finishing or destroyed; a null activity passes this check but
        // stops at the safe cast below.
        if (currentActivity != null && (currentActivity.isFinishing || currentActivity.isDestroyed)) return
        val baseActivity = fragment.activity as? BaseActivity ?: return
        val credentials = JSONObject().apply {
            put("userId", id)
            put("password", password)
        }
        val store = AccountStore(baseActivity)
        store.saveLoginInfo(credentials)
        // The member id is read back from the store after saving, so both requests use the stored
        // value.
        val loginInfo = AccountStore(baseActivity).loadLoginInfo()
        val memberId = loginInfo?.optString("userId")
        // Two requests are built: one sets the login status to "Y" for the member, the other
        // matches the saved push token (empty if none) to the member.
        val loginRequestMinfo = ApiFormApp(fragment.requireActivity()).params(
            mapOf("mode" to "set_login_stat", "login_stat" to "Y", "member_id" to memberId)
        )
        val pushRequestMinfo = ApiFormApp(fragment.requireActivity()).params(
            mapOf(
                "mode" to "matching",
                "token" to baseActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kGCM_KEY", "")!!,
                "member_id" to memberId
            )
        )
        // Both requests are handed to one syncer in lifecycleScope, in that order.
        baseActivity.lifecycleScope.launch { TokenListSyncer(baseActivity, listOf(loginRequestMinfo, pushRequestMinfo)).sync() }
    }
    @JavascriptInterface
    fun scanner(callbackName: String) {
        fragment.requireActivity().runOnUiThread {
            try {
                // The scanner activity is found by class name at runtime; if it is absent,
                // ClassNotFoundException is logged and nothing is launched.
                val scanIntent = Intent(fragment.context, Class.forName("com.google.zxing.client.android.CaptureActivity"))
                fragment.launchActivityResult(scanIntent) { result: ActivityResult ->
                    val data = result.data
                    // The result code is not checked here: any result that carries an Intent is
                    // reported. JSONObject.put with a null value removes the key, so a missing
                    // extra leaves that key out.
                    if (data != null) {
                        val jsonObject = JSONObject()
                        jsonObject.put("text", data.getStringExtra("text"))
                        jsonObject.put("format", data.getStringExtra("format"))
                        webView.loadUrl(ScriptBuilder.buildCall(callbackName, jsonObject.toString()))
                    }
                }
            } catch (e: ClassNotFoundException) {
                Log.e(TAG, "scanner: ", e)
            }
        }
    }
    @JavascriptInterface
    fun shareUrl(params: String) {
        try {
            val jsonObject = JSONObject(params)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // optString makes a missing "url" share empty text; params that are not valid JSON
                // are only logged.
                putExtra(Intent.EXTRA_TEXT, jsonObject.optString("url"))
            }
            fragment.startActivity(Intent.createChooser(shareIntent, "\uacf5\uc720\ud558\uae30"))
        } catch (e: JSONException) {
            Log.e(TAG, "shareUrl: ", e)
        }
    }
    @JavascriptInterface
    fun version(): String {
        val activity = fragment.requireActivity()
        return try {
            // A lookup failure, or a null versionName, falls back to the fixed string after the
            // elvis operator.
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        } ?: "Uknown"
    }
}
