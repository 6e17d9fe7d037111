/*
 * Builds a bottom menu bar from the theme JSON. Each object in "menus" becomes an equally wide,
 * tinted icon whose drawable is looked up from its "click" keyword, and a new-push badge image is
 * laid over the entry whose click is "push". applyTheMainTheme clears the old views, adds the row
 * and then the badge to the inherited menu layout, and refreshes the app badge last. The bar
 * height is "menusSize" in dp, and decidedMenuHeight reports that same height.
 */
package kr.co.fenlera.base.core.theme.comp

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import app.marketing.MarketingPopupHelper
import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeApply
import kr.co.fenlera.base.R
import org.json.JSONObject
import util.JsonUtil

class ThemeT1(
    activity: Activity,
    jsonObject: JSONObject
) : CommonMkTheme(activity, jsonObject) {

    /**
     * Maps a menu's click keyword to the drawable name of its icon; a keyword not listed here
     * gives an empty name, for which getIdentifier returns 0.
     */
    private val menusMap = hashMapOf<String, String>().apply {
        put("prev", "ic_a_prev")
        put("next", "ic_a_next")
        put("reload", "ic_a_refresh")
        put("home", "ic_a_home")
        put("share", "ic_a_share")
        put("push", "ic_a_menu")
        put("setting", "ic_a_tab")
    }


    override fun applyTheMainTheme(inset: Insets) {
        clearView()

        val baseLayout = menuLayout ?: return
        val json = uiData ?: return


        val menusArray = json.optJSONArray("menus") ?: return
        val linearLayout = createMenuLayout(menusArray.length(), inset)
        val string = json.optString("menusBg")
        linearLayout.background = createMenuBg(string)

        // indexOfFirst gives -1 when no entry has click "push"; the index counts over the raw
        // array, the same basis the badge x position uses below.
        var menusPushIndex = JsonUtil.toList(menusArray).indexOfFirst {
            it is JSONObject && it.optString("click") == "push"
        }
        for (menuItem in JsonUtil.toList(menusArray)) {
            val menuJson = menuItem as? JSONObject ?: continue
            val viewLayout = LayoutInflater.from(activity).inflate(
                R.layout.w_imagebutton,
                linearLayout,
                false
            )

            (viewLayout as? FrameLayout)?.run {
                isClickable = false
                // Zero width with weight 1 makes every item share the row width equally, which the
                // badge position math below relies on.
                layoutParams.width = 0
                // optDouble yields NaN when "menusSize" is absent, and NaN converted to Int is 0,
                // so the item then gets zero height.
                layoutParams.height =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        json.optDouble("menusSize").toFloat(),
                        activity.resources.displayMetrics
                    ).toInt()
                (layoutParams as? LinearLayout.LayoutParams)?.weight = 1f

                getChildAt(0).let { view ->
                    view as ImageView

                    val iconResId = activity.resources.getIdentifier(
                        menusMap[menuJson.optString("click")].orEmpty(),
                        "drawable",
                        activity.packageName
                    )

                    // 컬러 재설정
                    val color = json.optString("menuIcon")
                    // Color.parseColor throws IllegalArgumentException when "menuIcon" is missing
                    // or not a colour string, so this key is required.
                    view.colorFilter = MarketingPopupHelper.createTintFilter(Color.parseColor(color))
                    view.scaleType = ImageView.ScaleType.FIT_CENTER

                    view.setImageResource(iconResId)
                }
                ThemeApply.applyAction(this@ThemeT1, activity, this, menuJson.optString("click"))


            }



            linearLayout.addView(viewLayout)
        }

        val notiIv = ImageView(activity).apply {
            id = R.id.wisa_push_isnew

            val params = FrameLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).apply { gravity = Gravity.TOP }
            layoutParams = params
            scaleType = ImageView.ScaleType.CENTER

            val imageDrawable = ContextCompat.getDrawable(
                activity,
                R.drawable.ic_a_isnew
            )

            setImageDrawable(imageDrawable)
        }

        // 해당 항목 몇번째 인덱스에 있는지 확인
        if (menusPushIndex >= 0) {

            val itemWidth =
                (activity.resources.displayMetrics.widthPixels.toFloat() / menusArray.length()).toInt()

            val menuBarHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                json.optDouble("menusSize").toFloat(),
                activity.resources.displayMetrics
            ).toInt()


            // Centres the badge vertically on the bar: a 50dp bar at density 3 is 150px, so a 24px
            // icon gets y = 75 - 12 = 63.
            notiIv.y = ( (menuBarHeightPx / 2) - (notiIv.drawable.intrinsicHeight / 2) ).toFloat()

            // Centres the badge on the push item's slot and shifts it 20dp right: on a 1080px
            // screen with 5 menus itemWidth is 216, so index 2 with a 24px icon at density 3 gives
            // 432 + 108 - 12 + 60 = 588.
            notiIv.x = (
                ((menusPushIndex * itemWidth) + (itemWidth / 2)) - (notiIv.drawable.intrinsicWidth / 2) +
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, activity.resources.displayMetrics).toInt()
            ).toFloat()
        }

        baseLayout.addView(linearLayout)
        // Added after the row so it is drawn above it; when there is no push entry it is still
        // added, left at its default position.
        baseLayout.addView(notiIv)



        updateAppbadge()
    }

    // 테마타입별 decidedMenuHeight 재정의
    override fun decidedMenuHeight(): Int {
        val json = uiData
            ?: return 0

        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            json.optDouble("menusSize").toFloat(),
            activity.resources.displayMetrics
        ).toInt()
    }
}
