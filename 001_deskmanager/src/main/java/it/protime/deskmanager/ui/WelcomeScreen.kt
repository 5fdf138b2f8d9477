/*
 * Shows a welcome screen that pairs the phone with a PC, driven by a single Phase state held in
 * WelcomeScreen. A pairing link handed in moves the phase to Confirm and waits for the user. A
 * scanned QR code is checked by pairingLink and goes straight to startPairing. startPairing sets
 * InProgress, fetches a push token with a time limit, sends the pair request on the IO dispatcher,
 * saves the result, starts ChannelService and hands the Pairing to onPaired, or sets Failed with a
 * message on error. The when block in the layout picks the confirm buttons, the spinner or the
 * scan button from the current phase.
 */
package it.protime.deskmanager.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Queue
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import it.protime.deskmanager.ChannelService
import it.protime.deskmanager.Pairing
import it.protime.deskmanager.R
import it.protime.deskmanager.Rejected
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CoroutineScope

/** Welcome screen: pairs the phone with a PC from a scanned QR code or a pairing link. */
@Composable
fun WelcomeScreen(link: Uri?, onPaired: (Pairing) -> Unit, onBack: (() -> Unit)? = null) {
    // without onBack, back is not intercepted
    BackHandler(enabled = onBack != null) { onBack?.invoke() }

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState object is kept as well as the delegated var, so the action classes below
    // can be handed the state itself; writes through either one recompose the screen.
    val phaseState = remember { mutableStateOf<Phase>(Phase.Start) }
    var phase by phaseState

    // notifications permission at first launch (Android 13+)
    val notifyAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(), NotificationPermissionCallback
    )
    // Keyed on Unit, so the request is launched each time this screen enters composition, not on
    // every recomposition; the result goes to NotificationPermissionCallback.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifyAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // opened with a pairing link: ask for confirmation first
    LaunchedEffect(link) {
        // Keyed on link, so a new link runs this again. A link that pairingLink rejects leaves the
        // phase as it is, and the user still sees the scan button.
        link?.let { pairingLink(it)?.let { found -> phase = Phase.Confirm(found.first, found.second) } }
    }

    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        // A null contents means the scan was cancelled, and nothing changes. The text is trimmed
        // before parsing, and runCatching turns any parse exception into null, so a malformed code
        // is treated like a foreign link.
        val found = runCatching { pairingLink(Uri.parse(contents.trim())) }.getOrNull()
        // A bad QR code leads to Failed, which shows the error card above the scan button so the
        // user can scan again.
        if (found == null) phase = Phase.Failed(ctx.getString(R.string.qr_invalid))
        else startPairing(scope, ctx, found.first, found.second, onPaired) { phase = it }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(56.dp))
            Image(painterResource(R.drawable.logo), null, Modifier.size(92.dp))
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.welcome_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(32.dp))

            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Feature(Icons.Filled.PhoneAndroid, stringResource(R.string.f1_title), stringResource(R.string.f1_text))
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
                Feature(Icons.Filled.QrCodeScanner, stringResource(R.string.f2_title), stringResource(R.string.f2_text))
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
                Feature(Icons.Filled.Queue, stringResource(R.string.f3_title), stringResource(R.string.f3_text))
            }

            Spacer(Modifier.height(32.dp))

            // while pairing, the scan button is not offered: it shows only
            // at the start and after a failure
            when (val current = phase) {
                is Phase.Confirm -> {
                    // When the url has no parsable host, the whole url is shown in the
                    // confirmation text instead.
                    val host = Uri.parse(current.url).host ?: current.url
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.pair_confirm, host), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(16.dp))
                        // ConfirmPairAction gets the MutableState itself, not the delegated value,
                        // along with the scope, context and onPaired callback.
                        Button(
                            onClick = ConfirmPairAction(current, scope, phaseState, ctx, onPaired),
                            Modifier.fillMaxWidth().height(56.dp),
                            shape = RoundedCornerShape(16.dp)
                        ) { Text(stringResource(R.string.pair_button), fontWeight = FontWeight.SemiBold) }
                        TextButton(onClick = ResetPhaseAction(phaseState)) {
                            Text(stringResource(R.string.cancel))
                        }
                    }
                }
                is Phase.InProgress -> {
                    Row(
                        Modifier.fillMaxWidth().height(56.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.5.dp)
                        Spacer(Modifier.width(14.dp))
                        Text(stringResource(R.string.pairing_in_progress, current.pc), style = MaterialTheme.typography.bodyLarge)
                    }
                }
                else -> {
                    // Any phase other than Confirm and InProgress lands here; only Failed adds the
                    // error card before the scan button.
                    if (current is Phase.Failed) {
                        Failed(current.text)
                        Spacer(Modifier.height(16.dp))
                    }
                    Button(
                        onClick = ScanAction(scan, ctx),
                        Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) { Text(stringResource(R.string.scan), fontWeight = FontWeight.SemiBold) }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.where_qr), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** The phone's name, human-friendly: "Samsung" + "SM-S928B" → "Samsung SM-S928B". */
internal fun phoneName(): String {
    // The manufacturer prefix is compared ignoring case. For example, "samsung" with "SM-S928B"
    // gives "Samsung SM-S928B", while "OnePlus" with "OnePlus 12" returns the model alone and
    // avoids "OnePlus OnePlus 12".
    val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
    val model = Build.MODEL
    return if (model.startsWith(Build.MANUFACTURER, ignoreCase = true)) model else "$maker $model"
}

/** Accepts only our link (https/pair) — a hostile or mistaken QR stops here. */
private fun pairingLink(u: Uri): Pair<String, String>? {
    // Each accepted form yields a pair of server base url and pairing code; any other scheme, path
    // or host returns null at once.
    val server = when {
        u.scheme == "https" && u.path == "/phone/link" -> "https://${u.encodedAuthority}" to u.getQueryParameter("c").orEmpty()
        // The custom scheme carries the server in its url parameter, with trailing slashes trimmed
        // so later path joins do not double them.
        u.scheme == "deskmanager" && u.host == "pair" ->
            u.getQueryParameter("url").orEmpty().trimEnd('/') to u.getQueryParameter("code").orEmpty()
        else -> return null
    }
    return server.takeIf { it.first.startsWith("https://") && it.second.isNotEmpty() }
}

internal fun startPairing(
    scope: CoroutineScope,
    ctx: Context,
    serverUrl: String,
    code: String,
    onPaired: (Pairing) -> Unit,
    onPhase: (Phase) -> Unit
) {
    // the server's host names the PC until the server gives its own name
    val pc = Uri.parse(serverUrl).host ?: "PC"
    // The phase is set before the coroutine starts, so the scan and confirm buttons are replaced
    // by the spinner at once.
    onPhase(Phase.InProgress(pc))
    scope.launch {
        try {
            // the FCM token, waited for at most 6 seconds; pairing goes on without it
            val token = withTimeoutOrNull(6_000) { FcmTokenFetcher().invoke() }.orEmpty()
            // The request runs on the IO dispatcher. Its exceptions reach the catch blocks below
            // and never leave the coroutine.
            val got = withContext(Dispatchers.IO) { PairRequest(serverUrl, code, token).invoke() }
            val pairing = if (got.pc.isEmpty()) got.copy(pc = pc) else got
            // saved off the main thread, then the channel is started
            withContext(Dispatchers.IO) { SavePairingAction(ctx, pairing).invoke() }
            // The channel is started only once the pairing has been saved, and onPaired runs after
            // both, back on the scope's dispatcher.
            ChannelService.start(ctx)
            onPaired(pairing)
        } catch (e: Rejected) {
            // Rejected is caught before the general Exception, so its status code is not lost. A
            // 403 shows the code-expired text; any other code shows the exception message, or an
            // empty text when there is none.
            onPhase(Phase.Failed(when (e.code) {
                403 -> ctx.getString(R.string.code_expired)
                else -> e.message ?: ""
            }))
        } catch (e: Exception) {
            // Every other failure, including token fetch or save errors, is reported with the same
            // network error text.
            onPhase(Phase.Failed(ctx.getString(R.string.network_error)))
        }
    }
}

/**
 * Draws one row of the feature card: the icon in a rounded square tinted with the primary
 * container color, then the heading over the muted body text.
 */
@Composable
private fun Feature(icon: ImageVector, heading: String, text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(21.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Spacer(Modifier.width(16.dp))
        Column {
            Text(heading, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(2.dp))
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Draws the error card shown for the Failed phase: a warning icon and the message on the error
 * container background, filling the width.
 */
@Composable
private fun Failed(text: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(10.dp))
        Text(text, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
    }
}
