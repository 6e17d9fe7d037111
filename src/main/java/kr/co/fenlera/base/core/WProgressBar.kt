/*
 * Builds a thin progress bar whose drawable is made in code. Both constructors replace the theme's
 * progress drawable with three layers: a transparent track, a gray secondary bar and a blue main
 * bar.
 */
package kr.co.fenlera.base.core

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ProgressBar

class WProgressBar: ProgressBar {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.progressDrawable = this.createProgressDrawable()
    }

    constructor(context: Context) : super(context) {
        this.progressDrawable = this.createProgressDrawable()
    }

    fun createProgressDrawable(): LayerDrawable {
        val heightDp = 3f
        // Converts 3 dp to pixels and truncates, so density 2.0 gives 6 px and density 1.5 gives 4
        // px.
        val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.resources.displayMetrics).toInt()

        // 투명한 배경
        val transparentBg = ShapeDrawable(RectShape()).apply {
            intrinsicHeight = heightPx
            paint.color = Color.TRANSPARENT
        }

        // 회색 보조 진행 바
        val grayBg = ShapeDrawable(RectShape()).apply {
            intrinsicHeight = heightPx
            paint.color = Color.GRAY
        }

        // 파란색 진행 바
        val blueProgress = ShapeDrawable(RectShape()).apply {
            intrinsicHeight = heightPx
            paint.color = Color.parseColor("#44b0fb")
        }

        // LayerDrawable 생성
        val layers = arrayOf<Drawable>(transparentBg, ClipDrawable(grayBg, Gravity.START, ClipDrawable.HORIZONTAL),
            ClipDrawable(blueProgress, Gravity.START, ClipDrawable.HORIZONTAL))

        return LayerDrawable(layers).apply {
            // ProgressBar finds its layers by these standard ids, so each layer index must stay
            // paired with its id as set here.
            setId(0, android.R.id.background)
            setId(1, android.R.id.secondaryProgress)
            setId(2, android.R.id.progress)
        }
    }

}
