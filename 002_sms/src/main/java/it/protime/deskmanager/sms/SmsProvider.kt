package it.protime.deskmanager.sms

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SMS plugin: the DeskManager app talks to it through `call()` with the `state` and
 * `read` methods.
 */
class SmsProvider : ContentProvider() {

    override fun onCreate() = true
    /**
     * Only call() is served; the other provider operations do nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val ctx = context!!
        // Only the DeskManager app can talk to the plugin (declared permission in the manifest).
        ctx.enforceCallingPermission(PLUGIN_PERMISSION, "only the DeskManager app can use the SMS plugin")
        // This checks the plugin's own grant, not the caller's, because the SMS query runs under
        // the plugin's identity.
        val granted = ctx.checkSelfPermission(Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED

        return Bundle().apply {
            when (method) {
                "state" -> putBoolean("granted", granted)
                "read" -> if (granted) {
                    // A missing number gives an empty key, which lists all messages. A missing
                    // count falls back to 10.
                    putString("result", read(ctx, extras?.getString("number") ?: "", extras?.getInt("count", 10) ?: 10))
                } else {
                    putString("error", "the SMS plugin does not have the permission to read SMS " +
                        "(DeskManager app, Settings > SMS)")
                }
                else -> throw IllegalArgumentException("unknown method $method")
            }
        }
    }

    // Words that mark a message as carrying a code.
    private val words = Regex("(?i)codice|code|otp|password|passcode|pin|verific|autoriz|accesso|login|sicurezza|security")
    // Standalone blocks of 4 to 8 digits.
    private val digits = Regex("(?<![0-9])[0-9]{4,8}(?![0-9])")

    // In messages that look like they carry a code, every digit block is replaced by bullets.
    private fun mask(text: String): String =
        if (words.containsMatchIn(text)) digits.replace(text) { "•".repeat(it.value.length) } else text

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALY)

    // Lists up to `count` messages, newest first, matching the last 9 digits of `number`
    // (all messages if it has no digits): date, direction and address, then the masked body.
    private fun read(ctx: Context, number: String, count: Int): String {
        // Only the last 9 digits are matched as a suffix, so "+39 333 123 4567" gives "331234567"
        // and matches addresses stored with or without the country prefix.
        val key = number.filter { it.isDigit() }.takeLast(9)
        val out = mutableListOf<String>()
        ctx.contentResolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE),
            if (key.isEmpty()) null else "${Telephony.Sms.ADDRESS} LIKE ?",
            if (key.isEmpty()) null else arrayOf("%$key"),
            "${Telephony.Sms.DATE} DESC"
        )?.use { c ->
            while (out.size < count && c.moveToNext()) {
                // Column indices follow the projection order: 0 address, 1 body, 2 date, 3 type.
                // Only sent messages read as "to"; every other type reads as "from".
                val dir = if (c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT) "to" else "from"
                // SimpleDateFormat is not thread-safe, and calls arrive on several binder threads.
                out.add("${synchronized(dateFormat) { dateFormat.format(Date(c.getLong(2))) }}  $dir " +
                    "${c.getString(0) ?: "?"}\n${mask(c.getString(1) ?: "")}")
            }
        }
        return if (out.isEmpty()) {
            if (key.isEmpty()) "No SMS on the phone." else "No SMS with $number."
        } else {
            out.joinToString("\n\n")
        }
    }
}
