/*
 * Builds a bottom menu bar from the "menu1" section of uiData and adds it, with a separate badge
 * image, into menuLayout. applyTheMainTheme clears the old view, keeps only items whose "use" is
 * true, inflates one equal-width FrameLayout per item, loads each icon with Coil and wires its
 * click through ThemeApply or eventHandle. Link items store their link in likeMap under their id,
 * and eventHandle's listeners read it at click time to load the stored base URL plus that link
 * into webView. decidedMenuHeight converts the same "height" from dp to pixels.
 */
package kr.co.fenlera.base.core.theme.comp

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.graphics.Insets
import androidx.core.graphics.toColorInt

import coil3.BitmapImage
import coil3.imageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.target

import app.marketing.MarketingPopupHelper

import util.JsonUtil

import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeApply

import org.json.JSONObject

import kr.co.fenlera.base.R

class ThemeT50(activity: Activity, jsonObject: JSONObject) : CommonMkTheme(activity, jsonObject) {


    /**
     * Assigned in applyTheMainTheme before any item is added to it; reading it before that call
     * throws.
     */
    private lateinit var menu1Layout : LinearLayout
    private var pushButton : FrameLayout? = null

    /**
     * Gives v a borderless ripple if the theme resolves one and makes it clickable; ids found in
     * likeMap get a listener that opens a link in webView.
     */
    private fun eventHandle(j: JSONObject, v: View) {

        val click = j.optString("click")
        val id = j.optString("id")

        val typedValue = TypedValue()
        v.getContext().theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            typedValue,
            true
        )
        val rid = typedValue.resourceId
        // A resourceId of 0 means the attribute resolved to no resource, so the existing
        // background is kept.
        if (rid != 0) {
            v.setBackgroundResource(rid)
        }

        v.isClickable = true
        v.isFocusable = true
        when (click) {
            "more" -> v.setOnClickListener { }
            else ->
                if(likeMap.contains(id)) {
                    v.setOnClickListener {
                        // The link is looked up when clicked, not when the listener is set, so it
                        // uses whatever likeMap holds for this id at that moment.
                        val action = likeMap[id] ?: ""

                        // webView is read at click time; while it is null the click does nothing.
                        val webView = webView
                        if (webView == null) {
                            return@setOnClickListener
                        }
                        val baseUrl = activity
                            .getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                            .getString("kApiUrl", "")
                        // Base and action are joined with no separator: "A" plus "B" gives "AB",
                        // so any slash must already be in one of the two values.
                        val url = StringBuilder(baseUrl!!).append(action).toString()
                        webView.loadUrl(url)
                    }
                }
        }

    }

    /**
     * Item id to link, filled by applyTheMainTheme; a repeated id keeps the last link, and the
     * shown code never removes entries.
     */
    private val likeMap : MutableMap<String, String> = HashMap()


    override fun applyTheMainTheme(inset: Insets) {
        // Clears the previous menu first so that repeated calls do not stack bars.
        clearView()

        if(menuLayout == null ) return
        uiData?.let { uiData ->
            val menu1JSONObject = uiData.optJSONObject("menu1") ?: return
            val menu1BackgroundColor = menu1JSONObject.optString("background")
            // optDouble yields NaN when "height" is missing.
            val menu1Height = menu1JSONObject.optDouble("height")
            val array = menu1JSONObject.optJSONArray("menus") ?: return
            val iconColor = menu1JSONObject.optString("icon_color")
            val context = activity

            val verticalLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            }

            val menuItemsJSON = JsonUtil.toList(array)
            // Every entry must be a JSONObject with a boolean "use"; getBoolean throws otherwise.
            val items = menuItemsJSON.filter { (it as JSONObject).getBoolean("use") }
            // The background fills with menu1BackgroundColor and draws a 1px grey line across the
            // top edge; parseColor runs on each draw.
            menu1Layout = createMenuLayout(items.size, inset).apply {
                background = object : ShapeDrawable(object : Shape() {
                    override fun draw(canvas: Canvas, paint: Paint) {
                        canvas.drawColor(Color.parseColor(menu1BackgroundColor))
                        paint.color = "#c7c7c7".toColorInt()
                        paint.strokeWidth = 0f
                        canvas.drawRect(0f, 0f, canvas.width.toFloat(), 1f, paint)
                    }
                }) {
                }
            }

            val menuItems = mutableListOf<FrameLayout>()


            items.forEach { element ->
                val item = element as JSONObject
                val iconUrl = item.optString("icon_url")
                val click = item.optString("click")
                // The link is recorded before eventHandle runs for this item further down, so its
                // id check finds it.
                if(click == "link") {
                    val link = item.optString("link")
                    val id = item.optString("id")
                    likeMap[id] = link
                }


                val inflater = LayoutInflater.from(activity)
                val layoutId = R.layout.w_imagebutton_bottom
                // Inflating against menu1Layout without attaching gives LinearLayout params; the
                // view is attached later in the menuItems loop.
                val itemView = inflater.inflate(layoutId, menu1Layout, false)
                val menuVeiw = itemView as? FrameLayout
                menuVeiw?.let { v ->


                    v.getChildAt(1)?.visibility = View.GONE
                    v.isClickable = false
                    v.layoutParams.width = 0
                    // For example 56dp at density 2.75 gives 154px.
                    val height = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        menu1Height.toFloat(),
                        context.resources.displayMetrics
                    ).toInt()
                    // With width 0 and weight 1, items share the row equally, e.g. four items each
                    // take a quarter.
                    v.layoutParams.height = height

                    (v.layoutParams as? LinearLayout.LayoutParams)?.let {
                        it.weight = 1f
                    }

                    val iconImage = v.getChildAt(0) as? ImageView
                    iconImage?.let { icon ->
                        val loader = icon.context.imageLoader
                        val req = ImageRequest.Builder(icon.context)
                            .data(iconUrl)
                            .target(icon)
                            .build()

                        loader.enqueue(req)
                        if (iconColor.isNotEmpty()) {
                            // The tint applies only when icon_color is set and the URL contains
                            // ".svg".
                            if (iconUrl.contains(".svg")) {
                                icon.colorFilter =
                                    MarketingPopupHelper.createTintFilter(iconColor.toColorInt())
                            }
                        }
                    }

                    val click = item.optString("click")
                    // Actions that ThemeApply recognises are handled there; all others go to
                    // eventHandle.
                    if (ThemeApply.ableAction(click)) {
                        ThemeApply.applyAction(this, activity, v, click)
                    } else {
                        eventHandle(item, v)
                    }
                    menuItems.add(v)
                }

            }

            // Index within the filtered items, which is the same order the views are added in, so
            // it gives the push item's column.
            val pushIndex = items.indexOfFirst { item ->
                (item as JSONObject?)?.optString("click") == "push"
            }

            menuItems.forEach { v ->




                // 아이콘 크기 줄이기 (예: 25%)
                val icon = v.getChildAt(0) as? ImageView
                icon?.let {
                    // View가 화면에 그려지기 전에는 width/height가 0일 수 있으므로, ViewTreeObserver를 사용
                    v.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        // Runs after layout, when measured sizes are known; e.g. a 270x154 item
                        // gives a 67x38 icon.
                        override fun onGlobalLayout() {
                            // 리스너가 한 번만 실행되도록 제거
                            v.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            // 현재 LayoutParams를 FrameLayout.LayoutParams로 캐스팅
                            val lp = it.layoutParams as? FrameLayout.LayoutParams ?: return

                            // v의 크기를 기준으로 아이콘 크기 계산 (예: v 크기의 25%)
                            lp.width = v.measuredWidth / 4
                            lp.height = v.measuredHeight / 4

                            // 아이콘을 부모(v)의 중앙에 배치
                            lp.gravity = android.view.Gravity.CENTER
                            it.layoutParams = lp
                        }
                    })
                }

                // 생성된 Item FrameLayout 추가
                menu1Layout.addView(v)
            }

            // A 23.33333dp square badge with a fixed id, positioned once its image loads.
            val pushImage = ImageView(context).apply {
                val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  23.33333f, context.resources.displayMetrics).toInt()
                val h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  23.33333f, context.resources.displayMetrics).toInt()
                val params = RelativeLayout.LayoutParams(
                    size, h
                )

                layoutParams = params
                id = R.id.wisa_push_isnew
            }

            verticalLayout.addView(menu1Layout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // The badge is added to menuLayout after the bar, as a later child.
            menuLayout?.addView(verticalLayout)
            val loader = pushImage.context.imageLoader
            val req = ImageRequest.Builder(pushImage.context)
                .data("https://cdn.example/img/theme/T4/ic_a_isnew.png")
                .target(pushImage)
                .listener(object : ImageRequest.Listener {
                    override fun onSuccess(
                        request: ImageRequest,
                        result: SuccessResult,
                    ) {
                        // Only bitmap results are positioned; the badge keeps its default position
                        // for any other image type.
                        val bitmap = (result.image as? BitmapImage)?.bitmap
                        bitmap?.let {

                            val screenWidth = this@ThemeT50.activity.resources.displayMetrics.widthPixels
                            // Column width is screen width over item count, e.g. 1080px over 4
                            // items gives 270.
                            val width = (screenWidth.toFloat() / items.size).toInt()


                            val menuHeightDp = menu1Height.toFloat()
                            val menuHeightPx = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                menuHeightDp,
                                activity.getResources().getDisplayMetrics()
                            ).toInt()



                            // Centres the bitmap's pixel height in the bar, e.g. 154/2 - 60/2 =
                            // 47.
                            pushImage.y = (menuHeightPx.div(2) - (it.height / 2)).toFloat()


                            // For pushIndex 2 and a 60px bitmap: 2*270 + 135 - 30 = 645, then 20dp
                            // (55px at density 2.75) more gives 700.
                            val calcX = pushIndex * width + (width / 2) - (it.width / 2)
                            val extra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
                            pushImage.x = (calcX + extra).toFloat()
                        }

                    }
                })
                .build()

            loader.enqueue(req)
            menuLayout?.addView(pushImage)
            // Called after the badge view is added to menuLayout.
            updateAppbadge()


        }
    }

    /**
     * optInt drops any fraction, so a "height" of 56.5 gives 56dp here while applyTheMainTheme
     * uses 56.5; a missing uiData or "menu1" returns 0.
     */
    override fun decidedMenuHeight(): Int {
        return uiData?.let { uiData ->
            val menu1JSONObject = uiData.optJSONObject("menu1") ?: return@let null
            val menu1Height = menu1JSONObject.optInt("height")
            val menuHeightDp = menu1Height.toFloat()
            val menuHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                menuHeightDp,
                activity.getResources().getDisplayMetrics()
            ).toInt()
            return@let menuHeightPx
        } ?: 0
    }


}
