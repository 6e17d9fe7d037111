package kr.co.fenlera.common.tracker

import android.content.Context
import android.content.Intent

/**
 * A tracking plug-in, named in app.properties as app.tracker.<name>.class; built by reflection
 * through its public (Context) constructor.
 */
abstract class TrackerInstance(val context: Context) {
    abstract fun init()

    abstract fun checkReferrer(intent: Intent?)
}
