/*
 * Turns ApiRequest objects into OkHttp requests and runs them in batches. checkResponses checks
 * connectivity on the main dispatcher, then RequestRunner builds each request with buildRequest
 * and executes it on the IO dispatcher using the shared httpClient. The ResourceInfo annotation
 * picks the HTTP method: GET puts parameters in the query string, and any other method sends them
 * as a form or multipart body.
 */
package app.network

import android.app.Activity
import annotations.ResourceInfo
import api.ApiRequest
import app.api.ApiException
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class NetworkClient(val activity: Activity?) {
    /**
     * Every request built here shares this client; each timeout is 15 seconds, and callTimeout
     * bounds the whole call, uploads included.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    var showErrors = true

    fun buildRequest(request: ApiRequest): Request {
        // A request class without ResourceInfo cannot be built and fails with a RuntimeException.
        val annotation = request::class.java.getAnnotation(ResourceInfo::class.java)
            ?: throw RuntimeException("Not Found ResourceInfo")
        val builder = if (annotation.method == "GET") {
            val url = request.createUrl()
            val buffer = StringBuffer()
            // fixedParams is added after params, so on a shared key its value wins.
            val map = request.params + request.fixedParams()
            var i = 0
            for (key in map.keys) {
                val encodedValue = URLEncoder.encode("${map[key] ?: ""}", "UTF-8")
                // For example, params {a=1, b=null, c="x y"} give "url?a=1&b=&c=x+y".
                if (i++ == 0) buffer.append("$key=$encodedValue") else buffer.append("&$key=$encodedValue")
            }
            Request.Builder().url("$url?$buffer")
        } else {
            Request.Builder().url(request.createUrl())
        }
        for (hdr in request.reqHeaders) builder.addHeader(hdr.key, hdr.value)

        if (annotation.method != "GET") {
            val mParams = request.params + request.fixedParams()
            val body = if (request.isMultiPart()) {
                val mpb = MultipartBody.Builder().setType(MultipartBody.FORM)
                for (entry in mParams) {
                    // A key containing '$' marks a file path; the '$' is stripped from the part name
                    if (entry.key.contains("\$")) {
                        val file = File("${entry.value}")
                        val mimeType = URLConnection.guessContentTypeFromName(file.name)
                        // A name with no known content type is sent without one.
                        val reqBody = file.asRequestBody(mimeType?.toMediaType())
                        // Every '$' is removed from the part name, so key "photo$" with value
                        // "/tmp/a.jpg" yields part "photo" with file name "a.jpg".
                        mpb.addFormDataPart(
                            Pattern.compile("\\$").matcher(entry.key).replaceAll(""),
                            file.name,
                            reqBody,
                        )
                    } else mpb.addFormDataPart(entry.key, "${entry.value}")
                }
                mpb.build()
            } else {
                // Values are sent as text through the template, so a null value becomes the string
                // "null" here, unlike the empty string used for GET.
                val formBody = FormBody.Builder()
                for (entry in mParams) formBody.add(entry.key, "${entry.value}")
                formBody.build()
            }
            builder.method(annotation.method, body)
        }
        return builder.build()
    }

    suspend fun checkResponses(mRequests: List<ApiRequest>): List<ApiRequest> {
        // This runs before any request, so an offline device throws and nothing is sent.
        withContext(Dispatchers.Main) { ConnectivityCheck(this@NetworkClient).check() }
        // execute() blocks, so the batch runs on the IO dispatcher.
        val results = withContext(Dispatchers.IO) { RequestRunner(mRequests, this@NetworkClient).runAll() }

        for (i in results.indices) {
            if (results[i].errorCode != 0) {
                if (showErrors) showToast(results[i].errorMsg ?: "")
                throw ApiException(results[i].errorCode, results[i].errorMsg ?: "", null)
            }
        }
        return results
    }

    suspend fun fetchBody(request: ApiRequest): Any? {
        // Wraps the single request in a one-element list and returns its parsed body after the
        // same checks as a batch.
        return checkResponses(arrayListOf(request))[0].body()
    }

    suspend fun showToast(message: String) {
        withContext(Dispatchers.Main) { ShowToast(this@NetworkClient, message).show() }
    }
}
