package app.intro

import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultCallback

/**
 * Grants the page's camera/microphone request when every asked permission was granted, else denies it.
 */
class PermissionRequestCallback(
    private val request: PermissionRequest
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        // A dismissed request answers with no permissions at all: that denies too.
        if (result.isNotEmpty() && result.values.all { it }) {
            request.grant(request.resources)
        } else {
            request.deny()
        }
    }
}
