package it.protime.deskmanager.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import it.protime.deskmanager.Pairing

import kotlinx.coroutines.CoroutineScope

private class ConfirmPairAction(
    private val phase: Phase,
    private val scope: CoroutineScope,
    private val phaseState: MutableState<Phase>,
    private val context: Context,
    private val onPaired: (Pairing) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The cast throws ClassCastException unless the phase given at construction is Confirm. It
        // is checked on each invoke, not when built.
        pair(scope, phaseState, context, onPaired, (phase as Phase.Confirm).url, (phase as Phase.Confirm).code)
    }

}
