/*
 * Bridges a WebFragment's web view to Android UI: JavaScript dialogs, popups opened in a
 * WebPopupFragment, geolocation, camera and microphone grants, the page-load progress bar and file
 * choosers. Permission checks go through ContextCompat. Missing grants are requested with
 * fragment.launchPermission and a callback object that receives the outcome. The shared
 * isOpenNewWindow flag limits each fragment to one popup at a time: onCreateWindow sets it on the
 * opener, and onCloseWindow clears it through the popup's opener link. An image file chooser
 * builds its own gallery-plus-camera chooser and keeps the camera target in pendingImageUri.
 */
package app.web

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kr.co.fenlera.base.R
import config.AppConfig
import appinfo.AppInfo
import app.intro.IntroCallback
import app.intro.PermissionRequestCallback
import app.intro.WebPopupFragment
import java.text.SimpleDateFormat
import java.util.Date
import kr.co.fenlera.base.core.WWebView
import kr.co.fenlera.base.core.fragments.WebFragment

class WebChromeHandler(val fragment: WebFragment) : WebChromeClient() {
    /**
     * Content URI the camera is asked to write to; it is set anew on each openImageChooser call.
     */
    var pendingImageUri: Uri? = null
    /**
     * Looked up in the fragment's view on each progress update while it is still null, then kept.
     */
    var progressBar: ProgressBar? = null

    fun openImageChooser(callback: IntroCallback) {
        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        // Photos go into a camera folder in the app cache, created on first use.
        val cacheDir = java.io.File(fragment.requireContext().cacheDir, "camera")
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        // File names are unique only to the second, so two shots within one second reuse the same
        // file name.
        val timestamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val imageFile = java.io.File(cacheDir, "camera_" + timestamp + ".jpg")
        
        val activity = fragment.requireActivity()
        // Creates a default AppConfig when none exists yet, so the app.id lookup below has a
        // config to read.
        if (AppConfig.instance == null) {
            AppConfig.instance = AppConfig(5, false)
        }
        val config = AppConfig.instance!!
        // FileProvider only hands out a URI when the authority, app.id plus .provider, matches a
        // provider declared for the app.
        pendingImageUri = FileProvider.getUriForFile(
            activity,
            config.getValue("app.id") + ".provider",
            imageFile
        )
        // The output extra makes the camera save the full photo to that URI.
        captureIntent.putExtra("output", pendingImageUri)
        
        val pickIntent = Intent("android.intent.action.PICK")
        pickIntent.type = "vnd.android.cursor.dir/image"
        pickIntent.data = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        
        // The gallery pick is the chooser's main intent, and the camera capture is added as an
        // extra initial choice, so both appear in one list.
        val chooser = Intent.createChooser(pickIntent, "사진을 가져올 방법을 선택하세요.")
        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", arrayOf<Parcelable>(captureIntent))
        fragment.launchActivityResult(chooser, callback)
    }

    override fun onCloseWindow(view: WebView) {
        Log.d("TAG", "onCloseWindow: ")
        super.onCloseWindow(view)
        // The popup removes itself by popping the back stack entry that onCreateWindow added; any
        // failure while doing so is ignored.
        try {
            fragment.parentFragmentManager.popBackStack()
        } catch (e: Exception) {
        }
        
        // Clears the opener's flag so it may open a new window again, and drops the link to it.
        if (fragment is WebPopupFragment && fragment.opener != null) {
            val opener = fragment.opener
            if (opener != null) {
                opener.isOpenNewWindow = false
            }
            fragment.opener = null
        }
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        Log.d("TAG", "onCreateWindow: ")
        // Only one popup is allowed at a time; returning false tells WebView that no window was
        // made.
        if (fragment.isOpenNewWindow) {
            return false
        }
        fragment.isOpenNewWindow = true
        
        val context = fragment.requireContext()
        val newWebView = WWebView(context)
        val tag = WebPopupFragment::class.java.simpleName
        val popupFragment = WebPopupFragment()
        
        popupFragment.opener = fragment
        // The popup fragment shows this fresh WebView, which the transport below hands to the
        // page.
        popupFragment.webView = newWebView
        
        // Added on top of main_fragment and put on the back stack under the class name, which
        // onCloseWindow later pops.
        fragment.parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.window_enter, 0, 0, R.anim.window_exit)
            .add(R.id.main_fragment, popupFragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
            
        // Once the message is sent, WebView loads the new window into the view set on the
        // transport; true reports that a window was made.
        val transport = resultMsg.obj as WebView.WebViewTransport?
        if (transport != null) {
            transport.setWebView(newWebView)
            resultMsg.sendToTarget()
            return true
        }
        return false
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // Without a context, the prompt is left unanswered.
        val context = fragment.context ?: return
        // If either location permission is missing, both are requested and the IntroCallback gets
        // the origin and callback; otherwise the origin is allowed without being remembered,
        // because retain is false.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || 
            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            fragment.launchPermission(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"), 
                IntroCallback(4, callback, origin))
        } else {
            callback.invoke(origin, true, false)
        }
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val builder = AlertDialog.Builder(fragment.requireContext())
        val context = view.context
        // The title is the string resource named app_name, looked up by name in the web view's
        // package.
        val resId = context.resources.getIdentifier("app_name", "string", context.packageName)
        val title = context.resources.getString(resId)
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, JsDialogClickListener(result, 2)).setCancelable(false).create().show()
        result.confirm()
        // Returning true tells WebView that the app shows the dialog itself.
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        val builder = AlertDialog.Builder(fragment.context)
        val context = view.context
        val resId = context.resources.getIdentifier("app_name", "string", context.packageName)
        val title = context.resources.getString(resId)
        // The dialog is not cancelable, so it closes only through OK or Cancel, each with its own
        // listener code.
        builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, JsDialogClickListener(result, 0)).setNegativeButton(android.R.string.cancel, JsDialogClickListener(result, 1)).setCancelable(false).create().show()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only a page of the shop's own site may ask for the camera or microphone.
        val origin = request.origin
        // A URI without a scheme is denied too, before isSitePage is asked.
        if (origin.scheme == null || !AppInfo(fragment.requireContext()).isSitePage(origin.toString())) {
            request.deny()
            return
        }
        // Maps WebView resources to Android permissions: video capture needs CAMERA, and audio
        // capture needs RECORD_AUDIO.
        val hasCamera = request.resources.contains("android.webkit.resource.VIDEO_CAPTURE")
        val hasAudio = request.resources.contains("android.webkit.resource.AUDIO_CAPTURE")
        val permissions = arrayListOf<String>()
        if (hasCamera) {
            permissions.add("android.permission.CAMERA")
        }
        if (hasAudio) {
            permissions.add("android.permission.RECORD_AUDIO")
        }
        if (permissions.isNotEmpty()) {
            val iterator = permissions.iterator()
            while (iterator.hasNext()) {
                val permission = iterator.next()
                // At the first missing permission, every mapped permission is requested together
                // and the request is left to PermissionRequestCallback.
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    fragment.launchPermission(permissions.toTypedArray(), PermissionRequestCallback(request))
                    return
                }
            }
        }
        // Reached when all mapped permissions are held or none were mapped; every resource the
        // page asked for is then granted, so a request for only a protected media ID is granted as
        // is.
        request.grant(request.resources)
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        super.onProgressChanged(view, progress)
        if (progressBar == null) {
            progressBar = fragment.view?.findViewById(R.id.wisa_webview_progress)
        }
        progressBar?.let {
            // A report below the bar's value means a new page started; for example, with the bar
            // at 100, a report of 10 resets the bar to 0 and animates it to 10.
            if (progress < it.progress) {
                // A new load: the bar shows again.
                it.progress = 0
                it.animate().cancel()
                it.alpha = 1f
            }
            // Each report animates the bar from its current value to the new one over 500 ms.
            val animation = ObjectAnimator.ofInt(it, "progress", progress)
            animation.duration = 500L
            // At 100 the bar fades out once it is full.
            if (progress == 100) animation.addListener(ProgressFadeListener(it))
            animation.start()
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        super.onShowCustomView(view, callback)
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        // The last accept type decides between the image chooser and the default picker
        var acceptType = ""
        for (type in fileChooserParams.getAcceptTypes()) {
            acceptType = type
        }
        
        val callback = IntroCallback(5, this, filePathCallback)
        // For images, camera permission comes first because openImageChooser offers the camera;
        // CameraPermissionCallback gets the callback and the params.
        if (acceptTypeMatches("image", acceptType)) {
            if (ContextCompat.checkSelfPermission(fragment.requireActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                fragment.launchPermission(arrayOf("android.permission.CAMERA"), CameraPermissionCallback(this, callback, fileChooserParams))
            } else {
                openImageChooser(callback)
            }
        } else {
            // Other types use WebView's own chooser intent, built from the params.
            fragment.launchActivityResult(fileChooserParams.createIntent(), callback)
        }
        // Returning true tells WebView that the app has taken over the file choice.
        return true
    }
}
