package it.protime.deskmanager

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import it.protime.deskmanager.pc.Pc
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Stand-in PCs on 127.0.0.1, with the certificate that the test JVM trusts. */
object Pcs {
    private fun start(name: String) =
        Pc(File(System.getProperty("javax.net.ssl.trustStore")), 0, name, Files.createTempDirectory("uploads").toFile())
    val office by lazy { start("Office") }
    val home by lazy { start("Home") }
}

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Pairs with [pc] as the welcome screen does: the code for the key, then the store. */
fun pair(pc: Pc): Pairing = Api.pair(pc.url(), pc.newCode()[2], "Phone", null).also { PairingStore.save(app, it) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Polls [done]; between polls, [step] lets the main looper run (its clock moves, so frames come due). */
fun waitFor(
    what: String,
    step: () -> Unit = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) },
    done: () -> Boolean,
) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        step()
        Thread.sleep(20)
    }
}

/** Waits on a screen, a frame at a time (a progress indicator never lets Compose idle). */
fun ComposeTestRule.until(what: String, done: () -> Boolean) = waitFor(what, { mainClock.advanceTimeByFrame(); idle() }, done)

/** Waits for the PC's page; then it finishes loading, as a real WebView's would. */
fun ComposeTestRule.pageLoaded(a: Activity, p: Pairing): WebView {
    until("the PC's page") { webView(a)?.let { shadowOf(it).lastLoadedUrl } == p.url + "/phone/" }
    return webView(a)!!.also { shadowOf(it).performSuccessfulPageLoadClientCallbacks() }
}

fun ComposeTestRule.shows(text: String) = runCatching { onNodeWithText(text).assertExists() }.isSuccess

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/** Waits for the notification whose text or title holds [text]. */
fun notification(text: String): Notification {
    var found: Notification? = null
    waitFor("a notification with \"$text\"") {
        found = notifications().find { (it.text() + it.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text) }
        found != null
    }
    return found!!
}

/** Presses a notification's button, as the system would send it. */
fun Notification.press(label: String, fillIn: Intent? = null) {
    actions.first { it.title == label }.actionIntent.send(app, 0, fillIn)
    idle()
}

fun startChannel() = Robolectric.buildService(ChannelService::class.java).create().startCommand(0, 1)

fun webView(a: Activity): WebView? {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(a.window.decorView)
}
