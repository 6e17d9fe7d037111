/*
 * Executes built requests sequentially on the caller's thread and maps every failure to an
 * ApiException with a numeric code. When the client's showErrors is set, it shows a toast first.
 * Each request parses its own headers and body and reports errors through its errorCode and
 * errorMsg fields. The list returned is the same list passed in, now filled in by parsing.
 */
package app.network

import android.util.Log
import api.ApiRequest
import api.ErrorMessages
import errors.FailureException
import app.api.ApiException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class RequestRunner(private val requests: List<ApiRequest>, private val client: NetworkClient) {

    /**
     * Runs the requests one at a time in list order. The first failure stops the rest and is
     * rethrown as a ApiException.
     */
    suspend fun runAll(): List<ApiRequest> {
        try {
            for (i in requests.indices) {
                val request = client.buildRequest(requests[i])
                val response = client.httpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    Log.d("TAG", "request: ${response.code} ${response.body?.string()}")
                    // Any unsuccessful status ends the batch with code 9994; the body is read only
                    // for the log.
                    throw ApiException(9994, "${ErrorMessages.messages[9994]}", null)
                }

                try {
                    requests[i].headerParsor(response)
                    response.body!!.byteStream().let { requests[i].parsorRes(it) }
                    // A request marked isIgnoreError has its nonzero code cleared here, so the
                    // batch continues past it.
                    if (requests[i].errorCode != 0 && requests[i].isIgnoreError) requests[i].errorCode = 0
                    if (requests[i].errorCode != 0) throw ApiException(requests[i].errorCode, "${requests[i].errorMsg}", null)
                } finally {
                    // The response is released on success and on failure alike.
                    try {
                        response.close()
                    } catch (e: Exception) {}
                }
            }
            return requests
        } catch (e: FailureException) {
            if (client.showErrors) client.showToast("${ErrorMessages.messages[9998]}")
            throw ApiException(9998, "${ErrorMessages.messages[9998]}", e)
        } catch (e: ApiException) {
            // ApiExceptions thrown above, including per-request error codes, keep their own code
            // and message.
            if (client.showErrors) client.showToast(e.message.orEmpty())
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of InterruptedIOException, so it must be
            // matched first to get its own code.
            if (client.showErrors) client.showToast("${ErrorMessages.messages[9996]}")
            throw ApiException(9996, "${ErrorMessages.messages[9996]}", e)
        } catch (e: InterruptedIOException) {
            if (client.showErrors) client.showToast("${ErrorMessages.messages[9992]}")
            throw ApiException(9992, "${ErrorMessages.messages[9992]}", e)
        } catch (e: UnknownHostException) {
            if (client.showErrors) client.showToast("${ErrorMessages.messages[9997]}")
            throw ApiException(9997, "${ErrorMessages.messages[9997]}", e)
        } catch (e: ConnectException) {
            if (client.showErrors) client.showToast("${ErrorMessages.messages[9995]}")
            throw ApiException(9995, "${ErrorMessages.messages[9995]}", e)
        } catch (e: Exception) {
            // Anything else becomes code 9999 with the original message, or an empty one if it had
            // none.
            if (client.showErrors) client.showToast(e.message ?: "")
            throw ApiException(9999, e.message ?: "", e)
        }
    }
}
