package api

import annotations.ResourceInfo
import config.AppConfig
import java.io.InputStream
import okhttp3.Response

/**
 * Base of every API request. The class carries [ResourceInfo]; the setting app.api.host, when set,
 * replaces the annotation's host.
 */
abstract class ApiRequest {
    protected var requestParams: Map<String, Any?> = HashMap()
    val params: Map<String, Any?> get() = requestParams
    open val reqHeaders: Map<String, String> = HashMap()
    var errorCode = 0
    var errorMsg: String? = null
    var isIgnoreError = false

    fun createUrl(): String {
        val info = javaClass.getAnnotation(ResourceInfo::class.java)!!
        val host = AppConfig.instance?.getValue("app.api.host").orEmpty().ifEmpty { info.host }
        return host + info.url
    }

    open fun fixedParams(): HashMap<String, Any> = HashMap()

    open fun isMultiPart(): Boolean = false

    open fun headerParsor(response: Response) {}

    fun parsorRes(response: InputStream) {
        parsor(response)
    }

    abstract fun parsor(response: InputStream)

    open fun body(): Any? = null
}
