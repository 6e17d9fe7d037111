/*
 * Records consent "N" through setPushAgreement, then reports false, even if that request failed.
 */
package app.marketing

import app.main.BaseActivity

class MarketingDeclineJob(
    private val context: BaseActivity,
    private val callback: (Boolean) -> Unit
) {
    suspend operator fun invoke() {
        MarketingPopupHelper.setPushAgreement(context, "N")
        callback(false)
    }
}
