package app.marketing

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.main.BaseActivity
import kotlinx.coroutines.launch

/**
 * The marketing dialog's answer: kind 0 agrees ("Y"), kind 1 declines ("N"); [callback] is told after.
 */
class MarketingButtonListener(
    private val context: BaseActivity,
    private val callback: (Boolean) -> Unit,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        context.lifecycleScope.launch {
            if (kind == 0) {
                MarketingAgreeJob(context, callback)()
            } else {
                MarketingDeclineJob(context, callback)()
            }
        }
    }
}
