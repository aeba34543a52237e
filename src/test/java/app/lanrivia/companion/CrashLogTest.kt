/*
 * Checks CrashLog end to end against a local MockWebServer. A crash, a non-fatal error, a stage
 * mark and an open session are kept in files under the app's files directory, and uploadPending
 * sends them together in one POST. The tests use only CrashLog's public calls, then look at the
 * request the server saw and at which files are left.
 */
package app.lanrivia.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started at construction. JUnit builds a new instance for each test, so each test gets its
     * own server and request count, which stop() shuts down.
     */
    private val server = MockWebServer().apply { start() }
    private val baseUrl = server.url("/").toString().trimEnd('/')
    private val crashFile = File(context.filesDir, "last_crash.txt")
    private val nonFatalFile = File(context.filesDir, "nonfatal.txt")

    @After fun stop() = server.shutdown()

    private fun crash() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Cleared before install so that the handler fetched next is the one CrashLog registers.
        // The finally block puts the earlier handler back for the rest of the run.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            CrashLog.install(context)
            // Calls the handler directly instead of throwing, so the test thread goes on running
            // and the report names the current thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test fun nothingPendingSendsNothing() {
        CrashLog.closeSession(context)
        CrashLog.uploadPending(context, baseUrl)
        assertEquals(0, server.requestCount)
    }

    @Test fun crashNonFatalAndOpenSessionGoInOneReport() {
        crash()
        CrashLog.recordNonFatal(context, "datastore.write", RuntimeException("disk full"))
        CrashLog.stage(context, "catalog:load_begin")
        CrashLog.openSession(context)
        server.enqueue(MockResponse().setResponseCode(204))
        CrashLog.uploadPending(context, baseUrl)

        val request = server.takeRequest()
        assertEquals("POST /api/crash-report HTTP/1.1", request.requestLine)
        val body = request.body.readUtf8()
        assertTrue(body.contains("abnormalPreviousExit=true\nlastStage=catalog:load_begin @"))
        assertTrue(body.contains("-- non-fatal --\n[datastore.write] java.lang.RuntimeException: disk full"))
        assertTrue(body.contains("-- crash --\nthread=${Thread.currentThread().name}\njava.lang.IllegalStateException: boom"))
        assertEquals(1, server.requestCount)
        assertFalse(crashFile.exists() || nonFatalFile.exists())
    }

    @Test fun filesStayOnFailureAndGoOnAcceptedAnswers() {
        CrashLog.recordNonFatal(context, "t", RuntimeException("x"))
        // Port 1 on the loopback address refuses the connection, so the upload fails and the
        // non-fatal file must stay.
        CrashLog.uploadPending(context, "http://127.0.0.1:1")
        assertTrue(nonFatalFile.exists())
        // Each pair is a status and whether the crash file should be gone after it. 500 keeps the
        // file, while 200 and the client errors 400 and 413 all delete it.
        for ((code, deleted) in listOf(500 to false, 200 to true, 400 to true, 413 to true)) {
            crash()
            server.enqueue(MockResponse().setResponseCode(code))
            CrashLog.uploadPending(context, baseUrl)
            assertEquals("after $code", !deleted, crashFile.exists())
        }
    }
}
