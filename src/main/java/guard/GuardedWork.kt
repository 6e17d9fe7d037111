package guard

/** Work run once, its result (if any) returned. */
interface GuardedWork {
    fun execute(): Any?
}
