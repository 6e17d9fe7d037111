/*
 * Extends WebView with app setup, download handling and scroll reporting. initWebView configures
 * settings, cookies, the JavaScript bridge and clients, and hands the first page to a
 * PendingPageLoad through a cookie callback; loadPage later resolves relative paths against the
 * app base URL. handleDownload picks one of three routes: data URLs are written into the public
 * Downloads folder by saveDataUrl, blob URLs are converted in the page into data URLs, and
 * everything else goes to DownloadManager. onScrollChanged fans vertical deltas out to
 * scrollListeners, and setWebViewClient keeps wWebClient in step with the installed client.
 */
package kr.co.fenlera.base.core

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import app.intro.PermissionFragment
import app.web.WWebClient
import app.web.WebChromeHandler
import web.WebEventListener
import appinfo.AppInfo
import appinfo.CookieCallback
import hooks.WebViewHooks
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kr.co.fenlera.base.component.BridgeEvent
import kr.co.fenlera.base.core.fragments.WebFragment
import org.json.JSONObject
import kr.co.fenlera.base.R
import ui.DownloadScanListener
import ui.PendingPageLoad
import ui.ScrollListener
import ui.WebDownloadListener

class WWebView : WebView {
    var currentUrl: String? = null
    val scrollListeners = ArrayList<ScrollListener>()
    /**
     * Non-null only while the installed WebViewClient is a WWebClient; setWebViewClient maintains
     * it.
     */
    var wWebClient: WWebClient? = null

    companion object {
        fun showDownloadNotification(view: WWebView, fileName: String, type: String, uri: Uri?) {
            val intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "${type}/*")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val pendingIntent = PendingIntent.getActivity(view.context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            val notificationManager = view.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = view.getAppInfo().channelId()
            val channelDesc = "${view.getAppInfo().appName()} 알림"
            // Recreating an existing channel id keeps the existing channel, so each call reuses
            // one channel.
            notificationManager.createNotificationChannel(NotificationChannel(channelId, channelDesc, NotificationManager.IMPORTANCE_DEFAULT))

            val notification = NotificationCompat.Builder(view.context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("${view.getAppInfo().appName()} 파일 다운로드")
                .setContentTitle(fileName)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            // A fixed id means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(85851, notification)
        }

        /**
         * url must be non-null, or the !! throws. The scheme picks the route in this order: data:,
         * then blob:, then a normal DownloadManager download.
         */
        fun handleDownload(view: WWebView,url: String?,userAgent: String?,contentDisposition: String?,mimeType: String?) {
            if (url!!.startsWith("data:")) {
                try {
                    view.saveDataUrl(url)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(view.context, "파일을 저장하지 못했습니다.", Toast.LENGTH_LONG).show()
                }
                return
            }
            // A blob: URL exists only inside the page, so DownloadManager cannot fetch it. The
            // script reads it with XMLHttpRequest into a data URL and clicks a temporary anchor
            // with a download attribute, which starts a new download of that data: URL.
            // JSONObject.quote turns the URL and the MIME string into valid JavaScript string
            // literals.
            if (url.startsWith("blob:")) {
                view.evaluateJavascript(
                    """
                        javascript: var xhr = new XMLHttpRequest();
                        xhr.open('GET', ${JSONObject.quote(url)}, true);
                        xhr.setRequestHeader('Content-type',${JSONObject.quote("$mimeType;charset=UTF-8")});
                        xhr.responseType = 'blob';
                        xhr.onload = function(e) {
                            if (this.status == 200) {
                                var blobFile = this.response;
                                var reader = new FileReader();
                                reader.readAsDataURL(blobFile);
                                reader.onloadend = function() {
                                    let tag = document.createElement('a');
                                    tag.setAttribute('href',reader.result);
                                    tag.setAttribute('download','');
                                    tag.click();
                                }
                            }
                        };
                        xhr.send();
                    """.trimIndent(), null
                )
                return
            }
            val request = DownloadManager.Request(Uri.parse(url))
            // Derives the name from Content-Disposition, the URL path or the MIME type, so a path
            // ending in report.pdf with no disposition gives report.pdf.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // Copies the WebView's cookies for this URL, so DownloadManager sends the same session
            // as the page.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("${view.getAppInfo().appName()} 파일 다운로드중")
            request.setTitle(fileName)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, fileName
            )
            val downloadManager: DownloadManager =
                (view.context.getSystemService(Context.DOWNLOAD_SERVICE)) as DownloadManager
            downloadManager.enqueue(request)

        }
    }

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    private fun getAppInfo(): AppInfo {
        return AppInfo(context)
    }

    // Expects "data:<type>/<ext>[;...][;base64],<payload>"; a payload without ";base64" is URL-encoded text
    @Throws(IOException::class)
    fun saveDataUrl(url: String) {
        val baseFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Trace for data:image/png;base64,AAAA: the text between the first '/' and the first ';'
        // or ',' is png, so the file is named <millis>.png.
        val ext = url.substring(url.indexOf("/") + 1, url.indexOfAny(charArrayOf(';', ',')))
        val fileName = System.currentTimeMillis().toString() + "." + ext
        val file = File(baseFile, fileName)
        if (!baseFile.exists()) {
            baseFile.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        val data = url.substring(url.indexOf(",") + 1)
        // Only the header before the first comma decides the decoding. If it ends in ;base64 the
        // payload is Base64-decoded; otherwise it is percent-decoded and stored as UTF-8 bytes.
        val bytes = if (url.substring(0, url.indexOf(",")).endsWith(";base64")) Base64.decode(data, Base64.DEFAULT)
        else Uri.decode(data).toByteArray()
        FileOutputStream(file).use { fos -> fos.write(bytes) }
        // The main type, image in the trace above, is passed with the file name to the scan
        // listener, which the media scanner calls once it has indexed the file.
        val mainType = url.substring(url.indexOf(":") + 1, url.indexOf("/"))
        MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null, DownloadScanListener(this,fileName, mainType))
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(fragment: Fragment, url: String?, urlParam: String?, postParams: HashMap<String, String>?) {
        val context = fragment.requireContext()

        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
        settings.javaScriptEnabled = true

        // Any registered hook is rejected with a ClassCastException.
        synchronized(WebViewHooks::class.java) {
            if (WebViewHooks.instance == null) {
                WebViewHooks.instance = WebViewHooks()
            }
        }
        val settingsHooks = WebViewHooks.instance!!
        val settingsIterator = settingsHooks.items.iterator()
        if (settingsIterator.hasNext()) {
            settingsIterator.next().javaClass
            throw ClassCastException()
        }

        setLayerType(LAYER_TYPE_HARDWARE, null)

        // Every load goes to the network, and the WebView cache is never used.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Holds text scaling at 100 percent, so the system font-size setting does not enlarge page
        // text.
        settings.textZoom = 100

        // The same hook check runs again here, so a hook registered after the settings block still
        // stops setup before the user agent changes.
        synchronized(WebViewHooks::class.java) {
            if (WebViewHooks.instance == null) {
                WebViewHooks.instance = WebViewHooks()
            }
        }
        val userAgentHooks = WebViewHooks.instance!!
        val userAgentIterator = userAgentHooks.items.iterator()
        if (userAgentIterator.hasNext()) {
            userAgentIterator.next().javaClass
            throw ClassCastException()
        }

        // Appends to the default agent instead of replacing it, so the engine's own tokens stay in
        // front.
        settings.userAgentString = settings.userAgentString + " WISAAPP" +
                "/${context.packageName ?: ""}" +
                "/wmgkcore_v4.0.1" +
                "/Android"

        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.setGeolocationEnabled(true)
        settings.defaultTextEncodingName = "utf-8"
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        settings.mediaPlaybackRequiresUserGesture = false

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(this, true)

        currentUrl = url

        // Exposes BridgeEvent to page JavaScript under the name wisa; the cast throws
        // ClassCastException for any other fragment type.
        addJavascriptInterface(BridgeEvent(fragment as PermissionFragment, this), "wisa")

        synchronized(WebViewHooks::class.java) {
            if (WebViewHooks.instance == null) {
                WebViewHooks.instance = WebViewHooks()
            }
        }
        val clientHooks = WebViewHooks.instance!!
        val clientIterator = clientHooks.items.iterator()
        if (clientIterator.hasNext()) {
            clientIterator.next().javaClass
            throw ClassCastException()
        }

        // Only WebFragment hosts get a chrome client; other hosts keep the default.
        if(fragment is WebFragment) {
            webChromeClient = WebChromeHandler(fragment)
        }

        // Assigning through the overridden setter also sets wWebClient, which the callback
        // assignment below depends on.
        webViewClient = WWebClient(this, fragment)

        // The first load is not started here. It is wrapped with urlParam and postParams and
        // handed to the setCookie callback below, and initWebView never calls loadUrl itself.
        val pendingLoad = PendingPageLoad(urlParam, postParams, this)

        val appInfo = AppInfo(context)
        // The device cookie goes to cookieUrl when that is non-empty, otherwise to baseUrl.
        if (appInfo.cookieUrl().isEmpty()) {
            CookieManager.getInstance()
                .setCookie(appInfo.baseUrl(), "wisamall_access_device=APP", CookieCallback(pendingLoad))
        } else {
            CookieManager.getInstance()
                .setCookie(appInfo.cookieUrl(), "wisamall_access_device=APP", CookieCallback(pendingLoad))
        }

        if (fragment is WebEventListener) {
            wWebClient?.callback = fragment
        }

        // Routes every download the page starts through WebDownloadListener.
        setDownloadListener(WebDownloadListener(this))
    }

    fun loadPage(page: String) {
        val appInfo: AppInfo = getAppInfo()
        if (page == appInfo.baseUrl()) {
            loadUrl("$page?${getAppInfo().preferences().getString("kUrlParam", "")!!}")
        } else if (!page.startsWith("http://")) {
            if (page.startsWith("https://")) {
                loadUrl(page)
            } else if (page.startsWith("javascript")) {
                loadUrl(page)
            } else {
                loadUrl("${getAppInfo().baseUrl()}/$page")
            }
        } else {
            loadUrl(page)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Positive dy means the user scrolled down, so t of 300 after oldt of 250 gives 50.
        val dy = t - oldt
        for (listener in scrollListeners) {
            listener.onScrollChanged(dy)
        }
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        // The cast throws ClassCastException for a non-null client of any other type after that
        // client has already been installed; null passes.
        val handler = client as WebChromeHandler?
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        // Clearing wWebClient to null for other clients keeps it from pointing at a client that is
        // no longer installed.
        wWebClient = if (client is WWebClient) {
            client
        } else {
            null
        }
    }
}
