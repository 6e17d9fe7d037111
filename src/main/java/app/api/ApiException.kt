package app.api

/**
 * A failed API call: the server's or the client's error [code] with its message.
 */
class ApiException(
    val code: Int,
    val errorMessage: String,
    cause: Throwable?
) : Exception(errorMessage, cause)
