package it.protime.deskmanager

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import org.json.JSONObject

/**
 * Foreground service that keeps one event channel open per pairing, each one
 * reconnecting on its own with a backoff. A pairing rejected by the PC is
 * dropped without taking the other channels down with it.
 */
class ChannelService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cycles = HashMap<String, Job>()
    /** The open event-stream call of each pairing, so it can be cancelled. */
    private val calls = ConcurrentHashMap<String, Call>()
    /** Wakes a cycle sleeping out its backoff. */
    private val wakeups = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    private var net: ConnectivityManager.NetworkCallback? = null

    /** Upload intents the service receives, processed one at a time, in order. */
    private val uploads = Channel<Intent>(Channel.UNLIMITED)

    override fun onCreate() {
        super.onCreate()
        // This is the only consumer of uploads, so sends run one after another until the scope is
        // cancelled.
        scope.launch { for (intent in uploads) send(intent) }
        // A network that comes back is the moment worth retrying right away,
        // not when the backoff comes due.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = wakeUpAll()
        }
        getSystemService(ConnectivityManager::class.java)
            .registerDefaultNetworkCallback(callback)
        net = callback
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pairings = PairingStore.all(this)
        if (pairings.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val note = Notifications.service(this, label(pairings), linkedCount() > 0)
        // On Android 14 and later the service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1,
                note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            startForeground(1, note)
        }

        // Sends are queued and handled by the service.
        if (intent?.action == SEND) uploads.trySend(intent)

        // cycles is a plain HashMap, so every access holds its lock. close() expects the caller to
        // hold it.
        synchronized(cycles) {
            // Cycles of pairings that no longer exist must end.
            val alive = pairings.map { it.id }.toSet()
            cycles.keys.filter { it !in alive }.forEach(::close)
            // Restarts a cycle that is missing or has ended, and leaves running ones alone.
            for (a in pairings) if (cycles[a.id]?.isActive != true) {
                cycles[a.id] = scope.launch { connect(a) }
            }
        }
        // The cycles that were asleep shouldn't wait for their timer.
        wakeUpAll()
        // When the system restarts the service, intent is null and the pairings are read again
        // from the store.
        return START_STICKY
    }

    private suspend fun connect(a: Pairing) {
        var delay = 2_000L
        var interrupted = false
        while (coroutineContext.isActive) {
            // Backoff between attempts: 2 s, then doubled after every sleep and capped at 30 s,
            // giving sleeps of 2, 4, 8, 16, 30, 30 s. An early wake-up still counts as a sleep and
            // doubles the next one.
            if (interrupted) delay = (delay * 2).coerceAtMost(30_000)
            interrupted = false
            publish(a, Status.LINK)
            when (listen(a)) {
                // The phone is no longer paired: no retrying.
                Outcome.UNPAIRED -> { noLongerPaired(a); return }
                // It had managed to open: whatever comes next starts from zero.
                Outcome.CLOSED_AFTER_LINK -> delay = 2_000
                else -> {}
            }
            // Cancelled while listening (its pairing gone, or the service stopped): nothing more to post.
            if (!coroutineContext.isActive) return
            publish(a, Status.WAITING)
            // Sleeps out the backoff, unless wakeUpAll rings first.
            val bell = CompletableDeferred<Unit>()
            // A new bell every round: wakeUpAll only reaches cycles that are currently sleeping,
            // and completing an old bell has no effect.
            wakeups[a.id] = bell
            // Returns null on timeout without throwing. Cancelling the cycle during the sleep
            // throws here and ends connect.
            withTimeoutOrNull(delay) { bell.await() }
            interrupted = true
        }
    }

    private enum class Outcome { UNPAIRED, ERROR, CLOSED_AFTER_LINK }

    /** Keeps the channel stream open. */
    private fun listen(a: Pairing): Outcome {
        // execute() blocks its IO thread and ignores coroutine cancellation. The call is kept in
        // calls so close() and onDestroy can cancel it, which makes execute or readUtf8Line throw
        // IOException and ends listen.
        val call = Api.channel.newCall(
            Api.buildRequest(a, "/phone/events").header("Accept", "text/event-stream").build()
        )
        calls[a.id] = call
        val response = try {
            call.execute()
        } catch (e: IOException) {
            return Outcome.ERROR
        }
        var linked = false
        return try {
            response.use { r ->
                if (r.code == 401) return Outcome.UNPAIRED
                if (!r.isSuccessful) return Outcome.ERROR
                linked = true
                publish(a, Status.LINKED)
                val source = r.body?.source() ?: return Outcome.ERROR
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    // Each "data:" line is parsed as a whole JSON object by itself. For example,
                    // "data: {"kind":"alert"}" becomes {"kind":"alert"}. Other stream lines are
                    // skipped, and data split across several lines is not joined.
                    if (!line.startsWith("data:")) continue
                    // A malformed line, or a failure while notifying, drops only that event and
                    // keeps the stream reading.
                    runCatching { manage(a, JSONObject(line.substring(5).trim())) }
                }
                // The channel gave out: the PC restarted, or the network fell.
                return Outcome.CLOSED_AFTER_LINK
            }
        } catch (e: IOException) {
            // Cut off: it counts as closed after linking only if it had opened.
            if (linked) Outcome.CLOSED_AFTER_LINK else Outcome.ERROR
        }
    }

    /** Decides, per kind of event, if and how to ring the bell. */
    private fun manage(a: Pairing, e: JSONObject) {
        when (e.optString("kind")) {
            "position" -> Notifications.sendLocation(this, a, e.optString("id"), e.optString("text"))
            "alert" -> Notifications.alert(this, a, e.optString("title"), e.optString("text"))
            // A free-text note.
            "text" -> Notifications.text(this, a, e.optString("id"),
                e.optString("title"), e.optString("text"))
            // It's arriving: a name and a size, never the document.
            "file" -> Notifications.file(this, a, e.optString("id"),
                e.optString("name"), e.optLong("size", -1))
            // The PC asks to read messages on this phone.
            "sms_read" -> {
                // Read on its own thread so the channel isn't held up.
                thread {
                    val read = runCatching {
                        if (!Sms.on(this, "read")) {
                            error("SMS reading is off in the DeskManager app (Settings > SMS)")
                        }
                        SmsPlugin.read(this, e.optString("number"), e.optInt("count", 10))
                    }
                    // A failed report back to the PC is dropped. The read result or its error
                    // message is sent exactly once.
                    runCatching {
                        Api.sms(a, e.optString("id"), read.getOrNull(), read.exceptionOrNull()?.message)
                    }
                }
            }
            // The PC asks to send a message.
            "sms_send" -> {
                // Asked only if sending is enabled: otherwise the PC gets an
                // error back.
                if (Sms.on(this, "send")) {
                    Notifications.sms(this, a, e.optString("id"),
                        e.optString("number"), e.optString("message"))
                } else thread {
                    runCatching {
                        Api.sms(a, e.optString("id"), null,
                            "SMS sending is off in the DeskManager app (Settings > SMS)")
                    }
                }
            }
            "question" -> {
                val opt = e.optJSONArray("options")
                Notifications.question(
                    this, a, e.optString("id"), e.optString("text"),
                    List(opt?.length() ?: 0) { opt!!.optString(it) },
                )
            }
            // Answered elsewhere: its notification goes away.
            "question_closed" -> Notifications.cancel(this,
                Notifications.questionId(e.optString("id")))
            "approval" -> Notifications.approval(
                this, a, e.optString("id"), e.optString("operation"),
                e.optString("command"), e.optLong("expires"),
            )
            "approval_closed" -> Notifications.cancel(this,
                Notifications.approvalId(e.optString("id")))
            // Other kinds: nothing to ring.
        }
        // Everything goes to the open screen too, even what already rang.
        events.tryEmit(e.put("pc", a.id))
    }

    private fun send(i: Intent) {
        val a = PairingStore.find(this, i.getStringExtra("pc")) ?: return
        val uris = buildList<Uri> {
            val clip = i.clipData
            if (clip != null) for (k in 0 until clip.itemCount) {
                clip.getItemAt(k).uri?.let(::add)
            }
        }
        // Shared text goes only when no files came with it.
        val text = i.getStringExtra(Intent.EXTRA_TEXT)
            ?.takeIf { uris.isEmpty() && it.isNotBlank() }
        // For example, three files plus text count as 3 because the text is dropped, and text
        // alone counts as 1.
        val total = uris.size + (if (text != null) 1 else 0)
        if (total == 0) return
        Notifications.sending(this, getString(R.string.upload_in_progress, total, a.pc), true)
        try {
            // Uploads run in order. The first exception stops the rest, and the results gathered
            // so far are not shown.
            val parts = uris.map { Uploader.send(this, a, it) }.toMutableList()
            if (text != null) parts += Uploader.sendText(this, a, text)
            val verdict = getString(R.string.upload_done, a.pc) + ": " + parts.joinToString(", ")
            Notifications.sending(this, verdict, false)
            events.tryEmit(JSONObject().put("kind", "sent").put("pc", a.id))
        } catch (e: Unpaired) {
            noLongerPaired(a)
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            Notifications.sending(this, getString(R.string.upload_error, msg), false)
        }
    }

    private fun noLongerPaired(a: Pairing) {
        // Removed from the store first, so the label and the emptiness check below no longer
        // include it.
        PairingStore.remove(this, a.id)
        Notifications.notPaired(this, a.pc)
        synchronized(cycles) { close(a.id) }
        events.tryEmit(JSONObject().put("kind", "pairings"))
        if (PairingStore.all(this).isEmpty()) stopSelf()
        else Notifications.updateService(this, label(PairingStore.all(this)), linkedCount() > 0)
    }

    private fun wakeUpAll() {
        for (bell in wakeups.values) bell.complete(Unit)
    }

    private fun linkedCount(): Int =
        states.value.values.count { it == Status.LINKED }

    /**
     * A pairing with an empty name shows as "PC", for example "Office, PC".
     */
    private fun label(t: List<Pairing>) =
        t.joinToString(", ") { it.pc.ifEmpty { "PC" } }

    private fun publish(a: Pairing, s: Status) {
        // Builds a new map, so the StateFlow emits. Setting an unchanged status emits nothing.
        // update() retries on a concurrent change, so two cycles publishing at once both count.
        states.update { it + (a.id to s) }
        Notifications.updateService(this, label(PairingStore.all(this)), linkedCount() > 0)
    }

    private fun close(id: String) {
        cycles.remove(id)?.cancel()
        calls.remove(id)?.cancel()
        wakeups.remove(id)
        states.update { it - id }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        // scope.cancel() does not unblock the blocking calls, so they are cancelled one by one.
        for (call in calls.values) call.cancel()
        net?.let {
            // Unregistering throws if the callback was never registered, so the error is ignored.
            runCatching {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
            }
        }
        states.value = emptyMap()
        super.onDestroy()
    }

    companion object {
        /** Each pairing's status, by id. */
        val states = MutableStateFlow<Map<String, Status>>(emptyMap())

        /**
         * What arrived on the channel, plus finished uploads and pairing
         * changes, for the open screen.
         */
        val events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 16)

        fun start(c: Context) {
            try {
                // Can throw on newer Android when the app is in the background.
                ContextCompat.startForegroundService(c, Intent(c, ChannelService::class.java))
            } catch (e: Exception) {
                // A refused start is ignored.
            }
        }

        fun stop(c: Context) {
            c.stopService(Intent(c, ChannelService::class.java))
        }

        const val SEND = "it.protime.deskmanager.SEND"
    }
}
