package intro

import androidx.activity.result.ActivityResultCallback
import base.AppUpdateInfoHandler
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import kr.co.fenlera.base.core.WMainActivity

/**
 * Kind 13: the main screen's permission result, which runs the activity's stored intro runnable,
 * whatever was granted. Kind 14: the app update info, handed to the [AppUpdateInfoHandler].
 */
class ListenerAdapter(private val target: Any, private val kind: Int) :
    ActivityResultCallback<Map<String, Boolean>>,
    OnSuccessListener<AppUpdateInfo> {

    override fun onActivityResult(result: Map<String, Boolean>) {
        (target as WMainActivity).introResumeRunner?.run()
    }

    override fun onSuccess(info: AppUpdateInfo) {
        (target as AppUpdateInfoHandler).handle(info)
    }
}
