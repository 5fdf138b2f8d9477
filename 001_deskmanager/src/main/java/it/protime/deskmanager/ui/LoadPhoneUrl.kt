package it.protime.deskmanager.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import it.protime.deskmanager.Pairing

/** Loads the /phone/ URL once (when [toLoad] flips true) into the given WebView. */
internal class LoadPhoneUrl(
    private val pairing: Pairing,
    private val toLoad: MutableState<Boolean>,
) : (WebView) -> Unit {
    override fun invoke(w: WebView) {
        // Cleared before loading so later calls with the same view don't reload.
        if (toLoad.value) {
            toLoad.value = false
            w.loadUrl("${pairing.url}/phone/")
        }
    }
}
