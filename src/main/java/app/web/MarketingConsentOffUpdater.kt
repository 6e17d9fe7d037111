/*
 * Records that the user turned push marketing consent off by passing N.
 */
package app.web

import app.main.BaseActivity
import app.marketing.MarketingPopupHelper

class MarketingConsentOffUpdater(private val host: BaseActivity) {
    suspend fun update() {
        MarketingPopupHelper.setPushAgreement(host, "N")
    }
}
