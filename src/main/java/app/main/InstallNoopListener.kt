/*
 * Accepts install state updates and does nothing with any of them.
 */
package app.main

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

/** [KO] 설치 상태 콜백 — noop */
class InstallNoopListener : InstallStateUpdatedListener {

    override fun onStateUpdate(state: InstallState) {}
}
