/*
 * Small helpers for JSON arrays and URL text.
 */
package util

import java.net.URLEncoder
import org.json.JSONArray

object JsonUtil {
    /**
     * Keeps the array's order, and an empty array gives an empty list.
     */
    fun toList(array: JSONArray): List<Any?> = (0 until array.length()).map { array.opt(it) }

    /** URL-encodes text as UTF-8. */
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
