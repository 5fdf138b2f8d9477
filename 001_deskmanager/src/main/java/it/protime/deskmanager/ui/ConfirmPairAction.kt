/*
 * Zero-argument callback that starts pairing for a scanned code. The phase must be a
 * Phase.Confirm, or the cast throws, and each state update from startPairing is written into the
 * shared phaseState.
 */
package it.protime.deskmanager.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import it.protime.deskmanager.Pairing

import kotlinx.coroutines.CoroutineScope

internal class ConfirmPairAction(
    private val phase: Phase,
    private val scope: CoroutineScope,
    private val phaseState: MutableState<Phase>,
    private val context: Context,
    private val onPaired: (Pairing) -> Unit,
) : () -> Unit {
    override fun invoke() {
        startPairing(scope, context, (phase as Phase.Confirm).url, phase.code, onPaired) { phaseState.value = it }
    }

}
