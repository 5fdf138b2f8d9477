/*
 * States of the pairing flow; Confirm carries the url and code used by ConfirmPairAction.
 */
package it.protime.deskmanager.ui

internal sealed class Phase {
    object Start : Phase()
    data class Confirm(val url: String, val code: String) : Phase()
    data class InProgress(val pc: String) : Phase()
    data class Failed(val text: String) : Phase()
}
