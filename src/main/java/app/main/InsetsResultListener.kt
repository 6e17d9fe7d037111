/*
 * Serves BaseActivity as both its window-insets listener and its permission and activity-result
 * callback, with mode choosing the behaviour. For insets, it runs the theme's navi setup, then
 * gives the navibar the system-bar top inset as top padding and the root view both the top and
 * bottom insets. Any mode other than 0 also stores those insets in dp in shared preferences. For
 * results, it hands the result to the callback currently set on the activity and then clears it,
 * so each callback set there fires at most once.
 */
package app.main

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.theme.ThemeFactory

/**
 * BaseActivity 의 insets / ActivityResult 콜백
 *
 *   - mode 0/3: 시스템바 insets 만큼 네비바/ac_root 에 패딩 적용 (3 은 safe-area 값을 dp 로 저장)
 *   - mode 1/2: 권한 요청 결과 / 액티비티 결과를 등록된 콜백에 전달
 */
internal class InsetsResultListener(
    private val activity: BaseActivity,
    private val mode: Int,
) : OnApplyWindowInsetsListener, ActivityResultCallback<Any?> {

    /** [KO] 시스템바 insets 를 네비바/루트 패딩에 반영 */
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        if (mode == 0) {
            val safeAreaInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            ThemeFactory.createTheme(activity)?.applyNavi()

            // The navibar keeps its own bottom padding and takes only the top inset; both views
            // are looked up by id and skipped when absent.
            activity.findViewById<ViewGroup>(R.id.wisa_navibar)?.apply {
                setPadding(
                    paddingStart,
                    safeAreaInsets.top,
                    paddingEnd,
                    paddingBottom
                )
            }

            activity.findViewById<ViewGroup>(R.id.ac_root)?.apply {
                setPadding(
                    paddingStart,
                    safeAreaInsets.top,
                    paddingEnd,
                    safeAreaInsets.bottom
                )
            }
        } else {
            val safeAreaInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val scale = activity.resources.displayMetrics.density

            // Pixels divided by density give dp, e.g. 72 px at density 3.0 stores 24.0.
            val topHeightDp = safeAreaInsets.top / scale
            // commit writes synchronously, so the values are saved before the padding steps below
            // run.
            activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                .edit()
                .putFloat("kSafeAreaTop", topHeightDp)
                .commit()

            val bottomHeightDp = safeAreaInsets.bottom / scale
            activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
                .edit()
                .putFloat("kSafeAreaBottom", bottomHeightDp)
                .commit()

            ThemeFactory.createTheme(activity)?.applyNavi()

            activity.findViewById<ViewGroup>(R.id.wisa_navibar)?.apply {
                setPadding(
                    paddingStart,
                    safeAreaInsets.top,
                    paddingEnd,
                    paddingBottom
                )
            }

            activity.findViewById<ViewGroup>(R.id.ac_root)?.apply {
                setPadding(
                    paddingStart,
                    safeAreaInsets.top,
                    paddingEnd,
                    safeAreaInsets.bottom
                )
            }
        }

        return insets
    }

    /** [KO] 등록된 콜백에 결과 전달 후 콜백 해제 */
    override fun onActivityResult(result: Any?) {
        if (mode == 1) {
            @Suppress("UNCHECKED_CAST")
            activity.permissionCallback?.onActivityResult(result as Map<String, Boolean>)
            // Cleared after delivery, so a later result arriving with no new callback set is
            // dropped.
            activity.permissionCallback = null
        } else {
            // Every mode other than 1 is treated as an activity result and cast to ActivityResult.
            activity.resultCallback?.onActivityResult(result as ActivityResult)
            activity.resultCallback = null
        }
    }
}
