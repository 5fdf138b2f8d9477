/*
 * Sends shares into ShareActivity as another app would, picks a PC from the chooser dialog when
 * several are paired, then runs ChannelService on the intent the activity started, because
 * Robolectric only records started services. Results are checked through notifications and the
 * PC's uploaded names. Each service built here is kept in services and destroyed after the test.
 */
package it.protime.deskmanager

import android.app.Application
import android.content.Intent
import android.net.Uri
import it.protime.deskmanager.pc.Pc
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Another app shares files or text with a PC. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val services = mutableListOf<ServiceController<ChannelService>>()

    @After fun stop() = services.forEach { it.destroy() }

    /** Shares as another app does; with several PCs, picks [choice]; then runs what reached the service. */
    private fun share(intent: Intent, choice: String? = null) {
        Robolectric.buildActivity(ShareActivity::class.java, intent).setup()
        if (choice != null) {
            val items = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
            // Clicks the dialog row whose adapter item equals the choice text, for example the
            // send_to string with Office; first throws when no row matches.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((0 until items.count).first { items.getItem(it) == choice })
        }
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 on the recorded
        // intent.
        services += Robolectric.buildService(ChannelService::class.java, shadowOf(app as Application).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun text(t: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t)

    @Test fun filesGoToTheChosenPc() {
        pair(Pcs.home)
        pair(Pcs.office)
        val dir = Files.createTempDirectory("shared").toFile()
        // A name with a space checks that file names reach the PC unchanged.
        val files = listOf("a b.txt", "photo.jpg").map { File(dir, it).apply { writeText(it) } }
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map(Uri::fromFile))),
            app.getString(R.string.send_to, "Office"))
        // Both names come in one upload_done notification, joined by a comma and a space.
        notification(app.getString(R.string.upload_done, "Office") + ": a b.txt, photo.jpg")
        assertTrue(Pcs.office.uploaded.containsAll(listOf("a b.txt", "photo.jpg")))
    }

    @Test fun textErrorsAndRevokedPcs() {
        // With nothing paired, sharing only shows a toast and starts no service.
        Robolectric.buildActivity(ShareActivity::class.java, text("nothing paired")).setup()
        assertEquals(app.getString(R.string.pair_first), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app as Application).nextStartedService)

        val office = pair(Pcs.office)
        share(text("a note"))
        val sent = notification(app.getString(R.string.upload_done, "Office")).text()
        // Shared text goes up as a file whose name is Shared text, then a four-digit year, month
        // and day, then hour and minute joined by a dot, then .txt.
        assertTrue(sent, Regex(".*: Shared text \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.txt").matches(sent))

        // Broken's upload target is a plain temp file instead of a folder, so its upload fails and
        // the error notification appears.
        val broken = Pc(File(System.getProperty("javax.net.ssl.trustStore")), 0, "Broken", File.createTempFile("not", "a folder"))
        pair(broken)
        share(text("a note"), app.getString(R.string.send_to, "Broken"))
        notification(app.getString(R.string.upload_error, "").trim())
        broken.stop()

        Pcs.office.command("revoke Phone")
        share(text("a note"), app.getString(R.string.send_to, "Office"))
        // Sharing to a PC that has revoked the phone removes that pairing from the store.
        waitFor("the revoked PC to go") { PairingStore.find(app, office.id) == null }
    }
}
