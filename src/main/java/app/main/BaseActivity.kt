package app.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity

/**
 * AppCompatActivity 기반 공통 상위 액티비티
 *
 * [KO] 시스템바 insets 를 콘텐츠 영역에 적용, 밝은 시스템바, 권한/결과 런처, 통계 전송
 */
abstract class BaseActivity : AppCompatActivity() {

    /** [KO] 엣지투엣지 적용 및 권한/결과 런처 등록 */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and the insets listeners add the padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Launchers must be registered in onCreate, before the activity is started. Mode 1 and 2
        // pick which callback field gets the result.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            InsetsResultListener(this, 1) as ActivityResultCallback<Map<String, Boolean>>
        )
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            InsetsResultListener(this, 2) as ActivityResultCallback<ActivityResult>
        )
    }

    /** [KO] 데코 뷰에 insets 리스너 등록 후 적용 요청 */
    final override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)

        // Launched in lifecycleScope, so the job is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            sendStatistic(this@BaseActivity)
        }

        // This overload uses mode 3, which also saves the safe-area values. The layout-id overload
        // uses mode 0.
        ViewCompat.setOnApplyWindowInsetsListener(
            window.decorView, InsetsResultListener(this, 3)
        )
        // Requests a fresh insets pass, so the listener runs even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(window.decorView)
    }

    /** [KO] 데코 뷰에 insets 리스너 등록 후 적용 요청 */
    final override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        lifecycleScope.launch {
            sendStatistic(this@BaseActivity)
        }

        ViewCompat.setOnApplyWindowInsetsListener(
            window.decorView, InsetsResultListener(this, 0)
        )
        ViewCompat.requestApplyInsets(window.decorView)
    }

    /** [KO] 상태바/네비바를 투명하게, 아이콘은 밝은 배경용으로 */
    fun applyLightSystemBars() {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        @Suppress("DEPRECATION")
        run {
            // Content drawn behind the transparent bars shows through.
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    /** [KO] 통계 수집 서버 전송 */
    companion object {
        @JvmStatic
        fun sendStatistic(activity: BaseActivity) {
            // The main activity reports a fixed page name, and others report their title.
            val page = if (activity is WMainActivity) "메인" else activity.title
            activity.lifecycleScope.launch {
                SetStatisticJob(activity, page).execute()
            }
        }
    }

    /** [KO] 액티비티 결과 런처 */
    lateinit var resultLauncher: ActivityResultLauncher<Intent>

    /** [KO] 액티비티 결과 콜백 */
    @JvmField var resultCallback: ActivityResultCallback<in ActivityResult>? = null

    /** [KO] 권한 요청 런처 */
    lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    /** [KO] 권한 요청 결과 콜백 */
    @JvmField var permissionCallback: ActivityResultCallback<in Map<String, Boolean>>? = null
}
