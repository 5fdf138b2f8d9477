package it.protime.deskmanager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

/** What the PC may do with SMS on this phone: read them (through the plugin) and send them. */
object Sms {
    val KINDS = listOf("read", "send")

    private fun prefs(c: Context) = c.getSharedPreferences("sms", Context.MODE_PRIVATE)

    fun on(c: Context, kind: String): Boolean = prefs(c).getBoolean(kind, false)

    fun setEnabled(c: Context, kind: String, on: Boolean) = prefs(c).edit().putBoolean(kind, on).apply()

    private fun granted(c: Context, kind: String): Boolean =
        if (kind == "read") SmsPlugin.granted(c)
        else ContextCompat.checkSelfPermission(c, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /** For the page: {"read": {"on": .., "granted": ..}, "send": {...}}. */
    fun state(c: Context): String = JSONObject().apply {
        for (kind in KINDS) put(kind, JSONObject().put("on", on(c, kind)).put("granted", granted(c, kind)))
    }.toString()

    /** Reading needs the plugin and its permission; sending needs SEND_SMS. */
    fun askPermission(act: FragmentActivity, kind: String) {
        if (kind == "read") SmsPlugin.enable(act)
        else ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.SEND_SMS), 0)
    }
}
