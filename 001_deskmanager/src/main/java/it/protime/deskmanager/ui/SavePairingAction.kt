/*
 * Saves one Pairing through PairingStore with the given Context; invoke suspends, so callers need
 * a coroutine.
 */
package it.protime.deskmanager.ui

import android.content.Context

import it.protime.deskmanager.Pairing
import it.protime.deskmanager.PairingStore

internal class SavePairingAction(
    private val context: Context,
    private val pairing: Pairing,
) {
    suspend fun invoke() {
        PairingStore.save(context, pairing)
    }

}
