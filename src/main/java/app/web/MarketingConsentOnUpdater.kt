/*
 * Records that the user turned push marketing consent on by passing Y.
 */
package app.web

import app.main.BaseActivity
import app.marketing.MarketingPopupHelper

class MarketingConsentOnUpdater(private val host: BaseActivity) {
    suspend fun update() {
        MarketingPopupHelper.setPushAgreement(host, "Y")
    }
}
