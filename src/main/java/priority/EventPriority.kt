package priority

/** Event priority; stored by ordinal. */
enum class EventPriority { DEFAULT, VERY_LOW, HIGHEST }
