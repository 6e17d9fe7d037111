package kr.co.fenlera.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import kotlinx.coroutines.launch
import config.AppConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.api.ApiServer

/** Starts the stand-in API server on 127.0.0.1 and points the app at it, on a device that is online. */
fun startServer(): ApiServer {
    val server = ApiServer().start()
    AppConfig.instance!!.properties!!.setProperty("app.api.host", server.url)
    setOnline(true)
    ShadowBuild.setTags("release-keys")
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return server
}

fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("_pref_app", Context.MODE_PRIVATE)

/** Runs the main looper until [done] holds (requests run on other threads), at most 30 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun visibleTexts(activity: Activity): List<String> {
    val texts = ArrayList<String>()
    fun walk(v: android.view.View) {
        if (!v.isShown) return
        if (v is android.widget.TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/** The shown view whose text is [text], under [root]. */
fun findText(root: android.view.View, text: String): android.view.View? {
    if (root is android.widget.TextView && root.text.toString() == text && root.isShown) return root
    if (root is android.view.ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}

/** Runs [block] on the main dispatcher as the app's coroutines do, and returns its result or its failure. */
fun <T> runOnMain(block: suspend () -> T): Result<T> {
    var result: Result<T>? = null
    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) { result = runCatching { block() } }
    waitFor { result != null }
    return result!!
}
