package it.protime.deskmanager.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import it.protime.deskmanager.Pairing

/**
 * The "confirm disconnect" dialog's confirm action: clear confirmDisconnect
 * and disconnect from the PC.
 */
internal class DisconnectAction(
    private val confirmDisconnect: MutableState<Boolean>,
    private val context: Context,
    private val pairing: Pairing,
    private val onDisconnected: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Cleared first so the dialog closes even if disconnect throws or finishes synchronously.
        confirmDisconnect.value = false
        disconnect(context, pairing, onDisconnected)
    }
}
