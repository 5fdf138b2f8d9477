package it.protime.deskmanager.ui

import androidx.compose.runtime.MutableIntState

/** Retry action: bumps the connection attempt counter. */
internal class IncrementAttempt(
    private val attempt: MutableIntState,
) : () -> Unit {
    /**
     * Incrementing always yields a new value, so every retry registers.
     */
    override fun invoke() {
        attempt.intValue++
    }
}
