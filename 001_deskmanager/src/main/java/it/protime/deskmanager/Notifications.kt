package it.protime.deskmanager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

/**
 * The app's notifications: the service's ongoing one and one per request of the PC. Every button
 * carries "pc", "id" and "notification", which ActionsReceiver reads.
 */
object Notifications {
    private const val SERVICE = "service"
    private const val ALERTS = "alerts"
    private const val APPROVALS = "approvals"
    private const val QUESTIONS = "questions"
    private const val FILES = "files"
    private const val UPLOADS = "uploads"

    fun createChannels(c: Context) {
        val low = NotificationManager.IMPORTANCE_LOW
        val high = NotificationManager.IMPORTANCE_HIGH
        c.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            NotificationChannel(SERVICE, c.getString(R.string.channel_name), low),
            NotificationChannel(ALERTS, c.getString(R.string.alerts_channel), high),
            NotificationChannel(APPROVALS, c.getString(R.string.approvals_channel), high),
            NotificationChannel(QUESTIONS, c.getString(R.string.questions_channel), high),
            NotificationChannel(FILES, c.getString(R.string.file_channel), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(UPLOADS, c.getString(R.string.uploads_channel), low),
        ))
    }

    fun questionId(id: String) = "question:$id".hashCode()
    fun approvalId(id: String) = "approval:$id".hashCode()

    fun service(c: Context, label: String, connected: Boolean): Notification =
        builder(c, SERVICE, c.getString(R.string.app_name),
            c.getString(if (connected) R.string.notification_connected else R.string.notification_waiting, label))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .build()

    fun updateService(c: Context, label: String, connected: Boolean) = post(c, 1, service(c, label, connected))

    fun alert(c: Context, a: Pairing, title: String, text: String) =
        post(c, "alert:${a.id}:$title:$text".hashCode(), builder(c, ALERTS, title.ifEmpty { a.pc }, text).build())

    fun text(c: Context, a: Pairing, id: String, title: String, text: String) {
        val nid = "text:$id".hashCode()
        post(c, nid, builder(c, ALERTS, title.ifEmpty { c.getString(R.string.text_from_pc, a.pc) }, text)
            .addAction(0, c.getString(R.string.copy), action(c, ActionsReceiver.COPY, a, id, nid) {
                putExtra(ActionsReceiver.TEXT, text)
            })
            .build())
    }

    fun file(c: Context, a: Pairing, id: String, name: String, size: Long) {
        val nid = "file:$id".hashCode()
        val text = if (size >= 0) "$name (${Formatter.formatShortFileSize(c, size)})" else name
        post(c, nid, builder(c, FILES, c.getString(R.string.file_from_pc, a.pc), text)
            .addAction(R.drawable.ic_download, c.getString(R.string.download),
                action(c, ActionsReceiver.DOWNLOAD, a, id, nid) { putExtra("name", name) })
            .build())
    }

    fun question(c: Context, a: Pairing, id: String, text: String, options: List<String>) {
        val nid = questionId(id)
        val b = builder(c, QUESTIONS, c.getString(R.string.question_title, a.pc), text)
        for (option in options) {
            b.addAction(0, option, action(c, ActionsReceiver.REPLY, a, id, nid, option) { putExtra("answer", option) })
        }
        val typed = RemoteInput.Builder("text").setLabel(c.getString(R.string.reply)).build()
        b.addAction(NotificationCompat.Action.Builder(0, c.getString(R.string.other),
            action(c, ActionsReceiver.REPLY, a, id, nid, mutable = true)).addRemoteInput(typed).build())
        post(c, nid, b.build())
    }

    fun approval(c: Context, a: Pairing, id: String, operation: String, command: String, expires: Long) {
        val nid = approvalId(id)
        val b = builder(c, APPROVALS, c.getString(R.string.approve_title, a.pc, operation), command)
            .addAction(0, c.getString(R.string.approve), action(c, ActionsReceiver.APPROVE, a, id, nid))
            .addAction(0, c.getString(R.string.deny), action(c, ActionsReceiver.DENY, a, id, nid))
        // The request stays, after its expiry, to be answered late.
        if (expires > 0) b.setWhen(expires).setShowWhen(true)
        post(c, nid, b.build())
    }

    fun sendLocation(c: Context, a: Pairing, id: String, text: String) {
        val nid = questionId(id)
        val share = Intent(c, LocationActivity::class.java).putExtra("pc", a.id).putExtra("id", id)
        post(c, nid, builder(c, QUESTIONS, c.getString(R.string.location_title, a.pc), text)
            .addAction(0, c.getString(R.string.share_location), PendingIntent.getActivity(c, nid, share,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, c.getString(R.string.do_not_share), action(c, ActionsReceiver.DONT_SHARE, a, id, nid))
            .build())
    }

    fun sms(c: Context, a: Pairing, id: String, number: String, message: String) {
        val nid = "sms:$id".hashCode()
        val send = Intent(c, SmsSendActivity::class.java).putExtra("pc", a.id).putExtra("id", id)
            .putExtra("number", number).putExtra("message", message).putExtra("notification", nid)
        post(c, nid, builder(c, APPROVALS, c.getString(R.string.sms_title, a.pc, number), message)
            .addAction(0, c.getString(R.string.sms_send), PendingIntent.getActivity(c, nid, send,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, c.getString(R.string.sms_deny), action(c, ActionsReceiver.SMS_DENY, a, id, nid))
            .build())
    }

    fun cancel(c: Context, nid: Int) = NotificationManagerCompat.from(c).cancel(nid)

    /** The outcome of a button, in place of the request it answered. */
    fun approvalOutcome(c: Context, nid: Int, text: String) =
        post(c, nid, builder(c, APPROVALS, c.getString(R.string.app_name), text).build())

    fun notPaired(c: Context, pcName: String) =
        post(c, "not_paired:$pcName".hashCode(),
            builder(c, ALERTS, c.getString(R.string.app_name), c.getString(R.string.not_paired, pcName)).build())

    /** The uploads' notification: ongoing while they run, then their outcome. */
    fun sending(c: Context, text: String, ongoing: Boolean) =
        post(c, 2, builder(c, UPLOADS, c.getString(R.string.share_label), text)
            .setOngoing(ongoing).setProgress(0, 0, ongoing).build())

    private fun builder(c: Context, channel: String, title: String, text: String) =
        NotificationCompat.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(ContextCompat.getColor(c, R.color.accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)

    private fun action(
        c: Context, action: String, a: Pairing, id: String, nid: Int, tag: String = "",
        mutable: Boolean = false, extras: Intent.() -> Unit = {},
    ): PendingIntent {
        val i = Intent(c, ActionsReceiver::class.java).setAction(action)
            .putExtra("pc", a.id).putExtra("id", id).putExtra("notification", nid).apply(extras)
        // A typed reply needs a mutable intent, which the system fills with the text.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(c, "$action:$nid:$tag".hashCode(), i, flags)
    }

    /** Without the notification permission nothing is shown, and nothing fails. */
    private fun post(c: Context, nid: Int, n: Notification) {
        runCatching { NotificationManagerCompat.from(c).notify(nid, n) }
    }
}
