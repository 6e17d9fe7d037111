package eventstore

import transport.TransportTarget

/** An event row of table `events`: its id, target and payload. */
data class StoredEvent(val id: Long, val target: TransportTarget, val event: EventPayload)

/** One metadata row (name, value) of an event. */
data class EventMetadata(val name: String, val value: String)

/** An event's payload with its metadata (name -> value). */
data class EventPayload(val data: String?, val metadata: Map<String, String> = emptyMap()) {
    fun toBuilder() = Builder(data, metadata.toMutableMap())

    class Builder(private val data: String?, private val metadata: MutableMap<String, String>) {
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }
        fun build() = EventPayload(data, metadata.toMap())
    }
}
