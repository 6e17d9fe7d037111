// Stand-in for the camera's barcode scanner screen (com.google.zxing.client.android.CaptureActivity):
// decodes the code in a picture with zxing core instead of a camera frame.
package com.google.zxing.client.android

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File

/**
 * The picture is the intent's data when given, else [PICTURE] in the app's files folder. Answers
 * RESULT_OK with the code's "text" and "format" extras, or cancels when no code is found.
 */
class CaptureActivity : Activity() {
    companion object {
        const val PICTURE = "scan.png"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = intent.data?.let { contentResolver.openInputStream(it) }
            ?: File(filesDir, PICTURE).takeIf { it.isFile }?.inputStream()
        val bitmap = input?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
        } else {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            try {
                val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
                setResult(RESULT_OK, Intent().putExtra("text", result.text).putExtra("format", result.barcodeFormat.name))
            } catch (e: NotFoundException) {
                setResult(RESULT_CANCELED)
            }
        }
        finish()
    }
}
