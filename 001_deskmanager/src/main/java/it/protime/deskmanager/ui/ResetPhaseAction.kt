/*
 * Zero-argument callback that puts the shared phase state back to Phase.Start.
 */
package it.protime.deskmanager.ui

import androidx.compose.runtime.MutableState

internal class ResetPhaseAction(
    private val phaseState: MutableState<Phase>,
) : () -> Unit {
    override fun invoke() {
        phaseState.value = Phase.Start
    }

}
