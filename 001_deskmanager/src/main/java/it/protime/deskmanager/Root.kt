package it.protime.deskmanager

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import it.protime.deskmanager.ui.MainScreen
import it.protime.deskmanager.ui.WelcomeScreen

/**
 * Root: lista multi-PC + appaiamento + comando.
 *
 * Keychain is the HOME base; the pairing screen is an overlay:
 *  - switching PC -> `chosen` changes -> `MainScreen` (single-PC command);
 *  - "+" tile or a pairing link -> `addingPc` -> `WelcomeScreen`.
 */
@Composable
fun Root(uri: Uri?, onLinkUsed: () -> Unit) {
    val context = LocalContext.current
    // Read from disk once per composition; later changes reach this state only through reload.
    val all = remember { mutableStateOf(PairingStore.all(context)) }
    val chosen = remember { mutableStateOf(PairingStore.read(context)) }
    /** `true` mostra la schermata di appaiamento sopra il portachiavi. */
    val addingPc = remember { mutableStateOf(false) }

    // When the service reports a change to the pairings (event "pairings"),
    // reload the list and the chosen PC from disk.
    LaunchedEffect(Unit) {
        // Started once for this composition; only "pairings" events trigger a reload, and other
        // kinds are ignored.
        ChannelService.events.collect { ev ->
            if (ev.optString("kind") == "pairings") reload(context, all, chosen)
        }
    }

    val pairing = chosen.value
    // Mostra il portachiavi se c'è un PC e l'utente non sta aggiungendo e non
    // c'è un deep link nuovo da abbinare.
    if (pairing != null && !addingPc.value && uri == null) {
        // 1) Single-PC state: MainScreen (command).
        // `key(pairing.id)` resets the whole subtree when the PC changes: the
        // screen-level state does NOT carry over to another PC.
        key(pairing.id) {
            MainScreen(
                a = pairing,
                all = all.value,
                onChoose = { PairingStore.choose(context, it.id); reload(context, all, chosen) },
                // Keychain "+" tile: add another PC.
                onAdd = { addingPc.value = true },
                // After forgetting a PC: reload from disk.
                onDisconnected = { reload(context, all, chosen) },
            )
        }
    } else {
        // 2) Adding state: WelcomeScreen.
        //    `onPaired` closes the adding, consumes the link, reloads the
        //    list and starts the service.
        val onAdded: (Pairing) -> Unit = {
            addingPc.value = false
            onLinkUsed()
            reload(context, all, chosen)
            ChannelService.start(context)
        }
        // "Back" to the Keychain: only if there's already a chosen PC (first
        // use: no back). Cancels the adding and consumes the link.
        val onBack: (() -> Unit)? = if (pairing != null) ({
            addingPc.value = false
            // Without clearing the link, uri would stay non-null and the pairing screen would be
            // shown again.
            onLinkUsed()
        }) else null
        WelcomeScreen(link = uri, onPaired = onAdded, onBack = onBack)
    }
}

/** Reloads the list and the "chosen" from disk. */
private fun reload(
    context: Context,
    all: MutableState<List<Pairing>>,
    chosen: MutableState<Pairing?>,
) {
    all.value = PairingStore.all(context)
    // If read now returns null, the next composition shows WelcomeScreen without a back action.
    chosen.value = PairingStore.read(context)
}
