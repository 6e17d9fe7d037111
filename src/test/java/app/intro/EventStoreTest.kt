/*
 * Tests IntroCallback against the event store's database. Rows are written straight into the
 * events and event_metadata tables, IntroCallback is run by its kind number, and the results are
 * read back with count queries. Kind 2 reads a batch, kind 1 deletes the given events, and kind 3
 * adds dropped counts. A last test checks the navigation item filters.
 */
package app.intro

import android.content.ContentValues
import android.database.DatabaseUtils

import app.nav.NavItem
import app.nav.NavItemFilter
import app.nav.NavLeaf
import app.nav.NavNode
import eventstore.EventPayload
import eventstore.EventStore
import eventstore.StoredEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import priority.EventPriority
import priority.EventPriority.DEFAULT
import priority.EventPriority.VERY_LOW
import transport.TransportTarget
import upload.EventUploader

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val store by lazy { EventStore(RuntimeEnvironment.getApplication(), EventStore.Config(3)) }
    private val db by lazy { store.getDatabase() }
    private val target = TransportTarget("cct", null, DEFAULT)

    /**
     * Inserts one event with payload "p", plus one metadata row per name, each with the value "v".
     * Returns the new row id, which the tests use as the event id.
     */
    private fun put(priority: EventPriority, vararg meta: String, backend: String = "cct"): Long {
        val id = db.insert("events", null, ContentValues().apply {
            put("backend_name", backend)
            put("priority", priority.ordinal)
            put("payload", "p")
        })
        for (m in meta) db.insert("event_metadata", null, ContentValues().apply {
            put("event_id", id)
            put("name", m)
            put("value", "v")
        })
        return id
    }

    private fun count(sql: String, vararg args: String) = DatabaseUtils.longForQuery(db, sql, args)

    @Test
    fun applyTopsUpBatchFromOtherPriorityWithMetadata() {
        // Five events: two DEFAULT events for cct, one DEFAULT event for another backend, and two
        // VERY_LOW events for cct.
        val a = put(DEFAULT, "m1", "m2")
        put(DEFAULT, backend = "other")
        val b = put(DEFAULT)
        val c = put(VERY_LOW, "m3")
        put(VERY_LOW)

        @Suppress("UNCHECKED_CAST")
        val got = IntroCallback(2, store, target).apply(db) as List<StoredEvent>

        // The two DEFAULT cct events come first, then c is topped up from VERY_LOW. The other
        // backend's event and the last VERY_LOW event are left out of the three.
        assertEquals(listOf(a, b, c), got.map { it.id })
        assertEquals(mapOf("m1" to "v", "m2" to "v"), got[0].event.metadata)
        assertEquals(emptyMap<String, String>(), got[1].event.metadata)
        // c comes back with its own priority in its target, not the DEFAULT of the target it was
        // queried with.
        assertEquals(TransportTarget("cct", null, VERY_LOW) to mapOf("m3" to "v"), got[2].target to got[2].event.metadata)
    }

    @Test
    fun executeDeletesGivenEventsAndTheirMetadata() {
        val uploader = EventUploader(store, store)
        val a = put(DEFAULT, "m1")
        put(DEFAULT)

        // An empty list deletes nothing, so both rows stay.
        IntroCallback(1, uploader, emptyList<StoredEvent>()).execute()
        assertEquals(2L, count("SELECT COUNT(*) FROM events"))

        IntroCallback(1, uploader, listOf(StoredEvent(a, target, EventPayload("p")))).execute()
        assertEquals(0L, count("SELECT COUNT(*) FROM events WHERE _id = ?", a.toString()))
        assertEquals(1L, count("SELECT COUNT(*) FROM events"))
        // a's metadata row is deleted with it, and the remaining event had none, so the table is
        // empty.
        assertEquals(0L, count("SELECT COUNT(*) FROM event_metadata"))
    }

    @Test
    fun executeAddsDroppedCountsPerKey() {
        val uploader = EventUploader(store, store)
        IntroCallback(3, uploader, hashMapOf("s1" to 2, "s2" to 5)).execute()
        // Counts add up per source: s1 is 2 + 1 = 3, and s2 stays 5.
        IntroCallback(3, uploader, hashMapOf("s1" to 1)).execute()

        val sql = "SELECT events_dropped_count FROM log_event_dropped WHERE log_source = ?"
        assertEquals(3L to 5L, count(sql, "s1") to count(sql, "s2"))
    }

    @Test
    fun navFiltersTellLeavesFromNodes() {
        val items = listOf(NavItem(NavNode(NavLeaf())), NavItem(NavNode(null)), NavItem(NavLeaf()), NavItem("x"), NavItem(null))
        // LEAF_FILTER holds only for a node that wraps a leaf. NODE_FILTER holds for any node or
        // leaf, even a node holding null, but not for a string or null.
        assertEquals(listOf(true, false, false, false, false), items.map(NavItemFilter.LEAF_FILTER))
        assertEquals(listOf(true, true, true, false, false), items.map(NavItemFilter.NODE_FILTER))
    }
}
