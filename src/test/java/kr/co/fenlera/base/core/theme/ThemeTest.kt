/*
 * Checks how the theme factory turns stored theme JSON into a menu bar. Each test writes one entry
 * of stubs/api-server/themes.json into kThemeInfoV2 on a bare activity that holds only the menu
 * container. It then asks ThemeFactory for a theme, applies it with no insets and inspects the
 * views the theme added. Missing or bad JSON must give ThemeEmpty, and each listed name must give
 * its own Theme class. Server icons are loaded through Coil once the host placeholder has been
 * replaced with a local server URL.
 */
package kr.co.fenlera.base.core.theme

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.Insets
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import java.io.File
import kr.co.fenlera.base.AppStartTest
import kr.co.fenlera.base.R
import kr.co.fenlera.base.startServer
import kr.co.fenlera.base.waitFor
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.theme.comp.ThemeEmpty
import kr.co.fenlera.base.core.theme.comp.ThemeT1
import kr.co.fenlera.base.core.theme.comp.ThemeT4
import kr.co.fenlera.base.core.theme.comp.ThemeT60
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ThemeTest {
    /**
     * The path is relative to the working directory, so the tests must run from the directory that
     * contains stubs.
     */
    private val themes = JSONObject(File("stubs/api-server/themes.json").readText())

    /** An activity holding only the menu container, with kThemeInfoV2 set to info (null: none). */
    private fun activity(info: String?): Activity {
        // A plain Activity is set up and its content replaced, so the theme finds R.id.wisa_menu
        // and nothing else.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        act.setContentView(FrameLayout(act).apply { addView(FrameLayout(act).apply { id = R.id.wisa_menu }) })
        // putString with a null value removes the key, so activity(null) leaves no theme stored.
        act.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit().putString("kThemeInfoV2", info).commit()
        return act
    }

    private fun build(name: String): Pair<Activity, CommonMkTheme> {
        val act = activity(themes.getJSONObject(name).toString())
        // Insets.NONE means the bar is laid out with no system-bar padding.
        return act to ThemeFactory.createTheme(act).also { it.applyTheMainTheme(Insets.NONE) }
    }

    @Test
    fun factoryPicksTheStoredThemeOrEmpty() {
        // Each name in ABLE_THEME must yield a class named Theme followed by that name, and the
        // name is used as the failure message.
        for (name in CommonMkTheme.ABLE_THEME) {
            assertEquals(name, "Theme$name", ThemeFactory.createTheme(activity(themes.getJSONObject(name).toString()))::class.simpleName)
        }
        // A null value, text that is not JSON and an unknown theme name all fall back to
        // ThemeEmpty.
        for (bad in listOf(null, "not json", """{"theme":"T9"}""")) {
            assertEquals(ThemeEmpty::class, ThemeFactory.createTheme(activity(bad))::class)
        }
    }

    @Test
    fun t1BuildsOneButtonPerMenuAndSettingOpensSettings() {
        val (act, theme) = build("T1")
        assertEquals(ThemeT1::class, theme::class)
        // The bar's buttons sit in the first child of the menu layout, one for each menus entry.
        val row = theme.menuLayout!!.getChildAt(0) as ViewGroup
        val menus = themes.getJSONObject("T1").getJSONObject("ui").getJSONArray("menus")
        assertEquals(menus.length(), row.childCount)
        // Finds the index of the entry whose click is setting; the button at that index must start
        // the settings activity.
        val setting = (0 until menus.length()).first { menus.getJSONObject(it).getString("click") == "setting" }
        row.getChildAt(setting).performClick()
        assertEquals(WSettingActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun t2LoadsItsIconsFromTheServer() {
        val server = startServer()
        try {
            // The JSON holds {host} where the icon URLs begin, and it is replaced with the
            // server's URL before it is stored.
            val act = activity(themes.getJSONObject("T2").toString().replace("{host}", server.url))
            // Robolectric's legacy graphics have no ImageDecoder: coil decodes with BitmapFactory, as before API 29.
            SingletonImageLoader.setUnsafe(ImageLoader.Builder(act).components { add(BitmapFactoryDecoder.Factory()) }.build())
            val theme = ThemeFactory.createTheme(act).also { it.applyTheMainTheme(Insets.NONE) }
            val row = theme.menuLayout!!.getChildAt(0) as ViewGroup
            // Each button's first child is its icon, and the badge view is added at the end of the
            // list.
            val images = (0 until row.childCount).map { (row.getChildAt(it) as ViewGroup).getChildAt(0) as ImageView } +
                act.findViewById<ImageView>(R.id.wisa_push_isnew)
            // The stand-in's icons are 64 px, its badge 20 px.
            waitFor { images.all { it.drawable != null } }
            assertEquals(List(row.childCount) { 64 } + 20, images.map { (it.drawable as BitmapDrawable).bitmap.width })
        } finally {
            // Stopped in finally, so a timed-out wait does not leave the server running.
            server.stop()
        }
    }

    /** A bar without a push entry, or with an action that has no icon, is still built whole. */
    @Test
    fun barsWithoutPushOrWithAnUnknownAction() {
        // T2 loses its menus entry at index 4 and T1 gains an entry whose click is cart; in both
        // cases the row must still have one child per entry.
        for ((name, change) in listOf("T2" to { m: org.json.JSONArray -> m.remove(4) }, "T1" to { m: org.json.JSONArray -> m.put(JSONObject().put("click", "cart")) })) {
            val info = themes.getJSONObject(name)
            // The array is changed in place inside info, so info.toString() below includes the
            // change.
            val menus = info.getJSONObject("ui").getJSONArray("menus").also { change(it) }
            val theme = ThemeFactory.createTheme(activity(info.toString())).also { it.applyTheMainTheme(Insets.NONE) }
            assertEquals(name, menus.length(), (theme.menuLayout!!.getChildAt(0) as ViewGroup).childCount)
        }
    }

    @Test
    fun firstLaunchPaintsTheBarsInTheThemesColour() {
        val start = AppStartTest()
        try {
            // The status bar must take the theme's colour as soon as the app's first launch
            // completes.
            assertEquals(Color.parseColor("#3A6EA5"), start.launch().get().window.statusBarColor)
        } finally {
            // Stopped in finally, so a failed assertion still shuts the launch down.
            start.stop()
        }
    }

    @Test
    fun badgeFollowsStoredCount() {
        val (act, theme) = build("T1")
        val prefs = act.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        prefs.edit().putInt("kAppBadge", 2).commit()
        // updateAppbadge reads kAppBadge again on each call: a count of 2 shows the badge, and 0
        // hides it as GONE.
        theme.updateAppbadge()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.wisa_push_isnew).visibility)
        prefs.edit().putInt("kAppBadge", 0).commit()
        theme.updateAppbadge()
        assertEquals(View.GONE, act.findViewById<View>(R.id.wisa_push_isnew).visibility)
    }

    @Test
    fun moreTogglesTheExtendRow() {
        for ((name, cls) in listOf("T4" to ThemeT4::class, "T60" to ThemeT60::class)) {
            val (_, theme) = build(name)
            assertEquals(cls, theme::class)
            val root = theme.menuLayout!!.getChildAt(0) as ViewGroup
            // The root holds the extend row first and the basic row second, and the basic row is
            // tagged MENU1.
            val extend = root.getChildAt(0) as ViewGroup
            val basic = root.getChildAt(1) as ViewGroup
            assertEquals(name, "MENU1", basic.tag)
            // T4 and T60 keep their menus under basic or under menu1, and whichever one exists is
            // read.
            val menus = themes.getJSONObject(name).getJSONObject("ui").run { optJSONObject("basic") ?: getJSONObject("menu1") }
                .getJSONArray("menus")
            // The more button is the child of the basic row at the index of the entry whose click
            // is more.
            val more = basic.getChildAt((0 until menus.length()).first { menus.getJSONObject(it).getString("click") == "more" })
            assertEquals(name, true, extend.childCount > 0)
            // Each click flips the extend row's tag, to true on the first click and to false on
            // the second.
            more.performClick()
            assertEquals(name, true, extend.tag)
            more.performClick()
            assertEquals(name, false, extend.tag)
        }
    }
}
