/*
 * Handles setting-screen clicks: mode 0 opens the app's store page in a new task, and every other
 * mode steps a counter kept on the activity through pinCode. A click advances only if pinCode has
 * '1' at the counter's position, otherwise the counter resets; reaching the full length shows a
 * test-push confirmation and resets the counter.
 */
package app.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import app.marketing.PushConfirmListener
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.WSettingActivity

/** [KO] 설정 화면 클릭 핸들러: 마켓 이동(mode 0) / 숨은 입력 순서 완료 시 테스트 푸시 확인창 */
internal class SettingClickListener(
    private val activity: WSettingActivity,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (mode == 0) {
            val pkg = activity.packageName
            val uri = Uri.parse("market://details?id=$pkg")
            val goMarket = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(goMarket)
        }
        else if (activity.counter >= activity.pinCode.length) {
            activity.counter = 0
        }
        else if (activity.pinCode[activity.counter] == '1') {
            // For pinCode "11", two clicks bring the counter to 2 and show the dialog.
            if (++activity.counter == activity.pinCode.length) {
                val confirmListener = PushConfirmListener(activity)
                val dialogBuilder = AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage("테스트 푸시를 발송하시겠습니까?")
                    .setPositiveButton("확인", confirmListener)
                    .setNegativeButton("취소", null)
                dialogBuilder.show()
                activity.counter = 0
            }
        }
        else {
            activity.counter = 0
        }
    }
}
