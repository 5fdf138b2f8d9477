package it.protime.deskmanager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import it.protime.deskmanager.ui.DeskManagerTheme

class MainActivity : FragmentActivity() {

    /**
     * Il link di appaiamento ricevuto; torna a `null` quando è stato usato.
     *
     * Stato osservabile così Compose ridisegna (su un aggiornamento di intent
     * che cambia solo il `data`, senza ricreare l'Activity).
     */
    private var link: Uri? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Link con cui l'Activity è stata avviata, se presente.
        link = intent?.data
        setContent {
            DeskManagerTheme {
                // Clearing the link here is what lets Root leave the pairing screen once the link
                // has been consumed; clearing it in the intent too keeps a recreated Activity from
                // reading it again.
                Root(uri = link, onLinkUsed = { link = null; intent.data = null })
            }
        }
    }

    /** Lanciamento a caldo (activity già in esecuzione) con un nuovo intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an intent carrying data replaces the link; one without data leaves any pending link
        // in place.
        intent.data?.let { link = it }
    }
}
