/*
 * Shows a splash picked from stored intro data and checks the device before any startup work runs.
 * onViewCreated draws the splash first. It then runs a chain of checks, and any failed check ends
 * in a non-cancelable dialog. When every check passes, it either starts runIntro or opens
 * PermissionActivity, depending on a stored flag. runIntro calls checkApiKey, fetchIntroInfo,
 * fetchTheme and initFirstRun in that order, and an ApiException from any of them skips the rest.
 * The steps share the "_pref_app" preferences: checkApiKey writes kConfirmPermission, which
 * onViewCreated reads on the next launch.
 */
package app.intro

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kr.co.fenlera.base.R
import app.api.ApiException
import config.AppConfig
import app.event.IntroEventManager
import app.marketing.ConfirmAction
import app.marketing.MarketingPopupHelper
import app.network.NetworkClient
import app.popup.OneButtonDialog
import app.prefs.AppPreferences
import util.SnackbarHolder
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.fenlera.base.core.PermissionActivity
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeFactory
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONArray
import org.json.JSONObject
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class IntroFragment : PermissionFragment() {

    /**
     * Container whose children at indexes 0, 1 and 2 are looked up by showSplash as image, GIF and
     * Lottie views. A non-null tag on it marks a splash already drawn.
     */
    var splashView: ViewGroup? = null
    /**
     * Cached only when an intro part was loaded. It stays null when the default is used, so a
     * later showSplash call parses the intro data again.
     */
    private var splashItem: IntroDrawable? = null
    /**
     * When true, API errors are not shown by NetworkClient, and runIntro handles an ApiException
     * by its code instead of finishing the activity.
     */
    private var hasAppKey = false
    /**
     * Fallback used when no intro part can be loaded. showSplash leaves every view hidden for a
     * ColorDrawable, so this shows no image.
     */
    private val defaultSplashItem by lazy {
        IntroDrawable(
            drawable = ColorDrawable(Color.BLACK),
            scaleType = ImageView.ScaleType.CENTER_CROP,
            backgroundColorInt = null
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The elvis operator binds tighter than the comparison, so a null key becomes 0 > 0, which
        // is false. Only a non-empty key sets the flag.
        if (appInfo?.appKey?.length ?: 0 > 0) {
            hasAppKey = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val mInflater = LayoutInflater.from(requireContext())
        // attachToRoot is false; the fragment returns the view and does not add it to the
        // container itself.
        return mInflater.inflate(R.layout.view_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 인트로 정보
        this.splashView = view.findViewById(R.id.wisa_intro_splash)
        // The splash is set up before the checks, so it is in place even when a dialog below stops
        // the flow.
        showSplash()

        // 루트기기 체크
        val mainActivity = getActivity() as WMainActivity? ?: return
        if (AppConfig.instance == null) {
            AppConfig.instance = AppConfig(5, false)
        }
        val configReader = AppConfig.instance!!
        // The path checks are skipped only when app.testBinary equals "YES". Any other value runs
        // them.
        if (!configReader.getValue("app.testBinary").equals("YES")) {
            val paths = arrayOf(
                "/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su"
            )
            // The first path that exists shows the dialog and returns, so runIntro never starts.
            for (i in paths.indices) {
                if (File(paths[i]).exists()) {
                    // The dialog can't be dismissed by back or an outside tap; its only button
                    // runs ConfirmAction.
                    val popup1 = OneButtonDialog(mainActivity)
                    popup1.title = "루트 권한 접근 알림"
                    popup1.message = "이 앱은 루트 권한으로 접근 할 수 없습니다.\n앱을 종료합니다."
                    popup1.cancelText = "확인"
                    popup1.cancelListener = ConfirmAction()
                    popup1.setCancelable(false)
                    popup1.show()
                    return
                }
            }
        }
        // Reads this process's own memory map as text and searches it for the literal. If the file
        // can't be read, the IOException leaves fridaExists false and the remaining checks still
        // run.
        val pid: Int = android.os.Process.myPid()
        var fridaExists = false
        try {
            val path = Paths.get("/proc/$pid/maps")
            val mapContent = String(
                Files.readAllBytes(path),
                Charset.defaultCharset()
            )
            fridaExists =
                mapContent.contains("frida")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Each check that passes enters the next nested one. A failure at any level falls through
        // to the tamper dialog at the end of the method.
        if (!fridaExists) {
            var suFound = false
            var process: Process? = null
            try {
                // A first line of output from "which su" counts as su being present. Any
                // exception, such as a missing which binary, counts as not found, and the process
                // is destroyed on both paths.
                process = Runtime.getRuntime().exec(
                    arrayOf("/system/xbin/which", "su")
                )
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val line = reader.readLine()
                process.destroy()
                suFound = line != null
            } catch (e: Exception) {
                process?.destroy()
            }
            if (!suFound) {
                val buildTags = Build.TAGS
                // Final gate: a null Build.TAGS passes. Tags containing test-keys, or a
                // hasRootFile hit for any of the three names, fail.
                if (!(buildTags != null && buildTags.contains(
                        "test-keys"
                    )) && !MarketingPopupHelper.hasRootFile(
                        "busybox"
                    ) && !MarketingPopupHelper.hasRootFile(
                        "su"
                    ) && !MarketingPopupHelper.hasRootFile(
                        "magisk"
                    )
                ) {
                    val pref = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                    // checkApiKey writes this flag after a successful check_apikey call, so later
                    // launches skip the permission screen.
                    if (pref.getBoolean("kConfirmPermission", false)) {
                        // The coroutine runs in the activity's lifecycle scope, not the
                        // fragment's.
                        mainActivity.lifecycleScope.launch {
                            runIntro()
                        }
                    } else {
                        val permissionIntent = Intent(mainActivity, PermissionActivity::class.java)
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        // The permission screen's result decides what happens next, through
                        // IntroCallback.
                        launchActivityResult(permissionIntent, IntroCallback(0, mainActivity, this))
                    }
                    // Keeps both passing paths from reaching the tamper dialog below.
                    return
                }
            }
        }
        // Reached when the memory map contains the literal, su was found, or the final gate
        // failed.
        val popup1 = OneButtonDialog(mainActivity)
        popup1.title = "앱 위변조 알림"
        popup1.message = "현재 설치된 앱은 임의로 조작하여\n재배포한 앱으로 해당 앱을 삭제 후,\n공식 마켓을 통해 재설치하여 주시기 바랍니다."
        popup1.cancelText = "확인"
        popup1.cancelListener = ConfirmAction()
        popup1.setCancelable(false)
        popup1.show()
    }

    private fun showSplash() {
        // Runs once per view: after a splash is drawn the tag is set and later calls return here.
        // The default ColorDrawable leaves the tag null, so the call from fetchIntroInfo can still
        // draw a newly downloaded splash.
        if (splashView == null || splashView?.tag != null) return

        val imageView = splashView?.getChildAt(0) as? ImageView
        val gifView = splashView?.getChildAt(1) as? GifImageView
        val lottieView = splashView?.getChildAt(2) as? LottieAnimationView
        // All three views are hidden first; at most one is made visible below.
        imageView?.visibility = View.GONE
        gifView?.visibility = View.GONE
        lottieView?.visibility = View.GONE

        val splashItem = this.splashItem ?: kotlin.run {
            var tempSplashItem: IntroDrawable? = null

            val aPref = appInfo
            val jsonObject = aPref?.introInfo
            val childJsonArray: JSONArray? = jsonObject?.optJSONArray("part")

            if (childJsonArray != null && childJsonArray.length() != 0) {
                // With three parts, nextInt(3) picks index 0, 1 or 2. A single part always uses
                // index 0.
                val index: Int = if (childJsonArray.length() > 1) {
                    Random().nextInt(childJsonArray.length())
                } else {
                    0
                }
                val childJsonObject: JSONObject? = childJsonArray.optJSONObject(index)

                if (childJsonObject != null) {
                    // optString returns "" for a missing key, so a part without a file, or one
                    // whose file is not on disk, falls back to the default.
                    val sPath = childJsonObject.optString("file")
                    if(!sPath.isNullOrEmpty() && File(sPath).exists()){
                        // Only "fit" gives FIT_CENTER. Any other value, including a missing one,
                        // gives CENTER_CROP.
                        val type: String = childJsonObject.optString("scaleType", "fill")!!
                        val scaleType: ImageView.ScaleType = if (type == "fit") {
                            ImageView.ScaleType.FIT_CENTER
                        } else {
                            ImageView.ScaleType.CENTER_CROP
                        }
                        var backgroundColorInt: Int? = null
                        try {
                            // parseColor throws on a missing or malformed colour. The background
                            // then stays null, and the view's background is left unchanged.
                            backgroundColorInt = Color.parseColor(childJsonObject.optString("bgColor"))
                        } catch (e: Exception) {
                            // ignore
                        }
                        // fileType picks the decoder: "gif" uses GifDrawable, "json" uses a Lottie
                        // composition, and anything else goes through Drawable.createFromPath.
                        if (childJsonObject.optString("fileType").equals("gif")) {
                            // A corrupt or truncated file leaves the default splash.
                            try {
                                val gifDrawable = GifDrawable(File(sPath).absolutePath)
                                tempSplashItem =
                                    IntroDrawable(
                                        gifDrawable,
                                        scaleType,
                                        backgroundColorInt
                                    )
                            } catch (e: IOException) {
                            }
                        } else if(childJsonObject.optString("fileType").equals("json")){
                            val inputStream: InputStream = FileInputStream(File(sPath))
                            // The file is parsed synchronously on the calling thread, and playback
                            // starts before the drawable is attached to a view.
                            val composition =
                                LottieCompositionFactory.fromJsonInputStreamSync(inputStream, File(sPath).absolutePath).value
                            val lottieDrawable: LottieDrawable = LottieDrawable()
                            lottieDrawable.setComposition(composition)
                            lottieDrawable.playAnimation()
                            tempSplashItem = IntroDrawable(
                                drawable = lottieDrawable,
                                scaleType = scaleType,
                                backgroundColorInt = backgroundColorInt
                            )
                        } else {
                            val drawable = Drawable.createFromPath(File(sPath).absolutePath)
                                ?: ColorDrawable(Color.BLACK)
                            tempSplashItem =
                                IntroDrawable(
                                    drawable,
                                    scaleType,
                                    backgroundColorInt
                                )
                        }
                    }
                }
            }
            // Only a successfully built item is cached. Otherwise the default is returned without
            // being stored.
            tempSplashItem?.also {
                this.splashItem = it
            } ?: defaultSplashItem
        }

        val drawable = splashItem.drawable
        // The drawable's runtime type picks the view: GIF, plain colour, Lottie, or anything else
        // to the ImageView.
        val isGif = drawable is GifDrawable
        val scaleType: ImageView.ScaleType = splashItem.scaleType
        val backgroundColorInt: Int? = splashItem.backgroundColorInt
        if (isGif) {
            if (backgroundColorInt != null) {
                gifView?.setBackgroundColor(backgroundColorInt)
            }
            gifView?.scaleType = scaleType
            gifView?.setImageDrawable(drawable)
            gifView?.visibility = View.VISIBLE
            splashView?.tag = "loaded"
        } else if (drawable is ColorDrawable) {
            // a plain color leaves the splash views hidden and untagged
        } else if(drawable is LottieDrawable){
            if (backgroundColorInt != null) {
                lottieView?.setBackgroundColor(backgroundColorInt)
            }
            lottieView?.scaleType = scaleType
            lottieView?.setImageDrawable(drawable)
            lottieView?.visibility = View.VISIBLE
            // When the composition loads, a linear ValueAnimator steps the frame from start to
            // end. count grows on each consecutive update past midFrame + 10 and resets otherwise.
            // For frames 0 to 120, midFrame is 60, and the eleventh update in a row above frame 70
            // calls pauseAnimation. Exceptions inside are swallowed.
            lottieView?.addLottieOnCompositionLoadedListener { composition ->
                try {
                    val firstFrame = composition.startFrame
                    val lastFrame = composition.endFrame
                    val midFrame = firstFrame + (lastFrame - firstFrame) / 2
                    var count = 0
                    ValueAnimator.ofInt(firstFrame.toInt(), lastFrame.toInt()).apply {
                        interpolator = LinearInterpolator()
                        addUpdateListener {
                            lottieView.frame = it.animatedValue as Int
                            if (lottieView.frame > midFrame + 10) {
                                count += 1
                            } else {
                                count = 0
                            }
                            if (count > 10) {
                                lottieView.pauseAnimation()
                            }
                        }
                    }.start()
                } catch (e: Exception) {
                }
            }
            // The tag is set right away, without waiting for the composition to load.
            splashView?.tag = "loaded"
        } else {
            if (backgroundColorInt != null) {
                imageView?.setBackgroundColor(backgroundColorInt)
            }
            imageView?.scaleType = scaleType
            imageView?.setImageDrawable(drawable)
            imageView?.visibility = View.VISIBLE
            splashView?.tag = "loaded"
        }
    }

    /**
     * An ApiException stops the remaining steps. With an app key, code 9993 shows the error
     * message as a toast and finishes the activity, and other codes call checkForAppUpdate.
     * Without an app key, the activity is finished. Other exception types are not caught here.
     */
    suspend fun runIntro() {
        try {
            checkApiKey()
            fetchIntroInfo()
            fetchTheme()
            initFirstRun()
        } catch (e: ApiException) {
            if (hasAppKey) {
                if (e.code == 9993) {
                    val activity = getActivity()
                    if (activity != null) {
                        // The previous toast is cancelled and the new one stored, so only one is
                        // on screen and the next caller can cancel it.
                        SnackbarHolder.toast?.cancel()
                        val toast = Toast.makeText(activity, e.errorMessage, Toast.LENGTH_LONG)
                        toast.show()
                        SnackbarHolder.toast = toast
                        activity.finish()
                    }
                } else {
                    (getActivity() as? WMainActivity)?.checkForAppUpdate()
                }
            } else {
                getActivity()?.finish()
            }
        }
    }

    /**
     * Sends mode check_apikey and copies the response fields into "_pref_app". optString yields ""
     * for a missing key, and that "" is stored. Each commit writes synchronously.
     */
    private suspend fun checkApiKey() {
        val mainActivity = getActivity() as WMainActivity? ?: return
        val client = NetworkClient(mainActivity)
        client.showErrors = !hasAppKey

        val request = ApiFormApp(
            mainActivity
        )
        request.setParams(mapOf("mode" to "check_apikey"))
        val jsonObject: JSONObject =
            client.fetchBody(request) as JSONObject
        var value = jsonObject.optString("cookie_url")
        // optString yields the text "null" for a JSON null, so a null cookie_url keeps the
        // previously stored value.
        if (value != "null") {
            val pref1 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
            pref1.edit().putString("kCookieUrl", value).commit()
        }
        value = jsonObject.optString("site_url")
        val pref1 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref1.edit().putString("kApiUrl", value).commit()
        value = jsonObject.optString("gcm_id")
        val pref2 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref2.edit().putString("kGcmId", value).commit()
        value = jsonObject.optString("solution_type")
        val pref3 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref3.edit().putString("kSolutionType", value).commit()
        value = jsonObject.optString("tracker_id")
        val pref4 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref4.edit().putString("kTrackID", value).commit()
        value = jsonObject.optString("account_id")
        val pref5 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref5.edit().putString("kAccountID", value).commit()
        value = jsonObject.optString("url_param")
        val pref6 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref6.edit().putString("kUrlParam", value).commit()
        value = jsonObject.optString("marketing_url")
        val pref7 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        pref7.edit().putString("kMarketingPopupUrl", value).commit()
        val pref8 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        // Written only after every field above is stored. onViewCreated reads it to skip
        // PermissionActivity on later launches.
        pref8.edit().putBoolean("kConfirmPermission", true).commit()
        value = jsonObject.optString("update_use")
    }

    /**
     * Downloads intro data only when the server version is higher than the local one. The local
     * version counts only if every part's file exists, otherwise it is 0. For example, server 3
     * against local 3 returns early, but a missing file drops local to 0 and 3 > 0 downloads. A
     * non-numeric server version becomes 0 and never downloads.
     */
    private suspend fun fetchIntroInfo() {
        val mainActivity = getActivity() as WMainActivity? ?: return
        val client = NetworkClient(mainActivity)
        client.showErrors = !hasAppKey

        val request = ApiFormApp(
            mainActivity
        )
        request.setParams(mapOf("mode" to "get_intro_v2"))
        val jsonObject: JSONObject = client.fetchBody(request) as JSONObject
        val serverVersion = jsonObject.optString("version").toIntOrNull() ?: 0

        val aPref = appInfo
        var allPartsExist = false
        var localVersion = 0
        val storedIntro: JSONObject? = aPref?.introInfo
        if (storedIntro != null) {
            val childJsonArray : JSONArray? = storedIntro.optJSONArray("part")
            if (childJsonArray != null && childJsonArray.length() != 0) {
                allPartsExist = true
                for (i in 0 until childJsonArray.length()) {
                    val childJsonObject = childJsonArray.optJSONObject(i)
                    // A missing part object gives "", and File("").exists() is false, so the local
                    // version drops to 0.
                    val sPath = childJsonObject?.optString("file")?:""
                    if (!File(sPath).exists()) {
                        allPartsExist = false
                        break
                    }
                }
            }
            if (allPartsExist) {
                localVersion = storedIntro.optInt("version")
            }
        }
        if (serverVersion <= localVersion) return
        try {
            val hPref = AppPreferences(mainActivity)
            // downloadImages runs on the IO dispatcher, and its result is stored under
            // kIntroInfoV5. Any exception is only printed, and showSplash still runs.
            val downloadedIntro: JSONObject = withContext(
                Dispatchers.IO
            ) {
                downloadImages(
                    jsonObject,
                    mainActivity,
                    serverVersion
                )
            }
            hPref.getEditor().putString("kIntroInfoV5", downloadedIntro.toString())
                .commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Draws nothing if a splash was already drawn (tag set). A cached splashItem is reused as
        // is.
        showSplash()
    }

    /**
     * Requests the theme for every name in ABLE_THEME, joined with commas. It stores the full
     * response only when the response version is higher than the stored one, then always rebuilds
     * mkTheme.
     */
    private suspend fun fetchTheme() {
        val mainActivity = getActivity() as WMainActivity? ?: return
        val client = NetworkClient(mainActivity)
        client.showErrors = !hasAppKey

        val request = ApiFormApp(mainActivity)
        val allThemeList = CommonMkTheme.ABLE_THEME
        request.setParams(mapOf("mode" to "get_theme", "able_theme" to allThemeList.joinToString(separator = ",")))
        val jsonObject: JSONObject = client.fetchBody(request) as JSONObject
        val theme_version = jsonObject.optString("version").toIntOrNull() ?: 0
        val aPref = appInfo
        val themeInfo = aPref!!.preferences().getString("kThemeInfoV2", "")!!

        try {
            JSONObject(themeInfo)
        } catch (e: Exception) {
            null
        }.run {
            // For example, response "4" against stored "3" updates. A stored value of "" fails
            // JSONObject parsing, becomes null and counts as version 0.
            theme_version > (this?.optString("version")?.toIntOrNull() ?: 0)
        }.also { needUpdate ->
            if (needUpdate) {
                val pref4 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                pref4.edit().putString("kThemeInfoV2", jsonObject.toString()).commit()
            }
        }

        mainActivity.mkTheme = ThemeFactory.createTheme(mainActivity)
        // The bars take the fetched theme's colour now, not only on the next resume.
        mainActivity.mkTheme?.applyBarStyle()
    }

    /**
     * Does nothing without a stored kGCM_KEY. It sends the token with errors hidden. An
     * ApiException returns before kPushKeyOK2 is set, so only a successful call marks the key as
     * registered.
     */
    suspend fun registerPushKey() {
        val mainActivity = getActivity() as WMainActivity? ?: return

        val pref1 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        val token = pref1.getString("kGCM_KEY", "")
        if (token!!.isEmpty()) return

        try {
            val client = NetworkClient(mainActivity)
            client.showErrors = false

            val pref2 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
            val request = ApiFormApp(
                mainActivity
            )
            request.setParams(mapOf("mode" to "add_token", "token" to pref2.getString("kGCM_KEY", "")!!))
            client.fetchBody(request)
        } catch (e: ApiException) {
            return
        }

        try {
            val pref = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
            pref.edit().putBoolean("kPushKeyOK2", true).commit()
        } catch (e: ApiException) {
        }
    }

    /**
     * Three paths. If kFirstProcessV2 is false (a later run), it registers the push key and checks
     * for updates. On a first run where the SDK is below 33 or notifications are allowed, it only
     * shows the marketing popup with its callback and does not clear the flag. On a first run
     * without notification permission, it registers the key, clears the flag, checks for updates
     * and records push agreement "N".
     */
    private suspend fun initFirstRun() {
        val mainActivity = getActivity() as WMainActivity? ?: return
        run {
            val pref = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
            if (!pref.getBoolean("kFirstProcessV2", true)) {
                registerPushKey()
                mainActivity.checkForAppUpdate()
                return@run
            }
            if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                    mainActivity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                MarketingPopupHelper.showMarketingPopup(mainActivity, true, MarketingPopupCallback(mainActivity, this))
                return@run
            }
            registerPushKey()
            val pref2 = mainActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
            pref2.edit().putBoolean("kFirstProcessV2", false).commit()
            mainActivity.checkForAppUpdate()
            MarketingPopupHelper.setPushAgreement(mainActivity, "N")
        }
        // The singleton is created under a lock on the class object. Every registered listener is
        // then run in order on the calling thread. Listeners are not removed, so a second call
        // runs them again.
        synchronized(IntroEventManager::class.java) {
            if (IntroEventManager.instance == null) {
                IntroEventManager.instance = IntroEventManager()
            }
        }
        val manager = IntroEventManager.instance!!
        val iterator = manager.listeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().run()
        }
    }
}
