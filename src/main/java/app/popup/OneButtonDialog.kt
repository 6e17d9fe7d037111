/*
 * Shows a one-button popup: callers set title, message and cancelText before it is first shown,
 * onCreate copies them into the layout, and a tap on the button passes index 1 to the inherited
 * cancel listener, then dismisses.
 */
package app.popup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.R
import app.dialog.BaseDialog

/**
 * 1버튼 팝업
 */
class OneButtonDialog(activity: WMainActivity) : BaseDialog(activity), View.OnClickListener {

    var title: String = "알림!"
    var message: String = ""
    var cancelText: String = "취소"

    /**
     * These are bound in onCreate, so reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var cancelButton: TextView

    override fun onClick(v: View?) {
        if (v==cancelButton) cancelListener?.onClick(this, 1)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ly_popup_one_btn)
        titleView = findViewById(R.id.pop_title)
        messageView = findViewById(R.id.pop_msg)
        cancelButton = findViewById(R.id.pop_cancel_btn)

        // The properties are read only here, so changes made after onCreate do not reach the
        // views.
        titleView.text = title
        messageView.text = message
        cancelButton.text = cancelText
        cancelButton.setOnClickListener(this)
    }
}
