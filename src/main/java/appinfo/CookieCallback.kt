package appinfo

import android.webkit.ValueCallback
import ui.PendingPageLoad

/**
 * Loads the pending page once the access-device cookie is set, on the base URL (kind 0) or the
 * cookie URL (kind 1).
 */
class CookieCallback(private val pending: PendingPageLoad, val kind: Int) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        pending.run()
    }
}
