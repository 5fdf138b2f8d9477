package it.protime.deskmanager

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.client.android.Intents
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * STAND-IN HOST: runs the app for a person, with Robolectric as the phone (README, Start). Not a
 * test: `main` runs it through JUnit, which Robolectric needs. Typed lines: tap TEXT, back,
 * scan TEXT, show.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    @get:Rule val compose = createEmptyComposeRule()
    private var channel: ServiceController<ChannelService>? = null
    private var shown = ""

    @Test fun run() {
        val link = System.getProperty("host.link").orEmpty()
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setData(link.takeIf { it.isNotEmpty() }?.let(Uri::parse))).setup().get()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::add); lines.add("quit") }
        while (true) {
            val line = lines.poll(300, TimeUnit.MILLISECONDS)?.trim()
            if (line == "quit") return
            if (line != null) runCatching { command(activity, line) }.onFailure { println("! ${it.message}") }
            settle()
            print(line == "show")
        }
    }

    private fun command(a: Activity, line: String) {
        val arg = line.substringAfter(' ', "")
        when (line.substringBefore(' ')) {
            "tap" -> tap(arg)
            "back" -> (a as MainActivity).onBackPressedDispatcher.onBackPressed()
            "scan" -> {
                val scan = generateSequence { shadowOf(a).nextStartedActivityForResult }
                    .first { it.intent.component?.className == Scan::class.java.name }
                shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, arg))
            }
            "show" -> {}
            else -> println("! commands: tap TEXT | back | scan TEXT | show")
        }
    }

    /** The screen's element that shows [text], else a notification's button. */
    private fun tap(text: String) {
        val nodes = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
        if (nodes > 0) return compose.onAllNodesWithText(text)[0].performClick().let {}
        if (compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()) {
            return compose.onAllNodesWithContentDescription(text)[0].performClick().let {}
        }
        val note = notifications().lastOrNull { n -> n.actions.orEmpty().any { it.title == text } } ?: error("nothing shows \"$text\"")
        note.press(text)
    }

    /** Runs what the app started or stopped: the channel service, and the activities of notification buttons. */
    private fun settle() {
        compose.waitForIdle()
        val shadowApp = shadowOf(app as Application)
        generateSequence { shadowApp.nextStartedService }.forEach { i ->
            if (i.component?.className != ChannelService::class.java.name) return@forEach
            channel = (channel ?: Robolectric.buildService(ChannelService::class.java, i).create()).withIntent(i).startCommand(0, 1)
        }
        // A stop, by the app or by the service itself, ends the service as the phone would.
        val stopped = generateSequence { shadowApp.nextStoppedService }.toList().any { it.component?.className == ChannelService::class.java.name }
        if (stopped || channel?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            channel?.destroy()
            channel = null
        }
        generateSequence { shadowApp.nextStartedActivity }.forEach { i ->
            val name = i.component?.className ?: return@forEach
            if (name == LocationActivity::class.java.name) Robolectric.buildActivity(LocationActivity::class.java, i).setup()
            if (name == SmsSendActivity::class.java.name) Robolectric.buildActivity(SmsSendActivity::class.java, i).setup()
        }
        idle()
    }

    /** Prints the screen's texts and the notifications when they changed (or when asked). */
    private fun print(always: Boolean) {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        val notes = notifications().map { n: Notification ->
            "  [${n.extras.getCharSequence(Notification.EXTRA_TITLE)}] ${n.text()}" +
                n.actions.orEmpty().joinToString("") { " <${it.title}>" }
        }
        val now = "screen: ${texts.joinToString(" | ")}\nnotifications:\n${notes.joinToString("\n")}"
        if (always || now != shown) println(now)
        shown = now
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("host.link", args.firstOrNull().orEmpty())
            val result = JUnitCore.runClasses(Host::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
