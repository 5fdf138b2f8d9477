package it.protime.deskmanager

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/** Risponde a una domanda di posizione del PC: chiede il permesso se serve,
 *  cerca una posizione e la invia al PC. */
class LocationActivity : ComponentActivity() {
    private var id = ""
    /**
     * Registered as a property so it exists before onCreate. Either permission being granted is
     * enough.
     */
    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            if (r.values.any { it }) search()
            else end(getString(R.string.location_permission_denied))
        }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Without an "id" extra the activity closes without asking anything.
        id = intent.getStringExtra("id") ?: return finish()
        Notifications.cancel(this, Notifications.questionId(id))
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        // Coarse permission alone is enough to search.
        if (perms.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED })
            search() else permission.launch(perms)
    }

    private fun search() {
        Toast.makeText(this, R.string.waiting_for_location, Toast.LENGTH_SHORT).show()
        val lm = getSystemService(LocationManager::class.java)
        // Provider attivi, in ordine di preferenza: fused (se c e), gps, network.
        val order = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (order.isEmpty()) return end(getString(R.string.location_unavailable))

        var sent = false
        // Vale solo la prima consegna; senza fix si usa l ultima posizione nota piu recente.
        fun deliver(fix: Location?) {
            if (sent) return
            sent = true
            val out = fix ?: order.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time } ?: return end(getString(R.string.location_unavailable))
            send(out)
        }
        val listener = LocationListener { deliver(it) }
        // After 25 s, deliver(null) falls back to the last known position, and a single update
        // still pending is dropped. If a fix arrived first, the sent flag ignores this call.
        Handler(Looper.getMainLooper()).postDelayed({ lm.removeUpdates(listener); deliver(null) }, 25_000)
        // Only the most preferred enabled provider is asked for a fresh fix. A null result also
        // falls back to the last known position.
        val p = order.first()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lm.getCurrentLocation(p, null, mainExecutor) { deliver(it) }
        else lm.requestSingleUpdate(p, listener, Looper.getMainLooper())
    }

    private fun send(l: Location) {
        // If the "pc" extra matches no pairing, the activity closes without any message.
        val p = PairingStore.find(this, intent.getStringExtra("pc")) ?: return finish()
        // The network call runs off the main thread, and the toast and finish go back to the UI
        // thread.
        thread {
            val text = try {
                Api.sendLocation(p, id, l.latitude, l.longitude, l.accuracy)
                getString(R.string.location_sent)
            } catch (e: Rejected) {
                // 410 means the question is no longer open. Other rejections show the server's
                // message.
                if (e.code == 410) getString(R.string.no_longer_open) else e.message ?: ""
            } catch (e: Exception) {
                getString(R.string.network_error)
            }
            runOnUiThread { end(text) }
        }
    }

    private fun end(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); finish() }

    companion object {
        fun open(c: Context, pc: String, id: String) = c.startActivity(
            Intent(c, LocationActivity::class.java).putExtra("pc", pc).putExtra("id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
