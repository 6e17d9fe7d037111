/*
 * Finishes the first launch by registering the push key, clearing the first-run flag with a
 * synchronous commit, then checking for an app update.
 */
package app.intro

import android.content.Context

import kr.co.fenlera.base.core.WMainActivity

suspend fun IntroFragment.completeFirstLaunch(context: WMainActivity) {
    registerPushKey()

    context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).let {
        it.edit().putBoolean("kFirstProcessV2", false).commit()
    }

    context.checkForAppUpdate()
}
