/*
 * Checks the teachers search and the PDF viewer. A lower-case query finds a teacher whose week
 * lists days and groups. A PDF is downloaded into the cache and paged through, then shown stale
 * when the server is down.
 */
package com.example.nk

import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TeachersPdfTest : AppTest() {
    @Test
    fun searchedTeacherShowsTheirWeekWithGroups() {
        launch("ИС-11")
        tap(string(R.string.nav_teachers_short))
        val search = app.findViewById<EditText>(R.id.teacherSearch)
        search.setText("нет такого")
        assertEquals(string(R.string.teachers_nothing_found), app.findViewById<TextView>(R.id.teachersInfo).text)
        // A lower-case query still finds the teacher.
        search.setText("петров")
        tap("Петров С. В.")
        assertEquals(Screen.TEACHER_RESULT, screen())
        val shown = texts()
        assertTrue(shown.toString(), shown.containsAll(listOf("Петров С. В.", "Понедельник", "Пятница")))
        assertTrue(shown.any { it.startsWith("гр. ИС-") })
        // Back from the result returns to the list.
        app.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.TEACHERS, screen())
    }

    @Test
    fun pdfIsFetchedAndKeptThenServedStaleOffline() {
        launch("ИС-11")
        tap(R.id.fullPdfBtn)
        assertEquals(Screen.PDF, screen())
        // The download is kept byte for byte as pdf_full.pdf in the cache directory.
        assertArrayEquals(File("stubs/full.pdf").readBytes(), File(app.cacheDir, "pdf_full.pdf").readBytes())
        val error = app.findViewById<TextView>(R.id.pdfError)
        val label = app.findViewById<TextView>(R.id.pageLabel)
        assertEquals("1 / 2", label.text)
        assertFalse(error.isShown)
        tap(R.id.nextPageBtn)
        assertEquals("2 / 2", label.text)
        // Next is disabled on the last page.
        assertFalse(app.findViewById<View>(R.id.nextPageBtn).isEnabled)
        tap(R.id.prevPageBtn)
        assertEquals("1 / 2", label.text)
        server.stop()
        tap(R.id.fullPdfBtn)
        // Offline, the cached file still shows page 1 of 2, with the offline note above it.
        assertEquals(string(R.string.pdf_offline), error.text)
        assertEquals("1 / 2", label.text)
        tap(string(R.string.nav_meals_short))
        assertEquals(string(R.string.nav_meals_short), app.findViewById<TextView>(R.id.titleText).text)
        // The meals PDF was never downloaded, so it shows the network error instead.
        assertEquals("Нет соединения с сервером", error.text)
    }
}
