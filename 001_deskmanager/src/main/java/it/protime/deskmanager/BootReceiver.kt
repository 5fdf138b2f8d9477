package it.protime.deskmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// After a reboot, resume only if there is at least one pairing: with no pairings,
// the service has nothing to serve.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (i.action == Intent.ACTION_BOOT_COMPLETED && PairingStore.all(c).isNotEmpty()) {
            ChannelService.start(c)
        }
    }
}
