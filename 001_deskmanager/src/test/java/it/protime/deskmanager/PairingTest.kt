/*
 * Exercises MainActivity's pairing paths: scanning a QR result, opening a pairing link at launch
 * or while running, scan errors, and switching between several paired PCs. A scan is faked by
 * finding the Scan activity the screen started and returning a result intent to it, and a link
 * arrives as the intent's data URI. Success is read from PairingStore, and pageLoaded confirms
 * that the PC's page opened afterwards.
 */
package it.protime.deskmanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing by QR and by link, and the keychain of several PCs. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * An empty rule, because Robolectric builds the activities and the rule only finds and waits
     * on their Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse))).setup()

    private fun text(id: Int, vararg args: Any) = compose.onNodeWithText(app.getString(id, *args))

    private fun waitText(id: Int, vararg args: Any) = app.getString(id, *args).let { compose.until(it) { compose.shows(it) } }

    /**
     * Pulls started activities one by one until the Scan one, skipping earlier ones, then returns
     * the contents as RESULT_OK through the ZXing result extra.
     */
    private fun scan(a: Activity, contents: String) {
        text(R.string.scan).performClick()
        // The notification permission is asked first.
        val started = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.component?.className == Scan::class.java.name }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    @Test fun scannedLinkPairsAndOpensThePc() {
        val a = launch().get()
        // Index 0 of newCode is fed in as the scanned text; the other tests use index 1 as a
        // launch link and index 2 with Api.pair, all forms of one code, as the expired case shows.
        scan(a, Pcs.office.newCode()[0])
        compose.until("the pairing") { PairingStore.read(app) != null }
        val p = PairingStore.read(app)!!
        assertEquals(Pcs.office.id, p.id)
        assertEquals("Office", p.pc)
        compose.pageLoaded(a, p)
        // Pairing also starts ChannelService, which is read back from the next service the
        // application was asked to start.
        assertEquals(ChannelService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component!!.className)
    }

    @Test fun scanErrorsAreShown() {
        val a = launch().get()
        // A scan that is not a pairing link is rejected as an invalid QR.
        scan(a, "mailto:x")
        waitText(R.string.qr_invalid)
        // Another phone consumes the code first, so scanning that same code's link afterwards
        // reports it as expired.
        val used = Pcs.office.newCode()
        Api.pair(Pcs.office.url(), used[2], "Other phone", null)
        scan(a, used[0])
        waitText(R.string.code_expired)
        // A well-formed link to a port where nothing answers fails as a network error, and none of
        // the three failures leaves a stored pairing.
        scan(a, "deskmanager://pair?url=https://127.0.0.1:1&code=abc")
        waitText(R.string.network_error)
        assertNull(PairingStore.read(app))
    }

    @Test fun linkAsksFirstThenPairs() {
        // With the link as launch data, the screen asks for confirmation and names the host before
        // it pairs.
        val c = launch(Pcs.office.newCode()[1])
        waitText(R.string.pair_confirm, "127.0.0.1")
        text(R.string.pair_button).performClick()
        compose.until("the pairing") { PairingStore.read(app) != null }
        compose.pageLoaded(c.get(), PairingStore.read(app)!!)
        // Recreated (a rotation): the used link is not asked again.
        compose.pageLoaded(c.recreate().get(), PairingStore.read(app)!!)
    }

    @Test fun linkWhileRunningCanBeCancelled() {
        // newIntent delivers the link to an activity that is already running.
        launch().newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse(Pcs.office.newCode()[0])))
        waitText(R.string.pair_confirm, "127.0.0.1")
        text(R.string.cancel).performClick()
        waitText(R.string.scan)
        assertNull(PairingStore.read(app))
    }

    @Test fun keychainSwitchesAndAddsPcs() {
        val office = pair(Pcs.office)
        val home = pair(Pcs.home)
        val a = launch().get()
        // Tapping the current PC's name, Home, opens the keychain list, where Office is picked.
        compose.onNodeWithText("Home").performClick()
        compose.until("Office") { compose.shows("Office") }
        compose.onNodeWithText("Office").performClick()
        compose.until("the Office PC") { PairingStore.read(app) == office }
        compose.pageLoaded(a, office)
        compose.onNodeWithText("Office").performClick()
        text(R.string.add_pc).performClick()
        waitText(R.string.scan)
        // Backing out of the add-PC scan returns to the current PC, and the store still holds both
        // pairings in the order they were saved.
        a.onBackPressedDispatcher.onBackPressed()
        compose.until("Office") { compose.shows("Office") }
        assertEquals(listOf(office, home), PairingStore.all(app))
    }
}
