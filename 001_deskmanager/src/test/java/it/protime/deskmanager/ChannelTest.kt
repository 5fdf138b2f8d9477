package it.protime.deskmanager

import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.RemoteMessage
import it.protime.deskmanager.ui.disconnect
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The event channel, the PC's requests as notifications, the push wake-up, the boot and the crash report. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private var service: ServiceController<ChannelService>? = null

    @After fun stop() { service?.destroy() }

    private fun connect(): Pairing {
        val p = pair(Pcs.office)
        service = startChannel()
        notification(app.getString(R.string.notification_connected, "Office"))
        return p
    }

    /** Queues a request at the PC's console; returns its id. */
    private fun queue(command: String) = JSONObject(Pcs.office.command(command).substringAfter("queued ")).getString("id")

    private fun answer(id: String) = Pcs.office.requests[id]!!.answer

    @Test fun channelDeliversEventsAndForgetsARevokedPc() {
        val p = connect()
        assertEquals(Status.LINKED, ChannelService.states.value[p.id])
        val events = mutableListOf<JSONObject>()
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { ChannelService.events.collect { synchronized(events) { events += it } } }
        Thread.sleep(200)
        queue("alert Build | finished")
        assertEquals("Build", notification("finished").extras.getString("android.title"))
        waitFor("the event for the screen") { synchronized(events) { events.any { it.optString("pc") == p.id } } }
        scope.cancel()
        Pcs.office.command("revoke Phone")
        notification(app.getString(R.string.not_paired, "Office"))
        assertNull(PairingStore.read(app))
    }

    @Test fun disconnectingTheLastPcLeavesNoServiceNotification() {
        disconnect(app, connect()) {}
        service!!.destroy()
        service = null
        Thread.sleep(1_000)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
        assertTrue(ChannelService.states.value.isEmpty())
    }

    @Test fun requestsBecomeNotificationsWhoseButtonsAnswer() {
        connect()
        queue("text hello there")
        notification("hello there").press(app.getString(R.string.copy))
        notification(app.getString(R.string.copied))
        assertEquals("hello there", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        val file = File.createTempFile("report", ".txt").apply { writeText("x") }
        val fileId = queue("file ${file.path}")
        notification(file.name).press(app.getString(R.string.download))
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals("${Pcs.office.url()}/phone/file/$fileId", shadowOf(request).uri.toString())

        val q = queue("question Deploy now? | yes | no")
        val asked = notification("Deploy now?")
        asked.press("yes")
        notification(app.getString(R.string.reply_sent, "yes"))
        assertEquals("yes", answer(q)!!.getString("answer"))
        asked.press("no")
        notification(app.getString(R.string.already_answered))
        val typed = queue("question Which branch?")
        val fillIn = Intent().also {
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("text").build()), it, Bundle().apply { putString("text", " main ") })
        }
        notification("Which branch?").press(app.getString(R.string.other), fillIn)
        waitFor("the typed answer") { answer(typed)?.getString("answer") == "main" }
        val closed = queue("question Still there?")
        notification("Still there?")
        Pcs.office.command("question_closed $closed")
        waitFor("the closed question to go") { notifications().none { it.text() == "Still there?" } }

        val a = queue("approval Delete | rm -rf build")
        val approval = notification("rm -rf build")
        approval.press(app.getString(R.string.approve))
        notification(app.getString(R.string.approved))
        assertEquals("approve", answer(a)!!.getString("decision"))
        approval.press(app.getString(R.string.approve))
        notification(app.getString(R.string.no_longer_open))
        queue("approval Reboot | shutdown -r | -5")
        notification("shutdown -r").press(app.getString(R.string.approve))
        notification(app.getString(R.string.approved_late))
        val d = queue("approval Push | git push")
        notification("git push").press(app.getString(R.string.deny))
        notification(app.getString(R.string.declined))
        assertEquals("deny", answer(d)!!.getString("decision"))
        val gone = queue("approval Format | mkfs")
        notification("mkfs")
        Pcs.office.command("approval_closed $gone")
        waitFor("the closed approval to go") { notifications().none { it.text() == "mkfs" } }

        val where = queue("position Where are you?")
        val position = notification("Where are you?")
        position.press(app.getString(R.string.share_location))
        val share = shadowOf(app as Application).nextStartedActivity
        assertEquals(LocationActivity::class.java.name, share.component!!.className)
        assertEquals(where, share.getStringExtra("id"))
        position.press(app.getString(R.string.do_not_share))
        notification(app.getString(R.string.location_declined))
        assertTrue(answer(where)!!.getBoolean("declined"))
    }

    @Test fun aButtonTellsAnUnreachablePc() {
        val down = Pairing("https://127.0.0.1:1", "k", "down", "Down")
        PairingStore.save(app, down)
        Notifications.approval(app, down, "r1", "Delete", "rm x", 0)
        notification("rm x").press(app.getString(R.string.approve))
        notification(app.getString(R.string.network_error))
    }

    @Test fun pushAndBootStartTheChannelOnlyWhenPaired() {
        val shadowApp = shadowOf(app as Application)
        val wakeUp = Robolectric.buildService(WakeUpService::class.java).create().get()
        wakeUp.onMessageReceived(RemoteMessage(Bundle()))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowApp.nextStartedService)
        val p = pair(Pcs.office)
        wakeUp.onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(ChannelService::class.java.name, shadowApp.nextStartedService.component!!.className)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ChannelService::class.java.name, shadowApp.nextStartedService.component!!.className)
        wakeUp.onNewToken("new-token")
        waitFor("the token at the PC") { Pcs.office.phones[p.key]!!.fcm == "new-token" }
    }

    @Test fun crashReportIsSentAtTheNextStart() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        Crash.install(app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = File(app.filesDir, "crash.txt")
        assertTrue(report.readText().contains("IllegalStateException: boom"))
        PairingStore.save(app, Pairing("https://127.0.0.1:1", "k", "down", "Down"))
        Crash.install(app)
        Thread.sleep(1_000)
        assertTrue("kept while no PC got it", report.exists())
        pair(Pcs.office)
        Crash.install(app)
        waitFor("the report at the PC") { !report.exists() }
        assertEquals("java.lang.IllegalStateException: boom", Pcs.office.crashes.last().getString("summary"))
        assertFalse(report.exists())
    }
}
