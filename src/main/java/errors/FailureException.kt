package errors

/**
 * Thrown by a request that cannot parse its answer.
 */
class FailureException(message: String, cause: Throwable?) : Exception(message, cause)
