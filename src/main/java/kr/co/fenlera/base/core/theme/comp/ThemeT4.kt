/*
 * Builds a two-row bottom menu from theme JSON: a basic icon row fixed at the bottom and an
 * extended row above it that slides into view. applyTheMainTheme reads the "basic" and "extends"
 * sections and inflates one button per entry. Each button's click goes either to a ThemeApply
 * action or to a local handler. Both rows are stacked in a vertical LinearLayout that is added to
 * menuLayout, with an optional push badge on top. Whether the extended row is open is stored as a
 * Boolean in menu2Layout's tag, which open, close and toggle read and write; web view scrolls and
 * extended-item clicks close the row through the companion functions.
 */
package kr.co.fenlera.base.core.theme.comp

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.Insets

import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar

import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.target

import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeApply

import org.json.JSONObject

import util.JsonUtil
import util.SnackbarCallback
import util.SnackbarHolder

/**
 * The menu height reported to the base class covers only the basic row; the extended row lives
 * inside the same container and overlaps it when hidden.
 */
class ThemeT4(activity: Activity, jsonObject: JSONObject) :
    CommonMkTheme(
        activity,
        jsonObject
    ) {
        /**
         * Height in dp of every basic-row button and of the value returned by decidedMenuHeight.
         */
        private val menuHeight = 52.3333f
        /**
         * Height in dp of the extended row in the container; also added to the push badge's y
         * offset because the extended row sits above the basic row.
         */
        private val extendMenuHeight = 70f
        /**
         * Downward translationY in dp of the extended row while closed. Being 1dp more than the
         * 70dp row height, it moves the row fully out of its own slot, below the basic row, which
         * is added later and so drawn on top.
         */
        private val hideMenuHeight = 71f
        /**
         * Kept so open and close can find the arrow views by tag after the build finishes.
         */
        private var menu1Layout: ViewGroup? = null
        /**
         * Its tag doubles as the open flag: unset or false means closed, true means open.
         */
        private var menu2Layout: ViewGroup? = null

        private val likeMap: MutableMap<String, String> = HashMap<String, String>()

        init {
            likeMap["login"] = "/member/login.php"
            likeMap["mypage"] = "/mypage/mypage.php"
            likeMap["latest_prd"] = "/shop/click_prd.php"
            likeMap["wish"] = "/mypage/wish_list.php"
            likeMap["cart"] = "/shop/cart.php"
            likeMap["deliver"] = "/mypage/order_list.php"
            likeMap["location"] = "/board/?db=basic_1"
        }

        /**
         * Gives an extended-row button a borderless ripple, makes it clickable and focusable, and
         * routes clicks to openUrlClick with the relative path from "page_url".
         */
        private fun eventHandleUrl(v: View, url: String?) {
            val outValue = TypedValue()
            v.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                outValue,
                true
            )
            // The attribute can resolve without a resource id, so the background is only replaced
            // when an actual drawable resource was found.
            if (outValue.resourceId != Resources.ID_NULL) {
                v.setBackgroundResource(outValue.resourceId)
            }
            v.isClickable = true
            v.isFocusable = true
            // Inside a member function, this is the ThemeT4 instance, which the companion helper
            // needs to reach webView and close.
            v.setOnClickListener { openUrlClick(this, url, it) }
        }

        /**
         * 이벤트 핸들링
         */
        private fun eventHandle(click: String?, v: View) {
            // Uses the same ripple and clickable setup as eventHandleUrl, but only the "more"
            // action gets a listener; any other value leaves a clickable view with no listener.
            val outValue = TypedValue()
            v.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                outValue,
                true
            )
            if (outValue.resourceId != Resources.ID_NULL) {
                v.setBackgroundResource(outValue.resourceId)
            }
            v.isClickable = true
            v.isFocusable = true
            when (click) {
                "more" -> {
                    v.setOnClickListener { toggleClick(this, it) }
                }
            }
        }

        /**
         * Rebuilds the whole menu from uiData on each call; clearView runs before any guard, so it
         * has already run even when incomplete JSON makes the method return early.
         */
        override fun applyTheMainTheme(inset: Insets) {
            clearView()

            if (menuLayout == null) {
                return
            }
            // Rebinds the nullable property to a local so the rest of the method can treat it as
            // non-null.
            val uiData = uiData ?: return

            // 기본 메뉴 데이터 읽기
            val basic = uiData.optJSONObject("basic")
            // Missing "basic", "extends" or either "menus" array aborts the build, and no
            // container is added to menuLayout.
            if (basic == null) {
                return
            }

            // 추가 메뉴 데이터 읽기
            val extends = uiData.optJSONObject("extends")
            if (extends == null) {
                return
            }

            val basicJsonArray = basic.optJSONArray("menus")
            if (basicJsonArray == null) {
                return
            }

            val extendJsonArray = extends.optJSONArray("menus")
            if (extendJsonArray == null) {
                return
            }

            // These color strings are parsed later: the two backgrounds inside Shape.draw, so a
            // bad value fails at draw time, and the title color only when an extended item has a
            // title.
            val menusBg = basic.optString("menusBg")
            val emenusBg = extends.optString("menusBg")
            val etitleColor = extends.optString("titleColor")

            // 추가 메뉴 배열을 필터에 맞게 설정
            val extendList = JsonUtil.toList(extendJsonArray)
            // Only extended entries with "enable" true are kept; getBoolean throws a JSONException
            // if the key is missing or not a boolean, and a non-object element fails the cast.
            val menus: MutableList<JSONObject?> = ArrayList<JSONObject?>()
            for (obj in extendList) {
                val item = obj as JSONObject
                if (item.getBoolean("enable")) {
                    menus.add(item)
                }
            }

            // 기본 + 추가 메뉴를 합칠 컨테이너 만들기
            val container = LinearLayout(activity)
            container.orientation = LinearLayout.VERTICAL
            container.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // 기본 메뉴 뷰 만들기
            val menu1Layout = createMenuLayout(basicJsonArray.length(), inset)
            menu1Layout.tag = "MENU1"
            // Fills the row with menusBg, then draws a 1px-high #c7c7c7 line across the full width
            // at the top as a divider.
            val drawable1 = ShapeDrawable(object : Shape() {
                override fun draw(canvas: Canvas, paint: Paint) {
                    canvas.drawColor(Color.parseColor(menusBg))
                    paint.color = Color.parseColor("#c7c7c7")
                    paint.strokeWidth = 0f
                    canvas.drawRect(0f, 0f, canvas.width.toFloat(), 1f, paint)
                }
            })
            menu1Layout.background = drawable1
            // Stored in the field because the button loop and open/close work through
            // this.menu1Layout.
            this.menu1Layout = menu1Layout

            // 추가 메뉴 뷰 만들기
            val menu2Layout = createMenuLayout(menus.size, null)
            val drawable2 = ShapeDrawable(object : Shape() {
                override fun draw(canvas: Canvas, paint: Paint) {
                    canvas.drawColor(Color.parseColor(emenusBg))
                    paint.color = Color.parseColor("#c7c7c7")
                    paint.strokeWidth = 0f
                    canvas.drawRect(0f, 0f, canvas.width.toFloat(), 1f, paint)
                }
            })
            menu2Layout.background = drawable2
            // Converts the hidden offset to pixels; at density 3, 71dp gives 213px.
            val emenuShowHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.hideMenuHeight,
                activity.resources.displayMetrics
            ).toInt()
            // The row starts in the closed position while its tag is still unset, which open and
            // close read as false.
            menu2Layout.translationY = emenuShowHeight.toFloat()
            this.menu2Layout = menu2Layout

            // 기본 메뉴를 menu1Layout 에 추가
            val basicMenus = JsonUtil.toList(basicJsonArray)
            for (idx in basicMenus.indices) {
                val obj: Any? = basicMenus[idx]
                // Entries that are not JSON objects are skipped, but they still count in
                // basicJsonArray.length(), which sizes the row and the push badge stride.
                val item = obj as? JSONObject

                if (item == null) {
                    continue
                }

                // Inflating against the row without attaching gives the button the row's layout
                // params type, so the weight cast below can succeed before the explicit addView.
                val buttonItem: View = LayoutInflater.from(activity)
                    .inflate(kr.co.fenlera.base.R.layout.w_imagebutton_bottom, this.menu1Layout, false)
                // By the indices used below, child 0 is the icon, 1 the title, 2 the arrow
                // background and 3 the arrow.
                val frameLayout = buttonItem as? FrameLayout ?: continue

                // 아이콘 설정
                val imageView = frameLayout.getChildAt(0) as? ImageView
                if (imageView != null) {
                    val url = item.optString("icon_url")
                    // Coil loads the icon asynchronously and sets it into the ImageView when the
                    // request completes.
                    val imageLoader = SingletonImageLoader.get(imageView.context)
                    val builder = ImageRequest.Builder(imageView.context)
                    builder.data(url)
                    builder.target(imageView)
                    val request = builder.build()
                    imageLoader.enqueue(request)
                }

                // 타이틀 숨기기
                val textView = frameLayout.getChildAt(1)
                if (textView != null) {
                    textView.visibility = View.GONE
                }

                // Reset here; eventHandle or ThemeApply.applyAction then set the click behaviour
                // for the button.
                frameLayout.isClickable = false
                // Width 0 with weight 1 splits the row evenly; for example, five buttons in 1080px
                // get 216px each.
                frameLayout.layoutParams.width = 0
                val menuHeightPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    this.menuHeight,
                    activity.resources.displayMetrics
                ).toInt()
                // 52.3333dp at density 3 is 156.9999px, which toInt truncates to 156px.
                frameLayout.layoutParams.height = menuHeightPx
                (frameLayout.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
                val click = item.optString("click")
                // ThemeApply handles the actions it recognises; anything else falls back to
                // eventHandle, where only "more" gets a listener.
                if (ThemeApply.ableAction(click)) {
                    ThemeApply.applyAction(this, activity, frameLayout, click)
                } else {
                    eventHandle(click, frameLayout)
                }
                // The "more" button hosts the arrow shown above it while the extended row is open.
                when (item.optString("click")) {
                    "more" -> {
                        // BlendModeColorFilter needs API 29; older devices get the equivalent
                        // PorterDuff tint.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val arrow = frameLayout.getChildAt(3) as? ImageView
                            if (arrow != null) {
                                // The arrow is tinted with the basic-row background color, and its
                                // background piece is tinted with the divider gray.
                                arrow.colorFilter = BlendModeColorFilter(Color.parseColor(menusBg), BlendMode.SRC_ATOP)
                            }
                            val arrowBg = frameLayout.getChildAt(2) as? ImageView
                            if (arrowBg != null) {
                                arrowBg.colorFilter =
                                    BlendModeColorFilter(Color.parseColor("#c7c7c7"), BlendMode.SRC_ATOP)
                            }
                        } else {
                            val arrow = frameLayout.getChildAt(3) as? ImageView
                            if (arrow != null) {
                                arrow.colorFilter = PorterDuffColorFilter(Color.parseColor(menusBg), PorterDuff.Mode.SRC_IN)
                            }
                            val arrowBg = frameLayout.getChildAt(2) as? ImageView
                            if (arrowBg != null) {
                                arrowBg.colorFilter =
                                    PorterDuffColorFilter(Color.parseColor("#c7c7c7"), PorterDuff.Mode.SRC_IN)
                            }
                        }
                        // open and close find these two views only through these tags, so the tag
                        // strings must match exactly in both places.
                        val view = frameLayout.getChildAt(3)
                        view.visibility = View.GONE
                        // Alpha starts at 0 so the fade in open begins from fully transparent.
                        view.alpha = 0.0f
                        view.tag = "EXTEND_ARROW"
                        val viewBg = frameLayout.getChildAt(2)
                        viewBg.visibility = View.GONE
                        viewBg.alpha = 0.0f
                        viewBg.tag = "EXTEND_ARROW_BG"
                    }
                }
                this.menu1Layout?.addView(frameLayout)
            }

            // 추가 메뉴를 menu2Layout 에 추가
            for (obj in menus) {
                // The cast cannot fail here because only JSONObject items were added to menus.
                val item = obj as JSONObject

                val buttonItem: View = LayoutInflater.from(activity)
                    .inflate(kr.co.fenlera.base.R.layout.w_imagebutton_top, this.menu2Layout, false)
                // A hard cast here, unlike the basic loop, so a layout whose root is not a
                // FrameLayout throws.
                val frameLayout = buttonItem as FrameLayout
                frameLayout.isClickable = false
                frameLayout.layoutParams.width = 0
                // MATCH_PARENT fills the 70dp height the row gets when it is added to the
                // container.
                frameLayout.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                (frameLayout.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f

                // 아이콘을 설정
                val imageView = frameLayout.getChildAt(0) as? ImageView
                if (imageView != null) {
                    val url = item.optString("icon_url")
                    val imageLoader = SingletonImageLoader.get(imageView.context)
                    val builder = ImageRequest.Builder(imageView.context)
                    builder.data(url)
                    builder.target(imageView)
                    val request = builder.build()
                    imageLoader.enqueue(request)
                }

                // 타이틀 설정
                val title = item.optString("title")
                // Margins are adjusted only when a title exists: the icon is lifted 5dp and the
                // title pushed down 20dp so both fit in the cell.
                if (!title.isNullOrEmpty()) {
                    val params1 = frameLayout.getChildAt(0).getLayoutParams() as? FrameLayout.LayoutParams
                    if (params1 != null) {
                        params1.bottomMargin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            5f,
                            activity.resources.displayMetrics
                        ).toInt()
                    }

                    val params2 = frameLayout.getChildAt(1).getLayoutParams() as? FrameLayout.LayoutParams
                    if (params2 != null) {
                        params2.topMargin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            20f,
                            activity.resources.displayMetrics
                        ).toInt()
                    }

                    val textView = frameLayout.getChildAt(1) as? TextView
                    if (textView != null) {
                        textView.text = item.optString("title")
                        textView.setTextColor(Color.parseColor(etitleColor))
                    }
                }

                // link url 설정
                val href = item.optString("page_url")
                // A recognised action goes to ThemeApply; otherwise page_url is treated as a path
                // appended to the stored API base URL.
                if (ThemeApply.ableAction(href)) {
                    ThemeApply.applyAction(this, activity, frameLayout, href)
                } else {
                    eventHandleUrl(frameLayout, href)
                }
                this.menu2Layout?.addView(frameLayout)
            }

            // 추가 메뉴와 기본 메뉴를 컨테이너에 담아 menuLayout 에 추가
            val menuHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.extendMenuHeight,
                activity.resources.displayMetrics
            ).toInt()
            // The extended row is added first so it sits on top, with the basic row below it; this
            // order also makes the basic row draw over the hidden extended row.
            container.addView(this.menu2Layout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, menuHeightPx)
            )
            container.addView(this.menu1Layout, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            // The badge below is added to menuLayout itself, not to the container, so it is
            // positioned relative to the whole menu.
            menuLayout.addView(container)

            // "push" 뷰를 menuLayout 에 추가
            val pushTabIdx = basicMenus.indexOfFirst { (it as? JSONObject)?.optString("click") == "push" }
            // The badge is created only if some basic entry has click "push"; the same index is
            // then used to read the entry from basicJsonArray.
            if (pushTabIdx >= 0) {
                val pushItem = basicJsonArray.optJSONObject(pushTabIdx)
                val isnewView = ImageView(activity)
                // Initial 23.333dp square; the final position is computed later from the loaded
                // image's intrinsic size.
                val lpIsNew = RelativeLayout.LayoutParams(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        23.33333f,
                        activity.resources.displayMetrics
                    ).toInt(), TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        23.33333f,
                        activity.resources.displayMetrics
                    ).toInt()
                )
                // The badge gets the shared id wisa_push_isnew so other code can look it up.
                isnewView.id = kr.co.fenlera.base.R.id.wisa_push_isnew
                isnewView.layoutParams = lpIsNew
                isnewView.scaleType = ImageView.ScaleType.CENTER

                val iconUrl = pushItem.optString("badge_url")
                val imageLoader = SingletonImageLoader.get(isnewView.context)
                val builder = ImageRequest.Builder(isnewView.context)
                builder.data(iconUrl)
                builder.target(isnewView)
                builder.listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}
                    override fun onCancel(request: ImageRequest) {}
                    override fun onError(request: ImageRequest, result: ErrorResult) {}
                    // The badge is positioned only when the result is a BitmapImage; other image
                    // types leave it where the parent placed it.
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        val resultImage = result.image
                        val drawable = if (resultImage is BitmapImage) {
                            resultImage.asDrawable(activity.resources)
                        } else {
                            null
                        }

                        if (drawable != null) {
                            // Stride is the screen width divided by the basic entry count, for
                            // example 1080px / 5 = 216px per column.
                            val stride = (activity.resources.displayMetrics.widthPixels.toFloat() / basicJsonArray.length()).toInt()
                            val ht = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                51f,
                                activity.resources.displayMetrics
                            ).toInt()

                            // Centres the image vertically in a 51dp band, then shifts it down by
                            // the 70dp extended row. At density 3 with a 60px image: 153/2 − 30 =
                            // 46, and 46 + 210 = 256px.
                            isnewView.y = ((ht / 2) - (drawable.intrinsicHeight / 2)).toFloat() +
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    extendMenuHeight,
                                    activity.resources.displayMetrics
                                ).toInt()
                            // Centres the image on the push column, then moves it 20dp right. At
                            // density 3, index 2, stride 216 and width 60: 432 + 108 − 30 + 60 =
                            // 570px.
                            isnewView.x = ((stride * pushTabIdx) + (stride / 2) - (drawable.intrinsicWidth / 2) +
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    20f,
                                    activity.resources.displayMetrics
                                ).toInt()).toFloat()
                        }
                    }
                })
                val request = builder.build()
                imageLoader.enqueue(request)

                menuLayout.addView(isnewView)
                // Called after the badge view is added to menuLayout.
                updateAppbadge()
            }

            // 웹뷰 스크롤 리스너 등록: 호출되면 추가 메뉴를 닫음
            this.webView?.scrollListeners?.add { closeMenuAt(this, it) }

        }

        /**
         * Does nothing, not even setting the flag, unless both arrow views exist, so without a
         * "more" button the row never opens.
         */
        private fun open() {
            val opened = menu2Layout?.tag as? Boolean ?: false
            val arrow = menu1Layout?.findViewWithTag<View>("EXTEND_ARROW")
            val arrowBg = menu1Layout?.findViewWithTag<View>("EXTEND_ARROW_BG")
            if (arrow != null && arrowBg != null) {
                if (!opened) {
                    // The arrow fades in over 100ms, while its background fades over 180ms, the
                    // same duration as the row sliding back to translationY 0.
                    arrow.visibility = View.VISIBLE
                    arrow.animate().setInterpolator(AccelerateInterpolator()).alpha(1f)
                        .setDuration(100).start()
                    arrowBg.visibility = View.VISIBLE
                    arrowBg.animate().setInterpolator(AccelerateInterpolator()).alpha(1f)
                        .setDuration(180).start()
                    menu2Layout?.animate()?.setInterpolator(AccelerateInterpolator())?.translationY(0f)
                        ?.setDuration(180)?.start()
                }
                // Set to true even when the row was already open, so repeated calls keep the flag
                // consistent.
                menu2Layout?.tag = true
            }
        }

        /**
         * Mirrors open, with the fade durations swapped. The arrows keep VISIBLE visibility and
         * only reach alpha 0.
         */
        private fun close() {
            val opened = menu2Layout?.tag as? Boolean ?: false
            val arrow = menu1Layout?.findViewWithTag<View>("EXTEND_ARROW")
            val arrowBg = menu1Layout?.findViewWithTag<View>("EXTEND_ARROW_BG")
            if (arrow != null && arrowBg != null) {
                if (opened) {
                    arrow.animate().setInterpolator(AccelerateInterpolator()).alpha(0f)
                        .setDuration(180).start()
                    arrowBg.animate().setInterpolator(AccelerateInterpolator()).alpha(0f)
                        .setDuration(100).start()
                    // Slides the row back to the same 71dp offset used at build time.
                    menu2Layout?.animate()?.setInterpolator(AccelerateInterpolator())?.translationY(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, hideMenuHeight,
                            activity.resources.displayMetrics).toInt().toFloat()
                        )
                        ?.setDuration(180)?.start()
                }
                menu2Layout?.tag = false
            }
        }

        /**
         * Dismisses any snackbar held in SnackbarHolder first, then opens or closes the row based
         * on the tag flag.
         */
        private fun toggle() {
            SnackbarHolder.snackbar?.dismiss()
            val opened = menu2Layout?.tag as? Boolean ?: false
            if (opened) {
                close()
            } else {
                open()
            }
        }

        /**
         * Only the basic row counts; at density 3, this returns 156px.
         */
        override fun decidedMenuHeight(): Int {
            val menuHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, this.menuHeight,
                activity.resources.displayMetrics
            ).toInt()
            return menuHeightPx
        }

        private fun setButtonTitle(click: String?, frameLayout: FrameLayout) {
            val textView = frameLayout.getChildAt(1) as? TextView
            if (textView != null) {
                when (click) {
                    "home" -> textView.text = "홈"
                    "reload" -> textView.text = "새로고침"
                    "next" -> textView.text = "앞으로"
                    "prev" -> textView.text = "뒤로"
                    "setting" -> textView.text = "설정"
                    "login" -> textView.text = "로그인"
                    "push" -> textView.text = "알람"
                    "mypage" -> textView.text = "마이페이지"
                    "open" -> textView.text = "추가메뉴"
                }
            }
        }

        /**
         * Anchors a long snackbar to the basic row, found by its "MENU1" tag inside wisa_menu. If
         * none is found, nothing is shown.
         */
        override fun menuSnackbar(activity: Activity, message: String) {
            val menu = activity.findViewById<ViewGroup>(kr.co.fenlera.base.R.id.wisa_menu)
            val view = menu.findViewWithTag<View>("MENU1")
            if (view != null) {
                // If a snackbar is already held, only its text is replaced, so there is no new
                // show call and no new duration.
                var snackbar = SnackbarHolder.snackbar
                if (snackbar == null) {
                    snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    // Anchoring places the snackbar above the basic row instead of at the bottom
                    // edge.
                    snackbar.setAnchorView(view)
                    snackbar.show()
                    SnackbarHolder.snackbar = snackbar
                } else {
                    // snackbar_text is the Material library's id for the snackbar's message view.
                    val text = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                    if (text != null) {
                        text.text = message
                    }
                }
                // A SnackbarCallback is added on every call, whether the snackbar was new or
                // reused.
                SnackbarHolder.snackbar?.addCallback(SnackbarCallback())
            }
        }

        private companion object {
            /**
             * The clicked view is not used; the function only toggles the extended row.
             */
            private fun toggleClick(themet4: ThemeT4, v: View) {
                themet4.toggle()
            }

            /**
             * Loads the API base URL read from the "_pref_app" preferences under "kApiUrl" with
             * the relative path appended. The extended row closes even when there is no web view.
             */
            fun openUrlClick(themet4: ThemeT4, url: String?, v: View) {
                val webView = themet4.webView
                if (webView != null) {
                    val apiUrl = themet4.activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                        .getString("kApiUrl", "")

                    webView.loadUrl(apiUrl!! + url)
                }
                themet4.close()
            }

            /**
             * The scroll value is ignored; any scroll closes the extended row.
             */
            fun closeMenuAt(themet4: ThemeT4, at: Int) {
                themet4.close()
            }
        }
    }
