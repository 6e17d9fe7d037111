package app.web

import app.host.AppHost
import app.marketing.MarketingPopupHelper

class MarketingConsentOffUpdater(private val host: AppHost) {
    suspend fun update() {
        MarketingPopupHelper.setPushAgreement(host, "N")
    }
}
