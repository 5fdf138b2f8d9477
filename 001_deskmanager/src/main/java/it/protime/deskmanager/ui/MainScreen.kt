/*
 * Shows the web page served by a paired PC inside a WebView, under a top bar with the link status
 * and a menu for switching PCs. Before the page loads, the screen probes the PC through Api.state
 * on an IO thread, and the attempt counter reruns that probe. On success, toLoadState lets the
 * AndroidView update step load the page; on failure, a retry screen is shown. Screen state lives
 * in State holders that are shared with helper objects so they can read and write the same values.
 * WebView.configure exposes the DMApp bridge, and each bridge call acts only while the loaded page
 * is on the pairing's host.
 */
package it.protime.deskmanager.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import it.protime.deskmanager.Api
import it.protime.deskmanager.ChannelService
import it.protime.deskmanager.Clipboard
import it.protime.deskmanager.Downloader
import it.protime.deskmanager.LocationActivity
import it.protime.deskmanager.Pairing
import it.protime.deskmanager.PairingStore
import it.protime.deskmanager.R
import it.protime.deskmanager.Sms
import it.protime.deskmanager.Status
import it.protime.deskmanager.Unlock
import it.protime.deskmanager.Unpaired
import it.protime.deskmanager.findActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

@Composable
fun MainScreen(a: Pairing, all: List<Pairing>, onChoose: (Pairing) -> Unit, onAdd: () -> Unit, onDisconnected: () -> Unit) {
    val context = LocalContext.current
    val states by ChannelService.states.collectAsState()
    // With no entry from ChannelService for this pairing, the status falls back to LINK, so both
    // the dot and the label show the connecting state.
    val status = states[a.id] ?: Status.LINK
    var pcChoice by remember { mutableStateOf(false) }
    // Each state is kept as a State object as well as a delegated var, because the holder is
    // passed to helpers such as WebViewFactory and MainScreenTopAppBarActions, which mutate the
    // same value this composable reads.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    var webView by webViewState
    val attemptState = remember { mutableIntStateOf(0) }
    var attempt by attemptState
    val pcUnreachableState = remember { mutableStateOf(false) }
    var pcUnreachable by pcUnreachableState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val toLoadState = remember { mutableStateOf(false) }
    val menuState = remember { mutableStateOf(false) }
    val confirmDisconnectState = remember { mutableStateOf(false) }
    var confirmDisconnect by confirmDisconnectState
    // Holds the WebView's pending file-chooser callback from onShowFileChooser until the launcher
    // returns a result.
    val fileRequestState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var fileRequest by fileRequestState

    // Back: chiude il pannello impostazioni della pagina se aperto,
    // altrimenti porta l'app in background.
    BackHandler {
        // With no WebView yet, the app goes to the background. Otherwise the script calls
        // closeSettings and returns 1 only when an element 'imp' exists and is not hidden. Any
        // other result moves the task to back, so Back first closes the page's panel and only then
        // leaves the app.
        val wv = webView
        if (wv == null) {
            context.findActivity()?.moveTaskToBack(true)
        } else {
            wv.evaluateJavascript(
                "(function(){var i=document.getElementById('imp');" +
                    "if(i&&!i.hidden){closeSettings();return 1}return 0})()",
            ) { res ->
                if (res != "1") context.findActivity()?.moveTaskToBack(true)
            }
        }
    }

    // An empty list still answers the callback as an empty array. Clearing fileRequest afterwards
    // means a stale callback is never answered a second time.
    val fileChoice = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris ->
            fileRequest?.onReceiveValue(uris.toTypedArray())
            fileRequest = null
        },
    )

    LaunchedEffect(Unit) { ChannelService.start(context) }
    // Runs again each time attempt changes: it resets the flags and then calls Api.state off the
    // main thread. Unpaired removes this pairing through disconnect, and any other exception shows
    // NoResponse and hides the progress bar. On success, loading stays true and only toLoadState
    // is raised.
    LaunchedEffect(attempt) {
        pcUnreachable = false
        loading = true
        try {
            withContext(Dispatchers.IO) { Api.state(a) }
            toLoadState.value = true
        } catch (_: Unpaired) {
            disconnect(context, a, onDisconnected)
        } catch (_: Exception) {
            pcUnreachable = true
            loading = false
        }
    }
    // The lambda reads webView each time an event arrives, so the WebView present at that moment
    // is used. Events that arrive while it is null are dropped inside handleEvent.
    LaunchedEffect(Unit) { ChannelService.events.collect { handleEvent(it, a, webView) } }
    // Retries automatically when the link comes up while the retry screen is showing. For example,
    // LINK→LINKED with pcUnreachable true raises attempt from 0 to 1, and the probe above runs
    // again.
    LaunchedEffect(status) {
        if (status == Status.LINKED && pcUnreachable) attempt++
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Box {
                        // Tapping the PC name and status opens the dropdown below.
                        Column(Modifier.clickable { pcChoice = true }) {
                            Text(a.pc, fontWeight = FontWeight.SemiBold)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Dot(status)
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    stringResource(stateText(status)),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                        DropdownMenu(expanded = pcChoice, onDismissRequest = { pcChoice = false }) {
                            // Lists every pairing, each with its own status dot, and ends with an
                            // entry for adding a PC.
                            all.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text(p.pc) },
                                    leadingIcon = { Dot(states[p.id] ?: Status.LINK) },
                                    onClick = {
                                        pcChoice = false
                                        onChoose(p)
                                    },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.add_pc)) },
                                onClick = {
                                    pcChoice = false
                                    onAdd()
                                },
                            )
                        }
                    }
                },
                actions = {
                    MainScreenTopAppBarActions(attemptState, menuState, webViewState, confirmDisconnectState)
                        .invoke(this)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The factory builds the WebView once, and the update lambda runs again on each
            // recomposition.
            AndroidView(
                factory = WebViewFactory(a, loadingState, pcUnreachableState, fileChoice, fileRequestState, webViewState),
                modifier = Modifier.fillMaxSize(),
                update = LoadPhoneUrl(a, toLoadState),
            )
            if (loading) LinearProgressIndicator(
                Modifier.fillMaxWidth().align(Alignment.TopCenter),
            )
            // NoResponse is drawn after the WebView in the same Box, and its opaque background
            // covers the page.
            if (pcUnreachable) NoResponse(onRetry = IncrementAttempt(attemptState))
        }
    }

    // The dialog opens through confirmDisconnectState, which is also handed to
    // MainScreenTopAppBarActions. The confirm button's action gets the context, pairing and
    // onDisconnected.
    if (confirmDisconnect) {
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            confirmButton = {
                TextButton(onClick = DisconnectAction(confirmDisconnectState, context, a, onDisconnected)) {
                    Text(stringResource(R.string.disconnect))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDisconnect = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.disconnect_title))
            },
            text = {
                Text(stringResource(R.string.disconnect_text))
            },
        )
    }
}

@Composable
private fun Dot(status: Status) {
    // LINKED maps to Green and LINK to the primary color; every other status maps to the outline
    // color.
    val color = when (status) {
        Status.LINKED -> Green
        Status.LINK -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outline
    }
    Box(
        Modifier.size(8.dp).clip(CircleShape).background(color)
    )
}

/**
 * Uses the same three-way split as Dot, so the label always matches the dot color.
 */
private fun stateText(s: Status): Int = when (s) {
    Status.LINKED -> R.string.state_connected
    Status.LINK -> R.string.state_connection
    else -> R.string.state_waiting
}

@Composable
private fun NoResponse(onRetry: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(R.string.pc_not_responding),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.pc_not_responding_text),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onRetry, shape = RoundedCornerShape(14.dp)) {
            Text(stringResource(R.string.retry))
        }
    }
}

/** Impostazioni, bridge JS "DMApp" e client della WebView della pagina del PC. */
@SuppressLint("SetJavaScriptEnabled")
internal fun WebView.configure(
    pairing: Pairing,
    onLoaded: () -> Unit,
    onError: () -> Unit,
    onPickFiles: (ValueCallback<Array<Uri>>) -> Unit,
) {
    val view = this
    // The bridge methods run on a WebView background thread while onPageStarted sets pageHost on
    // the main thread, so the host is kept in an AtomicReference. Each bridge method compares it
    // with the pairing's host before acting.
    val host = Uri.parse(pairing.url).host
    val pageHost = AtomicReference<String?>(null)
    view.settings.javaScriptEnabled = true
    view.settings.domStorageEnabled = true
    view.settings.allowFileAccess = false
    view.settings.allowContentAccess = false
    view.setBackgroundColor(Color.TRANSPARENT)
    view.addJavascriptInterface(object {
        // Returns the pairing key only while the current page is on the pairing's host.
        @JavascriptInterface fun key(): String = if (pageHost.get() == host) pairing.key else ""
        @JavascriptInterface fun position(id: String) {
            // Posts to the view's thread because the bridge call arrives off the main thread and
            // opening an activity must run on it.
            if (pageHost.get() == host) view.post { LocationActivity.open(view.context, pairing.id, id) }
        }
        // Stato dei permessi SMS (JSON). Solo dalla pagina del PC.
        @JavascriptInterface fun smsState(): String =
            if (pageHost.get() == host) Sms.state(view.context) else "{}"

        // Abilita/disabilita una categoria SMS; l'abilitazione chiede prima lo sblocco.
        @JavascriptInterface
        fun smsSet(kind: String, on: Boolean) {
            // Rejects calls from other hosts and any kind that is not in Sms.KINDS.
            if (pageHost.get() != host || kind !in Sms.KINDS) return
            view.post smsSet@{
                val activity = view.context.findActivity() ?: return@smsSet
                // Enabling a category waits for the unlock prompt and leaves the result to
                // SmsSetCallback, while disabling applies at once without an unlock.
                if (on) {
                    Unlock.ask(
                        activity,
                        view.context.getString(R.string.sms_unlock_enable),
                        SmsSetCallback(view, kind, activity),
                    )
                } else {
                    Sms.setEnabled(view.context, kind, false)
                }
            }
        }

        @JavascriptInterface fun copy(text: String) {
            if (pageHost.get() == host) view.post { Clipboard.copy(view.context, text) }
        }
        @JavascriptInterface fun download(path: String, name: String) {
            // Only paths under /phone/file/ are downloaded; any other path is ignored.
            if (pageHost.get() == host && path.startsWith("/phone/file/"))
                Downloader.download(view.context, pairing, path, name)
        }
        @JavascriptInterface fun requestUnlock(reason: String, n: String) {
            if (pageHost.get() != host) return
            // The id must be "s" followed by digits, so "s12" passes and "s" or "x1" do not. The
            // reason is cut to 80 characters before it is shown in the prompt.
            if (!n.matches(Regex("s\\d+"))) return
            view.post {
                val activity = view.context.findActivity() ?: return@post
                Unlock.ask(activity, reason.take(80), UnlockResultCallback(view, n))
            }
        }
        // Outside the pairing's host, the result is an empty JSON object instead of the Downloader
        // state.
        @JavascriptInterface fun downloadState(id: String): String =
            if (pageHost.get() == host) Downloader.state(view.context, pairing, id) else "{}"

        @JavascriptInterface fun cancelDownload(id: String) {
            if (pageHost.get() == host) Downloader.cancel(view.context, pairing, id)
        }
        @JavascriptInterface fun openDownload(id: String) {
            if (pageHost.get() == host) view.post { Downloader.open(view.context, pairing, id) }
        }
    }, "DMApp")

    view.webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Records the host of each page as it starts loading, which switches the bridge on or
            // off for that page.
            pageHost.set(Uri.parse(url).host)
        }

        override fun onPageFinished(view: WebView, url: String) = onLoaded()
        // Links on the pairing's host load in the WebView, and all others go to an ACTION_VIEW
        // intent. True is still returned when starting that intent fails, so a foreign page never
        // opens inside the WebView.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.host == host) return false
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (_: Throwable) {
            }
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures show the error, and failed subresources such as images are
            // ignored.
            if (request.isForMainFrame) onError()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Only server errors on the main frame count: a 503 triggers onError, and a 404 does
            // not.
            if (request.isForMainFrame && response.statusCode >= 500) onError()
        }
    }
    view.webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // Returning true claims the request, so whatever handles onPickFiles must later call
            // onReceiveValue on the callback.
            onPickFiles(callback)
            return true
        }
    }
}

/** Removes the pairing, then restarts the service (or stops it when no pairing is left). */
internal fun disconnect(context: Context, a: Pairing, onDisconnected: () -> Unit) {
    // The pairing is removed before the store is read again, so the emptiness check sees the
    // remaining pairings. The service is stopped if none remain and restarted otherwise, and
    // onDisconnected runs last.
    PairingStore.remove(context, a.id)
    if (PairingStore.all(context).isEmpty()) ChannelService.stop(context)
    else ChannelService.start(context)
    onDisconnected()
}

/** Hands an event of this PC to the open page; events of other PCs are not for it. */
private fun handleEvent(e: JSONObject, a: Pairing, view: WebView?) {
    // The event reaches the page only when its "pc" field equals this pairing's id. The JSON is
    // placed inline into the script, and onEvent is called only if the page defines it.
    if (e.optString("pc") == a.id) view?.evaluateJavascript("window.onEvent&&window.onEvent($e)", null)
}
