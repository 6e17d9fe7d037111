/*
 * Bundles several unrelated callbacks in one class, choosing the behaviour from kind and casting
 * target and payload to whatever the chosen branch expects. As guarded work, execute deletes
 * stored events by id for kind 1 and records dropped-event counts for any other kind. As a result
 * callback, onActivityResult continues the intro for kind 0, answers a WebView geolocation request
 * for kind 4, and delivers file-chooser results otherwise. As a database function, apply ignores
 * kind and loads a batch of events with their metadata. A kind paired with arguments of the wrong
 * types fails at its first cast.
 */
package app.intro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import java.util.HashMap
import java.util.HashSet
import java.util.stream.Collectors

import eventstore.DatabaseFunction
import eventstore.EventMetadata
import eventstore.EventStore
import eventstore.StoredEvent
import guard.GuardedWork
import metrics.DropReason
import priority.EventPriority
import transport.TransportTarget
import upload.EventUploader
import app.web.WebChromeHandler

import kr.co.fenlera.base.core.WMainActivity

/**
 * Shared callback whose behaviour is selected by [kind].
 */
class IntroCallback(
    val kind: Int,
    val target: Any?,
    val payload: Any?
):
    ActivityResultCallback<Any?>,
    GuardedWork,
    DatabaseFunction {

    /**
     * Always returns null, since the work is done by side effects on the event store or the
     * metrics store.
     */
    override fun execute(): Any? {
        when (kind) {
            1 -> {
                // Deletes the given events by id.
                val store = (target as EventUploader).eventStore
                val events = payload as Iterable<*>
                // When there are no ids to delete, the database is not touched at all.
                if (events.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toIdList(events)
                    store.getDatabase().compileStatement(sql).execute()
                }
            }
            else -> {
                // Records dropped events per key.
                val uploader = target as EventUploader
                // Each entry maps a key to an Int count of dropped events. The count is widened to
                // Long, and every entry is recorded under the same drop reason.
                val setIterator = (payload as HashMap<*, *>).entries.iterator()
                for (entry in setIterator) {
                    val count = (entry.value as Int).toLong()
                    val reason = DropReason.INVALID_PAYLOD
                    val key = entry.key as String
                    uploader.metricsStore.recordDroppedEvent(count, reason, key)
                }
            }
        }
        return null
    }

    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val result = result as ActivityResult
                val fragment = payload as IntroFragment
                // The new runner is also stored on the activity, so it stays reachable outside
                // this callback.
                if (result.resultCode == Activity.RESULT_OK) {
                    val activity = target as WMainActivity
                    val run = IntroResumeRunner(activity, fragment).also {
                        activity.introResumeRunner = it
                    }
                    // Works on a copy of the activity's list, so adding the notification
                    // permission on Android 13 and above leaves the shared list unchanged.
                    val permissionArr =
                        activity.permissionList.toMutableList()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionArr.add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    // Keeps only the permissions for which checkPermission returns true; these are
                    // the ones that get requested.
                    val checkPermissionList =
                        permissionArr.stream().filter {
                            checkPermission(
                                activity,
                                it
                            )
                        }.collect(Collectors.toList())
                    // With nothing to request, the intro resumes at once. Otherwise the filtered
                    // permissions are launched, and the runner is not run here.
                    if (checkPermissionList.isEmpty()) {
                        run.run()
                    } else {
                        val launchPermission = activity.permissionLaucher
                        launchPermission.launch(checkPermissionList.toTypedArray())
                    }
                } else {
                    // A result that is not OK closes the hosting activity, if the fragment is
                    // still attached.
                    fragment.activity?.finish()
                }
            }
            4 -> {
                val result = result as Map<*, *>
                // A dismissed prompt gives an empty map, which denies. Access is allowed only when
                // both are granted. The third argument asks WebView to retain the decision.
                val fineLocation = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
                val coarseLocation = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                val isAllowedLocationAccess = fineLocation && coarseLocation
                (target as GeolocationPermissions.Callback).invoke(
                    payload as String,
                    isAllowedLocationAccess,
                    true
                )
                return
            }
            else -> {
                val result = result as ActivityResult
                val fragment = payload as ValueCallback<Array<Uri>>
                // When the chooser returns no Intent, a blank Intent carrying the handler's
                // pending image Uri is parsed instead, so a result without data still reports that
                // Uri.
                if (result.resultCode == Activity.RESULT_OK) {
                    var results =
                        if (result.data == null) Intent()
                        else result.data

                    // Only the substituted Intent gets the pending Uri; an Intent that was
                    // returned is passed on unchanged.
                    if (result.data == null) results?.data = (target as WebChromeHandler).pendingImageUri

                    fragment.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            result.resultCode,
                            results
                        )
                    )
                } else {
                    fragment.onReceiveValue(null)
                }
                return
            }
        }
    }

    /**
     * Builds a batch of at most config.batchSize events. It takes them first from the target's own
     * priority, then tops up from the other priorities with the same backend name and extras.
     * Finally it rebuilds each event with its event_metadata rows attached.
     */
    override fun apply(value: Any?): Any? {
        val dbase = value as SQLiteDatabase
        val self = target as EventStore
        val eventsOptions = self.config
        val bestTarget = eventsOptions.batchSize
        val backend = payload as TransportTarget
        val supportedEvents = self.loadEvents(dbase, backend, bestTarget)
        // Fill the remaining batch with events of the other priorities.
        for (p in EventPriority.values()) {
            if (p != backend.priority) {
                // Example: with a batchSize of 100 and 70 events loaded, the next priority may add
                // up to 30. Once the batch is full, the loop stops.
                val remainingBudget = eventsOptions.batchSize - supportedEvents.size
                if (remainingBudget <= 0) {
                    break
                }
                // A null backendName throws here, but only when another priority actually has to
                // be queried.
                val backendCopy = backend.backendName ?: throw NullPointerException("Null backendName")
                val ver = backend.extras
                supportedEvents.addAll(self.loadEvents(dbase, TransportTarget(backendCopy, ver, p), remainingBudget))
            }
        }
        val eventIdToMetadata = HashMap<Long, HashSet<EventMetadata>>()
        // Builds the filter from the loaded ids, with a comma between ids and none after the last.
        // For example, ids 4 and 9 give event_id IN (4,9).
        val eventIdsOfInterest = StringBuilder("event_id IN (")
        for (i in supportedEvents.indices) {
            eventIdsOfInterest.append(supportedEvents[i].id)
            if (i < supportedEvents.size - 1) {
                eventIdsOfInterest.append(',')
            }
        }
        eventIdsOfInterest.append(')')
        val cursor = dbase.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            eventIdsOfInterest.toString(),
            null,
            null,
            null,
            null
        )
        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val metadataStr = cursor.getString(1)
                val metadataValue = cursor.getString(2)

                // Groups metadata rows into one set per event id, creating the set the first time
                // an id appears.
                var metadataList = eventIdToMetadata[id]
                if (metadataList == null) {
                    metadataList = HashSet<EventMetadata>()
                    eventIdToMetadata[id] = metadataList
                }
                metadataList.add(EventMetadata(metadataStr, metadataValue))
            }
        } finally {
            cursor.close()
        }
        val mutationIterator: MutableListIterator<StoredEvent> = supportedEvents.listIterator()
        while (mutationIterator.hasNext()) {
            val elm = mutationIterator.next()
            // Events with no metadata rows keep their original object.
            if (!eventIdToMetadata.containsKey(elm.id)) {
                continue
            }
            val reconstructedPayload = elm.event
            val payloadBuilder = reconstructedPayload.toBuilder()
            val listMetadata = eventIdToMetadata[elm.id].orEmpty()
            for (m in listMetadata) {
                val metaName = m.name
                val metaValue = m.value
                payloadBuilder.addMetadata(metaName, metaValue)
            }
            val recPayload = payloadBuilder.build()
            // Replaces the element in place through the iterator, which keeps the list order, the
            // id and the target.
            mutationIterator.set(StoredEvent(
                elm.id,
                elm.target,
                recPayload
            ))
        }
        // The result is the list loadEvents produced, extended and updated in place.
        return supportedEvents
    }

}
