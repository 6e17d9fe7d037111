package eventstore

/** Work run on an open database; [value] is the SQLiteDatabase. */
interface DatabaseFunction {
    fun apply(value: Any?): Any?
}
