package app.intro

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * True when [permission] is not granted yet, so it still has to be requested.
 */
fun checkPermission(activity: Activity, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
}
