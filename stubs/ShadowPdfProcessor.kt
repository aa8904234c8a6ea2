package com.example.nk.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the platform's PDF renderer, whose native part Robolectric does not have: a shadow
 * of the PdfProcessor that PdfRenderer runs on, with only what the app's path calls. It reads the
 * opened file for real (the page tree from the trailer's /Root, each page's MediaBox in points,
 * inherited from its parents where the page has none) and fails with an IOException on a file
 * that is not a PDF. A page is drawn plain, white with a thin frame; its content is not drawn.
 * Registered for the start and the tests in robolectric.properties.
 */
@Implements(PdfProcessor::class)
class ShadowPdfProcessor {
    /** Each page's width and height, in points. */
    private var pages = emptyList<Pair<Int, Int>>()

    @Implementation
    protected fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // the descriptor stays the caller's: the stream is not closed
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF file")
        val objects = Regex("""(\d+)\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2] }
        val found = mutableListOf<Pair<Int, Int>>()
        fun walk(number: Int, inherited: String?) {
            val node = objects[number] ?: throw IOException("object $number is missing")
            val box = Regex("""/MediaBox\s*\[([^\]]*)]""").find(node)?.groupValues?.get(1) ?: inherited
            if (Regex("""/Type\s*/Pages\b""").containsMatchIn(node)) {
                val kids = Regex("""/Kids\s*\[([^\]]*)]""").find(node)?.groupValues?.get(1) ?: ""
                Regex("""(\d+)\s+\d+\s+R""").findAll(kids).forEach { walk(it.groupValues[1].toInt(), box) }
            } else {
                val (x0, y0, x1, y1) = box?.trim()?.split(Regex("\\s+"))?.map { it.toFloat() }
                    ?: throw IOException("page $number has no MediaBox")
                found += Math.round(x1 - x0) to Math.round(y1 - y0)
            }
        }
        val root = Regex("""/Root\s+(\d+)\s+\d+\s+R""").findAll(text).lastOrNull()?.groupValues?.get(1)?.toInt()
            ?: throw IOException("no /Root in the trailer")
        val tree = Regex("""/Pages\s+(\d+)\s+\d+\s+R""").find(objects[root] ?: "")?.groupValues?.get(1)?.toInt()
            ?: throw IOException("no page tree")
        walk(tree, null)
        pages = found
    }

    @Implementation
    protected fun getNumPages() = pages.size

    @Implementation
    protected fun getPageWidth(page: Int) = pages[page].first

    @Implementation
    protected fun getPageHeight(page: Int) = pages[page].second

    @Implementation
    protected fun retainPage(page: Int) {}

    @Implementation
    protected fun releasePage(page: Int) {}

    @Implementation
    protected fun ensurePdfDestroyed() {
        pages = emptyList()
    }

    /** The page, in points, onto the bitmap: by transform, or stretched over it where there is none. */
    @Implementation
    protected fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrint: Boolean) {
        val (width, height) = pages[page]
        val canvas = Canvas(bitmap)
        clip?.let { canvas.clipRect(it) }
        if (transform != null) canvas.concat(transform) else canvas.scale(bitmap.width / width.toFloat(), bitmap.height / height.toFloat())
        val paint = Paint()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint.apply { color = Color.WHITE })
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawRect(1f, 1f, width - 1f, height - 1f, paint.apply { color = Color.GRAY })
    }
}
