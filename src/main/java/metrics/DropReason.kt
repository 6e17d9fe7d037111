package metrics

/** Why events were dropped; stored by ordinal. */
enum class DropReason { INVALID_PAYLOD }
