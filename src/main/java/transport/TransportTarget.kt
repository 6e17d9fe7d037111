package transport

import priority.EventPriority

/** Where events go: backend, its extras and the events' priority. */
data class TransportTarget(val backendName: String?, val extras: String?, val priority: EventPriority)
