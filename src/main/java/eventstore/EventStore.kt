package eventstore

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import metrics.DropReason
import transport.TransportTarget

/**
 * Local SQLite store of events (table `events`, their `event_metadata`) and of dropped-event
 * counts (`log_event_dropped`). Priorities and reasons are stored by ordinal.
 */
class EventStore(context: Context, val config: Config) :
    SQLiteOpenHelper(context, "events.db", null, 1) {

    /** [batchSize]: most events loaded for one upload. */
    class Config(val batchSize: Int)

    override fun onConfigure(db: SQLiteDatabase) {
        // Deleting an event deletes its metadata.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, backend_name TEXT, " +
            "priority INTEGER NOT NULL, extras TEXT, payload TEXT)")
        db.execSQL("CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, " +
            "event_id INTEGER NOT NULL REFERENCES events(_id) ON DELETE CASCADE, " +
            "name TEXT NOT NULL, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
            "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /** Up to [limit] events of [target] (backend, extras, priority), oldest first, without metadata. */
    fun loadEvents(db: SQLiteDatabase, target: TransportTarget, limit: Int): MutableList<StoredEvent> {
        // A null value matches by IS NULL and takes no argument.
        val args = listOfNotNull(target.backendName, target.priority.ordinal.toString(), target.extras)
        val where = "backend_name ${eq(target.backendName)} AND priority = ? AND extras ${eq(target.extras)}"
        val events = ArrayList<StoredEvent>()
        db.query("events", arrayOf("_id", "payload"), where, args.toTypedArray(), null, null, "_id", limit.toString())
            .use { cursor -> while (cursor.moveToNext()) events.add(StoredEvent(cursor.getLong(0), target, EventPayload(cursor.getString(1)))) }
        return events
    }

    /** Adds [count] to the dropped events of [key] for [reason]. */
    fun recordDroppedEvent(count: Long, reason: DropReason, key: String) {
        val db = getDatabase()
        val updated = db.compileStatement("UPDATE log_event_dropped SET events_dropped_count = " +
            "events_dropped_count + ? WHERE log_source = ? AND reason = ?").use {
            it.bindLong(1, count)
            it.bindString(2, key)
            it.bindLong(3, reason.ordinal.toLong())
            it.executeUpdateDelete()
        }
        if (updated == 0) {
            db.insert("log_event_dropped", null, ContentValues().apply {
                put("log_source", key)
                put("reason", reason.ordinal)
                put("events_dropped_count", count)
            })
        }
    }

    private fun eq(value: Any?) = if (value == null) "IS NULL" else "= ?"

    companion object {
        /** "(1,2,3)" from the ids of the given [StoredEvent]s. */
        fun toIdList(events: Iterable<*>) = events.joinToString(",", "(", ")") { (it as StoredEvent).id.toString() }
    }
}
