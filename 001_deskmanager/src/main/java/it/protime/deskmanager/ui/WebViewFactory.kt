package it.protime.deskmanager.ui

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import it.protime.deskmanager.Pairing

/**
 * Builds a WebView configured by [configure], wiring its error/file-chooser
 * callbacks back to this composable's loading/pcUnreachable/fileRequest state,
 * and registers it in [webView] for toolbar actions.
 */
internal class WebViewFactory(
    private val pairing: Pairing,
    private val loading: MutableState<Boolean>,
    private val pcUnreachable: MutableState<Boolean>,
    private val fileChoice: ManagedActivityResultLauncher<String, List<Uri>>,
    private val fileRequest: MutableState<ValueCallback<Array<Uri>>?>,
    private val webView: MutableState<WebView?>,
) : (Context) -> WebView {
    /**
     * onError also clears loading so the spinner doesn't stay over the unreachable state. A
     * pending chooser callback gets null before being replaced, since WebView expects each one
     * answered.
     */
    override fun invoke(ctx: Context): WebView =
        WebView(ctx).also { w ->
            w.configure(
                pairing,
                onLoaded = { loading.value = false },
                onError = { pcUnreachable.value = true; loading.value = false },
                onPickFiles = { cb ->
                    fileRequest.value?.onReceiveValue(null)
                    fileRequest.value = cb
                    fileChoice.launch("*/*")  // pick any file
                },
            )
            // Registered only after configuration, so toolbar actions never reach a
            // half-configured view.
            webView.value = w
        }
}
