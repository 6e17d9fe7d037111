package app.main

import android.app.Activity
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

/**
 * The Play update flow's result; a cancelled or failed update leaves the app as it is.
 */
class UpdateFlowCallback : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            Log.d("UpdateFlow", "update flow ended: ${result.resultCode}")
        }
    }
}
