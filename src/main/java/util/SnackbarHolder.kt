package util

import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

/** The one toast and snackbar on screen, so a new message replaces the old. */
object SnackbarHolder {
    var toast: Toast? = null
    var snackbar: Snackbar? = null
}
