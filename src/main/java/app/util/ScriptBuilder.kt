package app.util

/**
 * Builds the URL that calls the page's JavaScript function [fn] with a JSON argument.
 */
object ScriptBuilder {
    fun buildCall(fn: String, json: String): String = "javascript:$fn($json)"
}
