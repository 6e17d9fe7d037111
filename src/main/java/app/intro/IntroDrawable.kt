/*
 * Holds an intro drawable with its scale type and an optional background color.
 */
package app.intro

import android.graphics.drawable.Drawable
import android.widget.ImageView

data class IntroDrawable(
    val drawable: Drawable,
    val scaleType: ImageView.ScaleType,
    val backgroundColorInt: Int?,
)
