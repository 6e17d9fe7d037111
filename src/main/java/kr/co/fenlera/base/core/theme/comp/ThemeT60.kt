/*
 * Builds a two-tier bottom menu from the theme's uiData JSON. It has a bar that is always visible
 * ("menu1") and a panel above it ("menu2") that slides up and down when an item whose click is
 * "more" is tapped. applyTheMainTheme must run first, because it creates both lateinit layouts
 * that toggle, open and close later animate. The open or closed state lives in menu2Layout.tag as
 * a Boolean. Item clicks either go to ThemeApply actions or look up a path in likeMap and load it
 * into the web view. A notification badge is placed over the first "push" item, and snackbars
 * anchor to the view tagged "MENU1".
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.target
import com.google.android.material.snackbar.Snackbar
import kr.co.fenlera.base.core.theme.ThemeApply
import app.marketing.MarketingPopupHelper
import org.json.JSONObject
import kr.co.fenlera.base.R
import util.JsonUtil
import util.SnackbarCallback
import util.SnackbarHolder
import java.util.ArrayList
import java.util.HashMap

class ThemeT60(activity: Activity, jsonObject: JSONObject) : ThemeEmpty(activity, jsonObject) {
    /**
     * Visible bottom bar; it is tagged "MENU1" so that menuSnackbar can find it as an anchor.
     */
    private lateinit var menu1Layout: LinearLayout
    /**
     * Sliding panel; its tag holds true when open and false or null when closed.
     */
    private lateinit var menu2Layout: LinearLayout

    /**
     * Maps a menu item id to a path that is appended to the stored API base URL. applyTheMainTheme
     * adds entries for "link" items, so a link id that matches a built-in key replaces it. When an
     * id appears more than once, the menu2 entry wins because that loop runs last.
     */
    private val likeMap = HashMap<String, String>()

    init {
        likeMap["login"] = "/member/login.php"
        likeMap["mypage"] = "/mypage/mypage.php"
        likeMap["latest_prd"] = "/shop/click_prd.php"

        likeMap["wish"] = "/mypage/wish_list.php"
        likeMap["cart"] = "/shop/cart.php"

        likeMap["deliver"] = "/mypage/order_list.php"
        likeMap["location"] = "/board/?db=basic_1"
    }

    private fun toggle() {
        // 떠 있는 스낵바를 먼저 닫는다
        SnackbarHolder.snackbar?.dismiss()

        // A tag that was never set counts as closed.
        val isOpen = menu2Layout.tag as? Boolean ?: false

        if (isOpen) { // 열려 있는 경우, 닫아준다
            close()
        } else { // 닫혀 있는 경우, 열어준다
            open()
        }
    }

    private fun open() {
        val isOpen = menu2Layout.tag as? Boolean ?: false
        // The animation runs only on a real state change, but the tag is set either way.
        if (!isOpen) {

            menu2Layout.animate()
                .setInterpolator(AccelerateInterpolator())
                .translationY(0f)
                .setDuration(180)
                .start()
        }
        menu2Layout.tag = true
    }

    private fun close() {
        // With no "menu2" object, close returns before the tag is touched, so the panel stays in
        // its current state.
        val menu2 = uiData?.optJSONObject("menu2") ?: return
        // Uses the same height plus one dp that applyTheMainTheme uses to hide the panel at first.
        // For example, height 50 becomes 51dp, which is 153px at density 3 after toInt truncation.
        val menu2Height = 1f + menu2.optInt("height").toFloat()
        val realHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menu2Height, activity.resources.displayMetrics).toInt().toFloat()

        val isOpen = menu2Layout.tag as? Boolean ?: false
        if (isOpen) {

            menu2Layout.animate()
                .setInterpolator(AccelerateInterpolator())
                .translationY(realHeight)
                .setDuration(180)
                .start()
        }
        menu2Layout.tag = false
    }

    /**
     * Gives a menu view a borderless ripple and a click action. "more" toggles the panel, and an
     * id found in likeMap loads that path. Any other item becomes clickable but gets no listener.
     */
    private fun eventHandle(json: JSONObject, view: View) {
        val event = json.optString("click")
        val itemID = json.optString("id")

        val outValue = TypedValue()
        // The ripple is applied only when the theme resolves the attribute to a real resource.
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        if (outValue.resourceId != 0) view.setBackgroundResource(outValue.resourceId)
        view.isClickable = true
        view.isFocusable = true

        if (event == "more") {
            view.setOnClickListener { toggle() }
        } else {
            if (likeMap.containsKey(itemID)) {
                view.setOnClickListener {
                    val context: Context = activity

                    val url = likeMap[itemID] ?: ""

                    val webView = webView
                    if (webView != null) {
                        val prefs = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                        // An unset base URL gives "", so the path alone is loaded.
                        val apiUrl = prefs.getString("kApiUrl", "")!!

                        webView.loadUrl(apiUrl + url)
                    }

                    // Closes the panel after every mapped click, even when no web view exists.
                    close() // 서브메뉴를 닫는다.
                }
            }
        }
    }

    /**
     * Binds the same ripple and the load-then-close action as eventHandle, but with a fixed path
     * instead of a likeMap lookup.
     */
    private fun eventHandleUrl(view: View, url: String) {
        val outValue = TypedValue()
        view.context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        if (outValue.resourceId != 0) view.setBackgroundResource(outValue.resourceId)
        view.isClickable = true
        view.isFocusable = true

        view.setOnClickListener {
            val context: Context = activity

            val webView = webView
            if (webView != null) {
                val prefs = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                val apiUrl = prefs.getString("kApiUrl", "")!!

                webView.loadUrl(apiUrl + url)
            }

            close() // 서브메뉴를 닫는다.
        }
    }

    override fun decidedMenuHeight(): Int {
        // Reports only the bar height in pixels, and 0 when "menu1" is missing. For example,
        // height 56 at density 2 gives 112.
        val menu1 = uiData?.optJSONObject("menu1") ?: return 0
        val h = 0f + (menu1.optInt("height").toFloat())
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, activity.resources.displayMetrics).toInt()
    }

    override fun applyTheMainTheme(inset: Insets) {

        clearView()

        // If any required layout or JSON part is missing, the method returns early and later
        // steps, including the badge, are skipped.
        val linear1 = menuLayout ?: return

        val context = activity

        // 메뉴 1
        val menu1 = uiData?.optJSONObject("menu1") ?: return
        // Color.parseColor throws on an empty or malformed string, and it runs inside draw, so a
        // bad "background" fails when the bar is drawn.
        val menu1Color = menu1.optString("background") // 배경색

        val menuHeight1 = menu1.optInt("height") // 세로 사이즈

        val menuList1 = menu1.optJSONArray("menus") ?: return

        val iconColor1 = menu1.optString("icon_color")

        // 베꼽 메뉴
        val menu2 = uiData?.optJSONObject("menu2") ?: return
        val menu2Color = menu2.optString("background") // 배경색

        val menuHeight2 = menu2.optInt("height") // 세로 사이즈
        val menuTextColor = menu2.optString("text_color") // 글씨 색깔

        val menuList2 = menu2.optJSONArray("menus") ?: return

        val iconColor2 = menu2.optString("icon_color")


        //-----------------------------------------------------
        val rootLayout = LinearLayout(context)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //-----------------------------------------------------


        // 메뉴 아이템을 사용할 것만 골라낸다
        val enableMenus1 = JsonUtil.toList(menuList1).filter { (it as JSONObject).getBoolean("use") }
        // As for menu1, only items with "use" true are kept; org.json's getBoolean throws if "use"
        // is missing or not a boolean.
        val enableMenus2 = JsonUtil.toList(menuList2).filter { (it as JSONObject).getBoolean("use") }


        // 메뉴 1 영역
        menu1Layout = createMenuLayout(enableMenus1.size, inset)
        // Fills the bar color and then draws a one-pixel grey line across the top edge.
        menu1Layout.background = object : ShapeDrawable(object : Shape() {
            override fun draw(canvas: Canvas, paint: Paint) {
                canvas.drawColor(Color.parseColor(menu1Color))

                paint.color = Color.parseColor("#c7c7c7")
                paint.strokeWidth = 0f
                canvas.drawRect(0f, 0f, canvas.width.toFloat(), 1f, paint)
            }
        }) {}
        // menuSnackbar looks up this exact tag.
        menu1Layout.tag = "MENU1" // 스낵바용 태그


        // 메뉴 2 영역
        menu2Layout = createMenuLayout(enableMenus2.size, null)
        // 최초에는 아래쪽에 숨겨둔다
        menu2Layout.translationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f + menuHeight2, context.resources.displayMetrics).toInt().toFloat()

        // 메뉴 2 영역의 배경 그리기
        menu2Layout.background = object : ShapeDrawable(object : Shape() {
            // Same fill and one-pixel top line as the bar, in the panel's color.
            override fun draw(canvas: Canvas, paint: Paint) {
                canvas.drawColor(Color.parseColor(menu2Color))

                paint.color = Color.parseColor("#c7c7c7")
                paint.strokeWidth = 0f
                canvas.drawRect(0f, 0f, canvas.width.toFloat(), 1f, paint)
            }
        }) {}

        // 첫번째 영역의 View들
        val itemViews1: MutableList<FrameLayout> = ArrayList()

        // 첫번째 메뉴 영역을 만들어낸다
        for (menu in enableMenus1) {
            val menuP = menu as JSONObject
            val imageUrl = menuP.optString("icon_url")

            val click = menuP.optString("click")

            // Registers the link before the click handler is bound, so eventHandle finds the id in
            // likeMap.
            if (click == "link") { // 링크인 경우, id-url 쌍을 만들어 놓도록 한다
                val linkUrl = menuP.optString("link")
                val id = menuP.optString("id")

                likeMap[id] = linkUrl
            }

            // A layout whose root is not a FrameLayout is skipped entirely and never added.
            val customItem = LayoutInflater.from(context).inflate(R.layout.w_imagebutton_bottom, menu1Layout, false) as? FrameLayout ?: continue
            // The second child is hidden in the bar, so bar items show only their icon.
            customItem.getChildAt(1)?.visibility = View.GONE
            customItem.run {
                isClickable = false
                // Zero width with weight 1 splits the bar evenly; five items each get a fifth of
                // the width.
                layoutParams.width = 0
                layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuHeight1.toFloat(), context.resources.displayMetrics).toInt()
                (layoutParams as? LinearLayout.LayoutParams)?.weight = 1f


                val imgV = getChildAt(0) as? ImageView
                imgV?.let { v ->
                    val imageLoader = SingletonImageLoader.get(v.context)
                    v.context.run {
                        val request = ImageRequest.Builder(this)
                                .data(imageUrl)
                                .target(v)
                                .build()
                        imageLoader.enqueue(request)
                    }

                    // A tint is applied only when icon_color is set and the URL ends in ".svg";
                    // other images keep their own colors.
                    if (iconColor1.isNotEmpty()) {
                        if (imageUrl.endsWith(".svg")) {
                            v.colorFilter = MarketingPopupHelper.createTintFilter(Color.parseColor(iconColor1))
                        }
                    }
                }

                val c = menuP.optString("click")
                // Clicks that ThemeApply knows take priority; only unknown click types fall back
                // to eventHandle.
                val actionExists = ThemeApply.ableAction(c)
                if (actionExists) {
                    ThemeApply.applyAction(this@ThemeT60, context, this, menuP.optString("click"))
                } else {
                    eventHandle(menuP, this)
                }
            }

            itemViews1.add(customItem)
        }

        // 두번째 영역의 View들
        val itemViews2: MutableList<ViewGroup> = ArrayList()

        // 두번째 메뉴 영역을 만들어낸다
        for (menu in enableMenus2) {
            val menuP = menu as JSONObject
            val imageUrl = menuP.optString("icon_url")
            val title = menuP.optString("label")

            val click = menuP.optString("click")

            if (click == "link") { // 링크인 경우, id-url 쌍을 만들어 놓도록 한다
                val linkUrl = menuP.optString("link")
                val id = menuP.optString("id")

                likeMap[id] = linkUrl
            }

            // A hard cast, unlike the bar loop, so a non-ViewGroup root throws here.
            val customItem = LayoutInflater.from(context).inflate(R.layout.w_imagebutton_top2, menu2Layout, false) as ViewGroup
            customItem.run {
                (getChildAt(1) as? TextView)?.run {
                    // Labels are fixed at 13sp and colored from "text_color", which must parse as
                    // a color.
                    this.textSize = 13f
                    this.text = title
                    setTextColor(Color.parseColor(menuTextColor))
                }

                isClickable = false
                layoutParams.width = 0
                // Panel items fill the panel height, which rootLayout sets from menu2's height
                // when the panel is added.
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                (layoutParams as? LinearLayout.LayoutParams)?.weight = 1f


                val imgV = getChildAt(0) as? ImageView
                imgV?.let { v ->
                    val imageLoader = SingletonImageLoader.get(v.context)
                    v.context.run {
                        val request = ImageRequest.Builder(this)
                                .data(imageUrl)
                                .target(v)
                                .build()
                        imageLoader.enqueue(request)
                    }

                    if (iconColor2.isNotEmpty()) {
                        if (imageUrl.endsWith(".svg")) {
                            v.colorFilter = MarketingPopupHelper.createTintFilter(Color.parseColor(iconColor2))
                        }
                    }
                }

                val c = menuP.optString("click")
                val actionExists = ThemeApply.ableAction(c)
                if (actionExists) {
                    ThemeApply.applyAction(this@ThemeT60, context, this, menuP.optString("click"))
                } else {
                    eventHandle(menuP, this)
                }
            }

            itemViews2.add(customItem)
        }


        // 아래쪽에 보여지는 메뉴
        for (item in itemViews1) {
            // Icon sizes depend on the measured item size, so they are set in a one-shot layout
            // listener that removes itself at the first callback.
            val v = item.getChildAt(0) as? ImageView
            v?.let {
                item.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        item.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return
                        lp.run {
                            // Bar icons take a quarter of the cell; a 120x150 cell gives 30x37,
                            // because of integer division.
                            this.width = item.measuredWidth / 4
                            this.height = item.measuredHeight / 4
                            this.gravity = Gravity.CENTER
                        }

                        v.layoutParams = lp
                    }
                })
            }
            menu1Layout.addView(item)
        }
        // 바텀쉬트쪽 메뉴
        for (item in itemViews2) {
            val v = item.getChildAt(0) as? ImageView
            v?.let {
                item.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        item.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return
                        lp.run {
                            // Panel icons take a fifth of the cell, so a 150x150 cell gives 30x30.
                            this.width = item.measuredWidth / 5
                            this.height = item.measuredHeight / 5
                            this.gravity = Gravity.CENTER
                        }

                        v.layoutParams = lp
                    }
                })
            }
            menu2Layout.addView(item)
        }


        // 메뉴 2의 Layout 영역
        rootLayout.addView(menu2Layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuHeight2.toFloat(), context.resources.displayMetrics).toInt()))
        // 메뉴 1의 Layout 영역
        rootLayout.addView(menu1Layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // menu2 sits above menu1 in the vertical root, but its starting translation moves it down
        // by its own height plus one dp. Because menu1 was added later and draws on top, the
        // hidden panel stays behind the bar until open() returns it to 0.
        linear1.addView(rootLayout)


        // 새 알림 표시 아이콘을 push 메뉴 위에 배치한다
        val isNew = ImageView(context)
        // The badge is a 23.33333dp square, about 70px at density 3.
        isNew.layoutParams = RelativeLayout.LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23.33333f, context.resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23.33333f, context.resources.displayMetrics).toInt())
        isNew.id = R.id.wisa_push_isnew

        // Remains -1 when no enabled bar item has click "push".
        var isNewPos = -1 // 위치
        run {
            enableMenus1.forEachIndexed { index, jsonObject ->
                if ((jsonObject as JSONObject?)?.optString("click") == "push") {
                    isNewPos = index
                    // Leaves the whole run block, so the first "push" item wins.
                    return@run
                }
            }
        }


        context.run {
            val imageLoader = SingletonImageLoader.get(this)
            val request = ImageRequest.Builder(this)
                    .data("https://images.example/img/theme/T4/ic_a_isnew.png")
                    .target(isNew)

            request.listener(object : ImageRequest.Listener {
                // The position is computed only when the loaded image is a bitmap; otherwise the
                // badge keeps its default position.
                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    (result.image as? BitmapImage)?.let { d ->
                        val cellSize = (context.resources.displayMetrics.widthPixels / enableMenus1.size.toFloat()).toInt()
                        val realMenuHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuHeight1.toFloat(), context.resources.displayMetrics).toInt()

                        isNew.run {
                            // Centers the badge vertically in the bar, then adds the panel height
                            // because the panel occupies the top of rootLayout.
                            y = (realMenuHeight / 2 - d.bitmap.height / 2).toFloat() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuHeight2.toFloat(), context.resources.displayMetrics).toInt()
                            // Places the badge at the center of the push cell, then shifts it
                            // right by 20dp. With cell 216, index 2, a 70px bitmap and density 3,
                            // the result is 432 + 108 − 35 + 60 = 565.
                            x = (cellSize * isNewPos + cellSize / 2 - d.bitmap.width / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()).toFloat()
                        }
                    }
                }
            })
            imageLoader.enqueue(request.build())
        }

        linear1.addView(isNew)

        updateAppbadge()


        // 웹뷰에 부가 기능을 달아준다
        webView?.run {
            // 스크롤 리스너
            scrollListeners.add { this@ThemeT60.close() }
        }
    }

    override fun menuSnackbar(activity: Activity, message: String) {
        val wisaMenu = activity.findViewById<ViewGroup>(R.id.wisa_menu)
        // If the bar tagged "MENU1" is not found, nothing is shown.
        val anchorView: View? = wisaMenu.findViewWithTag("MENU1") // 실제 메뉴를 찾아서 그 위로 보이게 해준다

        if (anchorView != null) {
            var snackbar = SnackbarHolder.snackbar

            // A snackbar stored in SnackbarHolder is reused: only its text changes and show() is
            // not called again.
            val isFirst = snackbar == null
            if (isFirst) { // 처음 보여주는 것에는, 새롭게 만들어 준다
                snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG)
                // Anchoring to the bar places the snackbar above the bottom menu instead of over
                // it.
                snackbar.anchorView = anchorView

                snackbar.show()

                SnackbarHolder.snackbar = snackbar // 홀더에 보관해 놓는다
                // Only the new snackbar gets the callback; a reused one already has it.
                snackbar.addCallback(SnackbarCallback())
            } else { // 이미 만들어져 있는 Snackbar라면, 메시지만 바꿔준다
                val snackbarLayout = snackbar?.view
                // Reaches the Material snackbar's text view by its library id in order to swap the
                // message.
                val text = snackbarLayout?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                text?.text = message
            }
        }
    }
}
