package appinfo

import android.webkit.ValueCallback
import ui.PendingPageLoad

/**
 * Loads the pending page once the access-device cookie is set, on the base URL or the cookie URL.
 */
class CookieCallback(private val pending: PendingPageLoad) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        pending.run()
    }
}
