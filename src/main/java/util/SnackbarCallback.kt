package util

import com.google.android.material.snackbar.Snackbar

/** Forgets the held snackbar once it is dismissed, so the next message makes a new one. */
class SnackbarCallback : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        if (SnackbarHolder.snackbar === transientBottomBar) SnackbarHolder.snackbar = null
    }
}
