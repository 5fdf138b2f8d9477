/*
 * Covers MainActivity once a PC is paired: the WebView page and its status line following
 * ChannelService.states, events forwarded to the page as JavaScript, the not-responding screen and
 * its retry, forgetting a revoked pairing, the menu, back handling, the DMApp JavaScript bridge
 * and the file chooser. ChannelService.states is shared static state, so reset clears it after
 * each test so that one test's LINKED state cannot show in the next. Most tests open the page with
 * pageLoaded, then drive the WebView through Robolectric's shadow and check the last JavaScript it
 * evaluated.
 */
package it.protime.deskmanager

import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The PC's page, the menu, back and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
class PcScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun reset() { ChannelService.states.value = emptyMap() }

    /**
     * Returns the activity with the WebView found in its views, after the PC's /phone/ page has
     * loaded and its load callbacks have run.
     */
    private fun open(p: Pairing): Pair<MainActivity, WebView> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return a to compose.pageLoaded(a, p)
    }

    private fun shows(id: Int) = app.getString(id).let { compose.until(it) { compose.shows(it) } }

    @Test fun pageLoadsAndFollowsTheChannel() {
        val p = pair(Pcs.office)
        val (_, w) = open(p)
        shows(R.string.state_connection)
        ChannelService.states.value = mapOf(p.id to Status.LINKED)
        shows(R.string.state_connected)
        // An event tagged with another PC's id must not reach this page, so no JavaScript is
        // evaluated at all.
        ChannelService.events.tryEmit(JSONObject().put("kind", "alert").put("pc", "another PC"))
        compose.waitForIdle()
        assertNull(shadowOf(w).lastEvaluatedJavascript)
        ChannelService.events.tryEmit(JSONObject().put("kind", "alert").put("pc", p.id))
        // Only the event whose pc matches the pairing is handed to window.onEvent as JSON.
        compose.until("the event on the page") { shadowOf(w).lastEvaluatedJavascript?.startsWith("window.onEvent&&window.onEvent({\"kind\":\"alert\"") == true }
    }

    @Test fun pcDownShowsRetryThatProbesAgain() {
        // Listens on a free port and accepts and closes every connection, counting each one, so
        // the PC is reachable but never answers.
        val down = ServerSocket(0)
        var probes = 0
        thread(isDaemon = true) { while (true) down.accept().close().also { probes++ } }
        // The pairing is saved directly rather than through Api.pair, because nothing on that port
        // could answer a pairing request.
        PairingStore.save(app, Pairing("https://127.0.0.1:${down.localPort}", "k", "down", "Down"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shows(R.string.pc_not_responding)
        val before = probes
        compose.onNodeWithText(app.getString(R.string.retry)).performClick()
        // Retry has to open a new connection, so probes grows, and with the PC still silent it
        // must land back on the not-responding screen.
        compose.until("another probe") { probes > before && compose.shows(app.getString(R.string.pc_not_responding)) }
    }

    @Test fun revokedPairingIsForgotten() {
        pair(Pcs.office)
        // After the PC revokes the phone, starting the app drops the stored pairing and falls back
        // to the scan screen.
        Pcs.office.command("revoke Phone")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shows(R.string.scan)
        assertNull(PairingStore.read(app))
    }

    @Test fun menuReloadsAndDisconnects() {
        val p = pair(Pcs.office)
        val (_, w) = open(p)
        // The menu is found by the literal Italian texts Altro and Ricarica, not by string
        // resources.
        compose.onNodeWithContentDescription("Altro").performClick()
        compose.onNodeWithText("Ricarica").performClick()
        assertEquals(1, shadowOf(w).reloadInvocations)
        // The first pass cancels the disconnect dialog and the pairing stays; the second confirms
        // it, the pairing is gone and the scan screen shows.
        for (button in listOf(R.string.cancel, R.string.disconnect)) {
            compose.onNodeWithContentDescription("Altro").performClick()
            compose.onNodeWithText("Esci dal PC").performClick()
            shows(R.string.disconnect_title)
            compose.onNodeWithText(app.getString(button)).performClick()
            compose.waitForIdle()
            assertEquals(button == R.string.cancel, PairingStore.read(app) == p)
        }
        shows(R.string.scan)
    }

    @Test fun backClosesThePanelElseLeaves() {
        val (a, w) = open(pair(Pcs.office))
        // Back asks the page about its imp panel; the answer 1 leaves the task in front and the
        // answer 0 moves it to the back.
        for (answer in listOf("1", "0")) {
            a.onBackPressedDispatcher.onBackPressed()
            assertTrue(shadowOf(w).lastEvaluatedJavascript.contains("getElementById('imp')"))
            shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(answer == "0", shadowOf(a).isTaskMovedToBack)
        }
    }

    @Test fun bridgeServesOnlyThePairedHost() {
        val p = pair(Pcs.office)
        val (a, w) = open(p)
        val bridge = shadowOf(w).getJavascriptInterface("DMApp")
        // Finds the bridge method by name through reflection, then idles the main looper so posted
        // work has run before the result is checked.
        fun call(name: String, vararg args: Any): Any? =
            bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args).also { idle() }

        // While a foreign host is loaded, the bridge returns an empty key and an empty SMS state
        // and ignores smsSet.
        shadowOf(w).webViewClient.onPageStarted(w, "https://elsewhere.example/", null)
        assertEquals("", call("key"))
        assertEquals("{}", call("smsState"))
        call("smsSet", "send", true)
        assertFalse(Sms.on(app, "send"))

        // Once the paired host's /phone/ page starts, the same bridge serves the key, clipboard
        // copy, download tracking and the start of LocationActivity.
        shadowOf(w).webViewClient.onPageStarted(w, p.url + "/phone/", null)
        assertEquals(p.key, call("key"))
        call("copy", "some text")
        assertEquals("some text", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        call("download", "/phone/file/r1", "a.txt")
        assertTrue(JSONObject(call("downloadState", "r1") as String).has("status"))
        call("position", "r2")
        assertEquals(LocationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // No screen lock: the unlock passes; with one, a refused prompt is told and turns nothing on.
        call("requestUnlock", "why", "s1")
        assertEquals("unlockResult(\"s1\",true)", shadowOf(w).lastEvaluatedJavascript)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        call("requestUnlock", "why", "s2")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled")
        compose.until("the refusal") { shadowOf(w).lastEvaluatedJavascript == "unlockResult(\"s2\",false)" }
        call("smsSet", "send", true)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled")
        idle()
        assertFalse(Sms.on(app, "send"))
        call("smsSet", "send", true)
        // Only a successful prompt turns sending on; turning it off right afterwards needs no
        // prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.until("sending on") { Sms.on(app, "send") }
        call("smsSet", "send", false)
        assertFalse(Sms.on(app, "send"))
    }

    @Test fun fileInputOpensThePicker() {
        val (a, w) = open(pair(Pcs.office))
        // Minimal chooser parameters with an empty createIntent; the page's chooser is still
        // expected to start a GET_CONTENT picker.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val answers = mutableListOf<Array<Uri>?>()
        val first = ValueCallback<Array<Uri>> { answers += it }
        assertTrue(shadowOf(w).webChromeClient.onShowFileChooser(w, first, params))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        // A second chooser opened while the first is pending answers the first callback with null.
        shadowOf(w).webChromeClient.onShowFileChooser(w, ValueCallback {}, params)
        assertEquals(listOf<Array<Uri>?>(null), answers)
    }
}
