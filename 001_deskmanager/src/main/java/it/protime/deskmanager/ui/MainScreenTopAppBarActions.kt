/*
 * Supplies the top app bar's trailing actions as a composable function object, where every control
 * only writes the state objects passed in and leaves the reaction to whoever observes them.
 * Refresh bumps the attempt counter, and the overflow icon opens a dropdown whose visibility lives
 * in menu. Each menu item closes that menu first, then either reloads the current WebView or
 * raises the disconnect confirmation.
 */
package it.protime.deskmanager.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Actions shown on the right end of the top app bar: a refresh button with a
 * dropdown menu (reload / disconnect).
 */
internal class MainScreenTopAppBarActions(
    private val attempt: MutableIntState,
    private val menu: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val confirmDisconnect: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reconnecting works by changing the counter, for example from 2 to 3, so observers of
        // attempt can start a fresh try.
        IconButton(onClick = { attempt.intValue++ }) { Icon(Icons.Default.Refresh, "Riconnetti") }
        // The Box anchors the dropdown next to the overflow button.
        Box {
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, "Altro") }
            // Because expanded reads menu and dismissal writes it back to false, menu alone
            // decides whether the dropdown is shown.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // When no WebView has been registered yet, webView.value is null and this item
                // only closes the menu.
                DropdownMenuItem(
                    text = { Text("Ricarica") },
                    onClick = {
                        menu.value = false
                        webView.value?.reload()
                    },
                    leadingIcon = { Icon(Icons.Default.Refresh, null) },
                )
                // This item only sets confirmDisconnect and does not disconnect by itself.
                DropdownMenuItem(
                    text = { Text("Esci dal PC") },
                    onClick = {
                        menu.value = false
                        confirmDisconnect.value = true
                    },
                    leadingIcon = { Icon(Icons.Default.LinkOff, null) },
                )
            }
        }
    }
}
