package it.protime.deskmanager

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import kotlin.concurrent.thread

// Records uncaught exceptions to a local file and, at the next start, uploads the report to
// every pairing. It does not swallow the exception: the previous handler still runs afterwards.
object Crash {
    private fun file(c: Context) = File(c.filesDir, "crash.txt")

    fun install(c: Context) {
        // Captured before replacing it, so the old handler is chained rather than lost.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // writeText overwrites, so only the latest crash is kept.
                file(c).writeText(
                    "DeskManager-Android ${BuildConfig.VERSION_NAME}, " +
                    "Android ${Build.VERSION.RELEASE}, ${Build.MODEL}, " +
                    "thread ${t.name}\n" + Log.getStackTraceString(e),
                )
            }
            previous?.uncaughtException(t, e)
        }

        // The report left by a previous process, if any.
        val f = file(c)
        if (!f.exists()) return
        // Uploads are network calls and this runs from Application.onCreate on the main thread.
        thread {
            val text = runCatching { f.readText() }.getOrNull() ?: return@thread
            // drop(1) skips the version header, so the summary is the first line of the stack
            // trace.
            val summary = text.lineSequence().drop(1).firstOrNull().orEmpty()
            // Sent to every pairing, counting the uploads that succeeded.
            var sent = 0
            for (a in PairingStore.all(c)) {
                if (runCatching { Api.crash(a, summary, text) }.isSuccess) sent++
            }
            // Deleted once at least one pairing received it; otherwise it is retried at the
            // next start.
            if (sent > 0) f.delete()
        }
    }
}
