package it.protime.deskmanager

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf

/**
 * The SMS plugin is a second application. Its content provider can be asked for its state and
 * to read messages.
 */
object SmsPlugin {

    const val PACKAGE = "it.protime.deskmanager.sms"

    private val URI = Uri.parse("content://$PACKAGE")

    val PERMISSION_SCREEN: Intent = Intent().setClassName(
        PACKAGE,
        "it.protime.deskmanager.sms.PermissionActivity",
    )

    /**
     * Null when the plugin package is absent: getPackageInfo throws for an unknown package, and
     * runCatching turns any failure into null.
     */
    private fun version(c: Context): Long? = runCatching {
        PackageInfoCompat.getLongVersionCode(c.packageManager.getPackageInfo(PACKAGE, 0))
    }.getOrNull()

    /**
     * Null when no provider answers the authority or the call throws; callers read null as "plugin
     * not reachable".
     */
    private fun call(c: Context, method: String, extras: Bundle? = null): Bundle? = runCatching {
        c.contentResolver.call(URI, method, null, extras)
    }.getOrNull()

    /** Whether the SMS plugin reports its permission as granted. */
    fun granted(c: Context): Boolean = call(c, "state")?.getBoolean("granted") ?: false

    /**
     * A synchronous read. It must run off the main thread: inter-process
     * [android.content.ContentResolver.call] blocks the caller.
     *
     * @return the text answered by the plugin
     * @throws IllegalStateException when the plugin is missing or answers with an error
     */
    fun read(c: Context, number: String, count: Int): String {
        // A null bundle means the plugin could not be reached at all, so the message points the
        // user to installing it.
        val answer = call(c, "read", bundleOf("number" to number, "count" to count))
            ?: throw IllegalStateException("the SMS plugin is not installed in the DeskManager app (Settings > SMS)")
        // The plugin answers with either "result" or "error"; a bundle carrying neither still
        // fails.
        return answer.getString("result")
            ?: throw IllegalStateException(answer.getString("error") ?: "no answer from the SMS plugin")
    }

    /**
     * First the plugin: it is installed when missing or older than version 13. Then the
     * permission, asked by the plugin's own screen.
     */
    fun enable(act: Activity) {
        val installed = version(act)
        // Anything below version 13 is treated like a missing plugin. After starting the install
        // this returns, so the permission is checked on a later call.
        if (installed == null || installed < 13L) {
            install(act)
            return
        }
        if (!granted(act)) act.startActivity(PERMISSION_SCREEN)
    }

    /** The plugin ships with this app as an asset and is installed through a package session. */
    private fun install(a: Activity) {
        /* Opens the pane "install unknown apps" for this very app. */
        if (!a.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(a, R.string.sms_plugin_allow_install, Toast.LENGTH_LONG).show()
            a.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${a.packageName}".toUri()),
            )
            return
        }

        val installer = a.packageManager.packageInstaller
        val session = installer.openSession(
            installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            ),
        )
        // The session is closed after commit; the installer keeps the committed data. fsync
        // flushes the written bytes before the commit.
        session.use { s ->
            a.assets.open("sms_plugin.apk").use { src ->
                s.openWrite("plugin", 0, -1).use { dst -> src.copyTo(dst); s.fsync(dst) }
            }
            val receiver = Intent(a, PluginInstallReceiver::class.java)
            // FLAG_MUTABLE lets the package installer add its status extras to this broadcast.
            val pending = PendingIntent.getBroadcast(
                a, 0, receiver,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            s.commit(pending.intentSender)
        }
    }
}
