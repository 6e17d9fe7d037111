package annotations

/**
 * Where a request goes: [host] + [url], sent with [method].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ResourceInfo(
    val host: String,
    val url: String,
    val method: String
)
