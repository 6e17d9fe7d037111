package app.web

import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultCallback
import app.intro.IntroCallback

/**
 * The file chooser's camera permission result: granted opens the image chooser with the camera,
 * refused opens the page's own picker.
 */
class CameraPermissionCallback(
    private val handler: WebChromeHandler,
    private val callback: IntroCallback,
    private val params: WebChromeClient.FileChooserParams
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        if (result["android.permission.CAMERA"] == true) {
            handler.openImageChooser(callback)
        } else {
            handler.fragment.launchActivityResult(params.createIntent(), callback)
        }
    }
}

/**
 * True when the chooser's accept type names [kind], e.g. "image" in "image/png".
 */
fun acceptTypeMatches(kind: String, acceptType: String): Boolean = acceptType.contains(kind)
