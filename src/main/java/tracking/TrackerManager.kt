/*
 * Keeps one shared list of tracking plug-ins and passes every call on to each of them, in the
 * order they were added.
 */
package tracking

import android.content.Intent
import kr.co.fenlera.common.tracker.TrackerInstance

/**
 * The tracking plug-ins that WApplication loaded.
 */
class TrackerManager private constructor() {
    private val trackers = ArrayList<TrackerInstance>()

    fun setTracker(tracker: TrackerInstance) {
        // Duplicates are kept, so a tracker added twice is called twice.
        trackers.add(tracker)
    }

    fun initTrackers() {
        for (tracker in trackers) tracker.init()
    }

    fun checkReferrer(intent: Intent?) {
        for (tracker in trackers) tracker.checkReferrer(intent)
    }

    companion object {
        private val instance = TrackerManager()

        @JvmStatic
        fun getInstance(): TrackerManager = instance
    }
}
