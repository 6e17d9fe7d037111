/*
 * Abstract base for pluggable functions, each built from a Context.
 */
package kr.co.fenlera.common.func

import android.content.Context

abstract class FuncInstance(var context: Context) {
    abstract fun load()

    abstract fun value1(): String?

}
