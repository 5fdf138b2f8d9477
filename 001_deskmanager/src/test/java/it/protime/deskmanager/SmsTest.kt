/*
 * Tests the SMS features: the plugin's provider reading a fixed SMS store, the PC's sms_read and
 * sms_send commands answered through ChannelService, and the page turning SMS on by installing the
 * plugin and asking for permissions. Inbox is registered under the sms authority, and SmsProvider
 * under the plugin's package name, so SmsPlugin reaches both without a real install. Commands are
 * queued on the Office PC, and their answers are polled from Pcs.office.requests.
 */
package it.protime.deskmanager

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import it.protime.deskmanager.sms.PLUGIN_PERMISSION
import it.protime.deskmanager.sms.PermissionActivity
import it.protime.deskmanager.sms.SmsProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** The phone's SMS store: address, body, date, type, newest first; filtered by the address suffix. */
class Inbox : ContentProvider() {
    /**
     * Each row holds address, body, date in ms and type. The two rows for one number differ: one
     * holds a six-digit code to be masked, the other a four-digit number that must stay. Type 1
     * shows as from and type 2 as to in the assertions below.
     */
    private val rows = listOf(
        arrayOf("+393331234567", "Your code is 123456, do not share it", 1_700_000_200_000, 1),
        arrayOf("+393331234567", "See you at 1830", 1_700_000_100_000, 2),
        arrayOf("+441234", "Hello", 1_700_000_000_000, 1),
    )
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, args: Array<out String>?, o: String?) =
        MatrixCursor(p).apply { rows.filter { args == null || (it[0] as String).endsWith(args[0].trim('%')) }.forEach(::addRow) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** SMS read, SMS send, SMS setup and the plugin app. */
@RunWith(RobolectricTestRunner::class)
class SmsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept so that stop can destroy the service that connect started.
     */
    private var service: ServiceController<ChannelService>? = null

    @After fun stop() { service?.destroy() }

    /**
     * Makes SMS readable through the plugin: the store, the plugin's provider and both permissions
     * it checks.
     */
    private fun plugin() {
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        Robolectric.setupContentProvider(SmsProvider::class.java, SmsPlugin.PACKAGE)
        shadowOf(app as Application).grantPermissions(PLUGIN_PERMISSION, Manifest.permission.READ_SMS)
    }

    /**
     * Waits for the connected notification, so the service is linked before any command is queued.
     */
    private fun connect(): Pairing = pair(Pcs.office).also {
        service = startChannel()
        notification(app.getString(R.string.notification_connected, "Office"))
    }

    /**
     * The PC's reply carries the queued request as JSON after "queued ", and its id keys the
     * requests map.
     */
    private fun queue(command: String) = JSONObject(Pcs.office.command(command).substringAfter("queued ")).getString("id")

    private fun answer(id: String): JSONObject {
        waitFor("the answer to $id") { Pcs.office.requests[id]!!.answer != null }
        return Pcs.office.requests[id]!!.answer!!
    }

    @Test fun pluginAnswersOnlyTheAppAndMasksCodes() {
        plugin()
        assertTrue(SmsPlugin.granted(app))
        val list = SmsPlugin.read(app, "+39 333 123 4567", 5)
        // The six-digit code is replaced by six bullets, while 1830 in the other message is kept.
        assertTrue(list, list.contains("from +393331234567\nYour code is ••••••, do not share it"))
        assertTrue(list, list.contains("to +393331234567\nSee you at 1830"))
        shadowOf(app as Application).denyPermissions(Manifest.permission.READ_SMS)
        // Without READ_SMS, the read fails with a message that names the missing permission.
        assertTrue(runCatching { SmsPlugin.read(app, "1234", 5) }.exceptionOrNull()!!.message!!.contains("permission to read SMS"))
        shadowOf(app as Application).denyPermissions(PLUGIN_PERMISSION)
        // Without the plugin permission, the provider's state call is refused with a
        // SecurityException.
        assertTrue(runCatching { app.contentResolver.call(Uri.parse("content://${SmsPlugin.PACKAGE}"), "state", null, null) }
            .exceptionOrNull() is SecurityException)
        val screen = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.READ_SMS), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        // Granting READ_SMS, result 0, finishes the permission screen.
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_SMS), intArrayOf(0))
        assertTrue(screen.isFinishing)
    }

    @Test fun pcReadsSmsWhenReadingIsOn() {
        connect()
        // Each stage brings the next answer: reading off, then the plugin not installed, then a
        // real result once plugin() has run.
        assertTrue(answer(queue("sms_read +393331234567 5")).getString("error").contains("reading is off"))
        Sms.setEnabled(app, "read", true)
        assertTrue(answer(queue("sms_read +393331234567 5")).getString("error").contains("not installed"))
        plugin()
        assertTrue(answer(queue("sms_read +393331234567 5")).getString("result").contains("Your code is ••••••"))
    }

    @Test fun pcSendsSmsAfterTheUserSaysSo() {
        connect()
        assertTrue(answer(queue("sms_send +39333 | hi")).getString("error").contains("sending is off"))
        Sms.setEnabled(app, "send", true)
        val sent = queue("sms_send +39333 | See you later")
        // The PC's request becomes a notification, and pressing Send starts SmsSendActivity with
        // the intent read back from the shadow.
        notification("See you later").press(app.getString(R.string.sms_send))
        val send = shadowOf(app as Application).nextStartedActivity
        Robolectric.buildActivity(SmsSendActivity::class.java, send).setup()
        // The emulated phone has no SMS service: SmsManager's refusal goes to the PC and is told.
        val error = answer(sent).getString("error")
        notification(app.getString(R.string.sms_not_sent, error))

        val refused = queue("sms_send +39444 | Not this one")
        // With a screen lock, sending needs a biometric prompt; a cancelled prompt leaves the
        // request unanswered and the notification still usable.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        notification("Not this one").press(app.getString(R.string.sms_send))
        Robolectric.buildActivity(SmsSendActivity::class.java, shadowOf(app as Application).nextStartedActivity).setup()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled")
        idle()
        assertNull(Pcs.office.requests[refused]!!.answer)
        // Deny answers the PC with a declined result and shows sms_denied.
        notification("Not this one").press(app.getString(R.string.sms_deny))
        notification(app.getString(R.string.sms_denied))
        assertTrue(answer(refused).getString("result").contains("declined"))
    }

    @Test fun pageTurnsSmsOnWithThePluginAndPermissions() {
        val p = pair(Pcs.office)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val w = compose.pageLoaded(a, p)
        shadowOf(w).webViewClient.onPageStarted(w, p.url + "/phone/", null)
        val bridge = shadowOf(w).getJavascriptInterface("DMApp")
        fun call(name: String, vararg args: Any): Any? =
            bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args).also { idle() }

        // Without install permission, smsSet only shows a toast; with it, an install session
        // starts and a failed session is reported by toast.
        call("smsSet", "read", true)
        assertEquals(app.getString(R.string.sms_plugin_allow_install), ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        call("smsSet", "read", true)
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single().sessionId
        shadowOf(installer).setSessionFails(session)
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sms_plugin_install_failed) }
        // A pending-user-action status starts the confirmation intent carried in EXTRA_INTENT.
        PluginInstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm.install")))
        assertEquals("confirm.install", shadowOf(app as Application).nextStartedActivity.action)

        // Once the plugin package exists, read opens its permission screen and send asks for
        // SEND_SMS; both switches report on but not granted, since nothing was allowed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = SmsPlugin.PACKAGE; longVersionCode = 13 })
        call("smsSet", "read", true)
        assertEquals(SmsPlugin.PERMISSION_SCREEN.component, shadowOf(a).nextStartedActivity.component)
        call("smsSet", "send", true)
        assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        val state = JSONObject(call("smsState") as String)
        assertTrue(state.getJSONObject("read").getBoolean("on") && state.getJSONObject("send").getBoolean("on"))
        assertTrue(!state.getJSONObject("read").getBoolean("granted") && !state.getJSONObject("send").getBoolean("granted"))
    }
}
