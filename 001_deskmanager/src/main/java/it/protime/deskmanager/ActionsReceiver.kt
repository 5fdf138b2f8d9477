package it.protime.deskmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlin.concurrent.thread

/**
 * Handles the buttons of the app's notifications. Network calls run off the main thread, and
 * goAsync() keeps the receiver alive until they finish.
 */
class ActionsReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val pairing = PairingStore.find(c, i.getStringExtra("pc")) ?: return
        val notificationId = i.getIntExtra("notification", 0)

        // Replaces the tray notification with the outcome text.
        fun settle(text: String) = Notifications.approvalOutcome(c, notificationId, text)

        when (i.action) {
            APPROVE, DENY -> {
                val approve = i.action == APPROVE
                val id = i.getStringExtra("id") ?: return
                val pending = goAsync()
                thread {
                    val outcome = try {
                        val late = Api.decide(pairing, id, approve)
                        c.getString(
                            when {
                                !approve -> R.string.declined
                                late -> R.string.approved_late
                                else -> R.string.approved
                            },
                        )
                    } catch (e: Rejected) {
                        if (e.code == 410) c.getString(R.string.no_longer_open) else e.message ?: ""
                    } catch (e: Exception) {
                        c.getString(R.string.network_error)
                    }
                    settle(outcome)
                    pending.finish()
                }
            }
            COPY -> i.getStringExtra(TEXT)?.let {
                Clipboard.copy(c, it)
                settle(c.getString(R.string.copied))
            }
            DOWNLOAD -> {
                Downloader.download(c, pairing, "/phone/file/" + i.getStringExtra("id"), i.getStringExtra("name") ?: "file")
                Notifications.cancel(c, notificationId)
            }
            REPLY -> {
                val id = i.getStringExtra("id") ?: return
                // An explicit answer extra wins; otherwise the text typed into the notification is used.
                val text = i.getStringExtra("answer") ?: RemoteInput.getResultsFromIntent(i)
                    ?.getCharSequence("text")?.toString()?.trim()
                if (text.isNullOrEmpty()) return
                val pending = goAsync()
                thread {
                    val outcome = try {
                        Api.reply(pairing, id, text)
                        c.getString(R.string.reply_sent, text)
                    } catch (e: Rejected) {
                        when (e.code) {
                            409 -> c.getString(R.string.already_answered)
                            410 -> c.getString(R.string.no_longer_open)
                            else -> e.message ?: ""
                        }
                    } catch (e: Exception) {
                        c.getString(R.string.network_error)
                    }
                    settle(outcome)
                    pending.finish()
                }
            }
            DONT_SHARE -> {
                val id = i.getStringExtra("id") ?: return
                val pending = goAsync()
                thread {
                    runCatching { Api.sendLocation(pairing, id, null, null) }
                    settle(c.getString(R.string.location_declined))
                    pending.finish()
                }
            }
            SMS_DENY -> {
                val id = i.getStringExtra("id") ?: return
                val pending = goAsync()
                thread {
                    runCatching { Api.sms(pairing, id, "The user declined: the SMS was not sent.", null) }
                    settle(c.getString(R.string.sms_denied))
                    pending.finish()
                }
            }
        }
    }

    companion object {
        const val APPROVE = "it.protime.deskmanager.APPROVE"
        const val DENY = "it.protime.deskmanager.DENY"
        const val DOWNLOAD = "it.protime.deskmanager.DOWNLOAD"
        const val COPY = "it.protime.deskmanager.COPY"
        const val REPLY = "it.protime.deskmanager.REPLY"
        const val SMS_DENY = "it.protime.deskmanager.SMS_DENY"
        const val DONT_SHARE = "it.protime.deskmanager.DONT_SHARE"
        const val TEXT = "text"
    }
}
