package app.marketing

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.main.ExitAppJob
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WSettingActivity

/**
 * Confirms the hidden test push: it is sent, then the app closes.
 */
class PushConfirmListener(private val activity: WSettingActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.lifecycleScope.launch {
            ExitAppJob(activity).execute()
        }
    }
}
