/*
 * Builds a bottom menu bar whose icons come from URLs. Each object in "menus" becomes an equally
 * wide slot that Coil fills from its "icon_url", at a fixed 50dp height that decidedMenuHeight
 * also reports. When an entry's click is "push", a 23.33333dp badge is fetched from that entry's
 * "badge_url". The badge is positioned only after its image arrives, in the request listener.
 * Views are cleared, the row and badge are added to the inherited menu layout, and the app badge
 * is refreshed last.
 */
package kr.co.fenlera.base.core.theme.comp

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.graphics.Insets
import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.load
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.target
import kr.co.fenlera.base.core.theme.CommonMkTheme
import kr.co.fenlera.base.core.theme.ThemeApply
import kr.co.fenlera.base.R
import org.json.JSONObject
import util.JsonUtil

class ThemeT2(
    activity: Activity,
    jsonObject: JSONObject
) : CommonMkTheme(activity, jsonObject) {

    override fun decidedMenuHeight(): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            activity.resources.displayMetrics
        ).toInt()
    }


    override fun applyTheMainTheme(inset: Insets) {
        clearView()

        val baseLayout = menuLayout ?: return
        val json = uiData ?: return

        val menusArray = json.optJSONArray("menus") ?: return
        val linearLayout = createMenuLayout(menusArray.length(), inset)
        linearLayout.background = createMenuBg(json.optString("menusBg"))

        var menusPushIndex = JsonUtil.toList(menusArray).indexOfFirst {
            it is JSONObject && it.optString("click") == "push"
        }
        for (menuItem in JsonUtil.toList(menusArray)) {
            val menuJson = menuItem as? JSONObject ?: continue

            // Entries that are not JSON objects, and a layout whose root is not a FrameLayout, are
            // skipped without adding a slot.
            val viewLayout = LayoutInflater.from(activity).inflate(
                R.layout.w_imagebutton_v2,
                linearLayout,
                false
            ) as? FrameLayout ?: continue
            viewLayout.run {
                isClickable = false
                layoutParams.width = 0
                layoutParams.height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50f,
                    activity.resources.displayMetrics
                ).toInt()
                (layoutParams as? LinearLayout.LayoutParams)?.weight = 1f

                // If the first child is not an ImageView, the slot is still added but no icon is
                // loaded into it.
                getChildAt(0)
                    ?.let { it as? ImageView }
                    ?.let { view ->
                        val image = menuJson.optString("icon_url")
                        // Coil's load runs asynchronously, so the slot is added to the row before
                        // its icon appears.
                        view.load(image)

                    }

                ThemeApply.applyAction(this@ThemeT2, activity, this, menuJson.optString("click"))

            }

            linearLayout.addView(viewLayout)
        }

        baseLayout.addView(linearLayout)

        // 해당 항목 몇번째 인덱스에 있는지 확인
        if (menusPushIndex < 0)
            // Without a push entry the method ends here, so no badge is added and updateAppbadge
            // is not called.
            return

        // push 아이콘 추가
        val notiIv = ImageView(activity).apply {
                id = R.id.wisa_push_isnew

                val width23 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    23.33333f,
                    activity.resources.displayMetrics
                ).toInt()

                val height23 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    23.33333f,
                    activity.resources.displayMetrics
                ).toInt()

                val params = RelativeLayout.LayoutParams(
                    width23,
                    height23
                )
                layoutParams = params
                scaleType = ImageView.ScaleType.CENTER

                // No null check is needed here, because menusPushIndex was found by matching a
                // JSONObject at this very index.
                val image = menusArray.optJSONObject(menusPushIndex).optString("badge_url")

                // target(this) makes Coil set the loaded image into this badge view itself; the
                // listener below only adjusts its position.
                val request = ImageRequest.Builder(context)
                    .data(image)
                    .target(this)

                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {}
                        override fun onCancel(request: ImageRequest) {}
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            val image = result.image
                            // Only a bitmap result yields a drawable for sizing; any other image
                            // type, or an error, leaves the badge at its default position.
                            val drawable = if (image is BitmapImage) image.asDrawable(activity.resources) else null

                            if (null != drawable) {

                                // 배지 위치 설정
                                val itemWidth =
                                    (activity.resources.displayMetrics.widthPixels.toFloat() / menusArray.length()).toInt()

                                val menuBarHeightPx = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    50f,
                                    activity.resources.displayMetrics
                                ).toInt()


                                y = ( (menuBarHeightPx / 2) - (drawable.intrinsicHeight / 2) ).toFloat()

                                // Uses the drawable's intrinsic size rather than the view size: on
                                // a 1080px screen with 4 menus itemWidth is 270, so push index 3
                                // with a 60px image at density 3 gives 810 + 135 - 30 + 60 = 975.
                                x = (
                                    ((menusPushIndex * itemWidth) + (itemWidth / 2)) - (drawable.intrinsicWidth / 2) +
                                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, activity.resources.displayMetrics).toInt()
                                ).toFloat()
                            }

                        }

                        override fun onError(request: ImageRequest, result: ErrorResult) {}
                    })


                // Enqueued on the shared singleton loader, so positioning happens on completion,
                // after this method has returned.
                SingletonImageLoader.get(context).enqueue(request.build())
            }

        // Added after the row so it draws on top of the menu icons.
        baseLayout.addView(notiIv)


        updateAppbadge()
    }



}
