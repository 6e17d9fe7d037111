/*
 * Prints one bitmap by wrapping it in a one-page PDF for the Android print framework. The
 * framework calls onLayout first, which reports document info without counting pages. Then onWrite
 * draws the bitmap at its pixel size and streams the PDF to the given descriptor. onFinish
 * recycles the bitmap, so the caller must not draw or reuse it after the job.
 */
package app.marketing

import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import app.main.BaseActivity
import java.io.FileOutputStream
import java.io.IOException

class ImagePrintAdapter(context: BaseActivity, private val bitmap: Bitmap) :
    PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // No page count is set, and every layout is reported as changed, so the framework asks for
        // a fresh write after each layout.
        val info = PrintDocumentInfo.Builder("print_image.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        if (callback != null) {
            callback.onLayoutFinished(info, true)
        }
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        val pdfDocument: PdfDocument = PdfDocument()
        // The page is sized in points to match the bitmap's pixels, so a 600x800 bitmap gives a
        // 600x800 page. The requested page ranges and print attributes are not used.
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        page.canvas.drawBitmap(bitmap, 0f, 0f, null)
        pdfDocument.finishPage(page)
        try {
            // The stream only borrows the destination's descriptor, which the print framework closes.
            pdfDocument.writeTo(FileOutputStream(destination.fileDescriptor))
        } catch (e: IOException) {
            // The document is still closed by the finally block before this return takes effect.
            callback.onWriteFailed(e.message)
            return
        } finally {
            pdfDocument.close()
        }
        // All pages are reported because the document always has exactly one page, whatever range
        // was requested.
        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
    }

    /** The spooler writes later than print() returns: the bitmap is freed only when the job ends. */
    override fun onFinish() {
        bitmap.recycle()
    }
}
