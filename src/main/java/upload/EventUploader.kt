package upload

import eventstore.EventStore

/** Uploads stored events; [metricsStore] keeps the dropped-event counts. */
class EventUploader(val eventStore: EventStore, val metricsStore: EventStore)
