package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Window

/**
 * Dialog without a title bar, answering through [confirmListener] (0) and [cancelListener] (1).
 */
open class BaseDialog(context: Context) : Dialog(context) {
    var confirmListener: DialogInterface.OnClickListener? = null
    var cancelListener: DialogInterface.OnClickListener? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (context is Activity) setOwnerActivity(context)
    }
}
