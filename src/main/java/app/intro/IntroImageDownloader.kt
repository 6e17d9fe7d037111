/*
 * Downloads every intro image listed in the content JSON into the app's external intro folder and
 * returns a manifest of the local files. The real screen size decides between the default list and
 * the tall-screen list. Each entry is then streamed to a randomly named file and described by its
 * scale type, background color, local path and a file type taken from its URL. The manifest holds
 * these entries under part, together with the given version.
 */
package app.intro

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.UUID

import kr.co.fenlera.base.core.WMainActivity

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

suspend fun IntroFragment.downloadImages(intro: JSONObject, context: WMainActivity, version: Int): JSONObject {
    val content = intro.optJSONObject("content") ?: JSONObject()
    var array = (content.optJSONArray("default") ?: JSONArray())

    // Measures the screen in pixels, using window metrics on Android 11 and above and real display
    // metrics on older versions.
    val realScreenSize: Point = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val size = (context.getSystemService(
            Context.WINDOW_SERVICE
        ) as WindowManager).currentWindowMetrics.bounds
        Point(size.width(), size.height())
    } else {
        val size = DisplayMetrics().also {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(
                it
            )
        }
        Point(size.widthPixels, size.heightPixels)
    }

    // Screens with a 9:22 aspect ratio use the "22_9" images when present.
    val isTallScreen = abs(
        realScreenSize.x.toDouble() / realScreenSize.y - 0.4090909090909091
    ) < 0.02

    if (isTallScreen) {
        // The tall list is used only when it exists and is non-empty; otherwise the default list
        // stays.
        if (!(content.optJSONArray("22_9") == null || content.optJSONArray("22_9").length() == 0)) {
            array = content.optJSONArray("22_9") ?: JSONArray()
        }
    }

    val retObj = JSONObject()
    val retArray = JSONArray()

    for (i in 0 until array.length()) {
        val obj = JSONObject()
        // Missing fields fall back to the fill scale type and an empty background color.
        obj.put("scaleType", array.getJSONObject(i).optString("scale_type", "fill"))
        obj.put("bgColor", array.getJSONObject(i).optString("bg_color", ""))

        var fileName = array.getJSONObject(i).optString("img")
        if (fileName == null) {
            fileName = ""
        }

        val input = requireActivity()
        val _uuid = UUID.randomUUID().toString()
        // Removes the four dashes from a random UUID, leaving a 32-character file name with no
        // extension.
        val out = """(?m)-""".toRegex().replace(_uuid, "")

        val path: String = run {
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null

            // Any download failure is logged and rethrown, so one bad URL aborts the whole
            // manifest; both streams are closed either way.
            try {
                val url = URL(fileName)
                val image = File(
                    input.getExternalFilesDir("intro"),
                    out
                )

                inputStream = url.openStream()
                outputStream = FileOutputStream(image)
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                val byteArray = ByteArray(4096)
                var byte = inputStream.read(byteArray, 0, 4096)
                while (byte != -1) {
                    outputStream.write(byteArray, 0, byte)
                    byte = inputStream.read(byteArray, 0, 4096)
                }
                image.absolutePath

            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        }

        fileName = path
        obj.put("file", fileName)

        // The file type is read from the original URL, not the saved file. Anything that does not
        // end in .gif or .json is labelled jpg.
        fileName = array.getJSONObject(i).optString("img")
        if (fileName == null) {
            fileName = ""
        }
        when {
            fileName.endsWith(".gif") -> {
                obj.put("fileType", "gif")
            }
            fileName.endsWith(".json") -> {
                obj.put("fileType", "json")
            }
            else -> {
                obj.put("fileType", "jpg")
            }
        }
        retArray.put(obj)
    }

    retObj.put("part", retArray)
    retObj.put("version", version)
    return retObj
}
