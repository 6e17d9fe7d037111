/*
 * Records consent "Y" through setPushAgreement, then reports true, even if that request failed.
 */
package app.marketing

import app.main.BaseActivity

class MarketingAgreeJob(
    private val context: BaseActivity,
    private val callback: (Boolean) -> Unit
) {
    suspend operator fun invoke() {
        MarketingPopupHelper.setPushAgreement(context, "Y")
        callback(true)
    }
}
