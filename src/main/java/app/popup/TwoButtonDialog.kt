/*
 * Shows a two-button popup whose title, message and button labels are set as properties before it
 * is created. onCreate inflates the layout, copies those values into its views and sends both
 * buttons to onClick. onClick passes index 0 for confirm or 1 for cancel to the matching inherited
 * listener.
 */
package app.popup

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import kr.co.fenlera.base.R
import app.dialog.BaseDialog

/**
 * 2버튼 팝업
 */
class TwoButtonDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    var title: String = "알림!"
    var message: String = ""
    var cancelText: String = "취소"
    var confirmText: String = "확인"

    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var confirmButton: TextView
    lateinit var cancelButton: TextView

    /**
     * The dialog dismisses on every click, even when the matching listener is null, so with no
     * listener set a tap just closes it.
     */
    override fun onClick(v: View?) {
        if (v==confirmButton) confirmListener?.onClick(this, 0)
        else if (v==cancelButton) cancelListener?.onClick(this, 1)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ly_popup)
        titleView = findViewById(R.id.pop_title)
        messageView = findViewById(R.id.pop_msg)
        confirmButton = findViewById(R.id.pop_confirm_btn)
        cancelButton = findViewById(R.id.pop_cancel_btn)

        // The properties are read only here, so changes made after the dialog is first created do
        // not reach the views.
        titleView.text = title
        messageView.text = message
        confirmButton.text = confirmText
        cancelButton.text = cancelText
        confirmButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
    }
}
