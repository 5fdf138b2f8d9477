package it.protime.deskmanager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast

/**
 * Copies as plain text labelled "DeskManager"; the toast is shown only below Android 13.
 */
object Clipboard {
    fun copy(c: Context, text: String) {
        c.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("DeskManager", text))
        // Android 13 already shows its own confirmation; a second one would be doubled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(c, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }
}
