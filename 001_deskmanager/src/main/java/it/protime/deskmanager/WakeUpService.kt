package it.protime.deskmanager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread

/**
 * The push wake-up: any incoming message starts the long-lived channel when at least one PC is
 * paired, and a new token is sent to every paired PC.
 */
class WakeUpService : FirebaseMessagingService() {
    override fun onMessageReceived(m: RemoteMessage) {
        /* The content of the message is not read. */
        if (PairingStore.all(this).isNotEmpty()) ChannelService.start(this)
    }

    override fun onNewToken(token: String) {
        val pairings = PairingStore.all(this)
        // Network calls leave the callback thread; a failure for one PC does not stop the others.
        thread { pairings.forEach { runCatching { Api.updateFcm(it, token) } } }
    }
}
