/*
 * Gives intro fragments helpers that send permission requests and activity results through the
 * host BaseActivity's launchers. Each helper stores its callback on the activity before launching,
 * and does nothing when no activity is attached.
 */
package app.intro

import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment

import appinfo.AppInfo
import app.main.BaseActivity

abstract class PermissionFragment: Fragment() {
    val appInfo get() = context?.let { AppInfo(it) }

    fun launchPermission(input: Array<String>, callback: ActivityResultCallback<in Map<String, Boolean>>) {
        (activity as BaseActivity?)?.let {
            it.permissionCallback = callback
            it.permissionLauncher.launch(input)
        }
    }

    fun launchActivityResult(input: Intent, callback: ActivityResultCallback<in ActivityResult>) {
        (activity as BaseActivity?)?.let {
            it.resultCallback = callback
            it.resultLauncher.launch(input)
        }
    }
}
