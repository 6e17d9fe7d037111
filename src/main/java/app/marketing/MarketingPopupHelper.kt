/*
 * Runs the marketing consent flow and holds two small device helpers. showMarketingPopup fetches
 * the marketing message. It then shows either a web page popup, when a URL is stored in
 * preferences, or a two-button dialog, and both are wired to the caller's callback. With no
 * message it records a decline directly. setPushAgreement sends the Y or N choice to the server
 * and, for Y, shows a dated snackbar.
 */
package app.marketing

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import app.api.ApiException
import app.main.BaseActivity
import app.network.NetworkClient
import app.popup.TwoButtonDialog
import app.web.WebPopupDialog
import com.google.android.material.snackbar.Snackbar
import kr.co.fenlera.common.http.ApiFormApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MarketingPopupHelper {

    @JvmField
    val rootPaths = arrayOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/",
        "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/",
        "/system/bin/failsafe/", "/system/sd/xbin/",
        "/system/usr/we-need-root/", "/system/xbin/",
        "/system/app/Superuser.apk", "/cache", "/data", "/dev"
    )

    // Looks for the given file in locations typical of rooted devices
    @JvmStatic
    fun hasRootFile(suFileName: String): Boolean {
        // The loop stops at the first path where the name exists, so the result is true if any one
        // listed location has it.
        for (path in rootPaths) {
            if (File(path, suFileName).exists()) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun createTintFilter(color: Int): ColorFilter {
        // API 29 and up use BlendMode.SRC_ATOP and older versions use PorterDuff SRC_IN. Both
        // paint the color only where the drawn content has coverage.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    suspend fun showMarketingPopup(
        activity: BaseActivity,
        popupEnabled: Boolean,
        callback: (Boolean) -> Unit
    ) {
        // showErrors is set only on this client; setPushAgreement builds its own client without
        // it.
        val networkClient = NetworkClient(activity).apply { showErrors = true }

        val request = ApiFormApp(activity)
        request.setParams(mapOf("mode" to "get_marketing_msg"))
        // The cast requires the body to be a JSONObject; any other type throws ClassCastException
        // here.
        val response = networkClient.fetchBody(request) as org.json.JSONObject
        val marketingMsg = response.optJSONObject("marketing")

        if (marketingMsg != null) {
            val confirmListener =
                MarketingButtonListener(activity, callback, 0)
            val cancelListener =
                MarketingButtonListener(activity, callback, 1)

            val preferences = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
            // A missing key yields an empty string, which selects the native two-button dialog
            // below.
            val popupUrl = preferences.getString("kMarketingPopupUrl", "")!!

            val dialog: Dialog = if (popupUrl.isNotEmpty()) {
                WebPopupDialog(popupUrl, activity).apply {
                    this.confirmListener = confirmListener
                    this.cancelListener = cancelListener
                    // Not cancelable either: back does not dismiss the page without an answer.
                    setCancelable(false)
                }
            } else {
                TwoButtonDialog(activity).apply {
                    title = marketingMsg.optString("marketing_title")
                    message = marketingMsg.optString("marketing_msg")
                    confirmText = "동의"
                    cancelText = "미동의"
                    this.confirmListener = confirmListener
                    // Cancel goes through MarketingClickListener, which may ask again before
                    // declining. It receives the cancel listener as its negative listener and the
                    // confirm listener as its positive one.
                    this.cancelListener = MarketingClickListener(
                        marketingMsg,
                        popupEnabled,
                        activity,
                        cancelListener,
                        confirmListener
                    )
                    setCancelable(false)
                }
            }
            dialog.show()
        } else {
            // With no marketing block in the response, consent is recorded as declined and the
            // callback gets false, with no dialog shown.
            setPushAgreement(activity, "N")
            callback(false)
        }
    }

    suspend fun setPushAgreement(activity: Activity, agree: String) {
        try {
            val networkClient = NetworkClient(activity)
            val request = ApiFormApp(activity)
            request.setParams(
                mapOf(
                    "mode" to "set_push_agree_tot",
                    "marketing_agree" to agree
                )
            )
            networkClient.fetchBody(request)
        } catch (e: ApiException) {
            return
        }

        try {
            // The date shows year, month and day separated by dots, using the device locale.
            val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
            val currentDate = sdf.format(Date())
            if (agree == "Y") {
                val view = activity.window.decorView
                // The app name is looked up at run time by the resource name "app_name" rather
                // than through a generated constant.
                val appName: String = activity.resources.getString(
                    activity.resources.getIdentifier(
                        "app_name",
                        "string",
                        activity.packageName
                    )
                )
                // Only agreement is announced; a decline shows nothing.
                Snackbar.make(
                    view,
                    "마케팅 푸시알림이 허용 처리되었습니다. $appName ($currentDate)",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        } catch (e: ApiException) {
        }
    }
}
