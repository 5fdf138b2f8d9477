package it.protime.deskmanager

import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import androidx.fragment.app.FragmentActivity
import kotlin.concurrent.thread

/** The Send button of an SMS request: after the unlock, sends the message and reports to the PC. */
class SmsSendActivity : FragmentActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val p = PairingStore.find(this, intent.getStringExtra("pc")) ?: return finish()
        val id = intent.getStringExtra("id") ?: return finish()
        val number = intent.getStringExtra("number").orEmpty()
        val message = intent.getStringExtra("message").orEmpty()
        val notification = intent.getIntExtra("notification", 0)
        // A refused unlock sends nothing and leaves the request in place.
        Unlock.ask(this, getString(R.string.sms_unlock)) { unlocked ->
            if (unlocked) {
                val error = runCatching {
                    // Android 12 serves it as a system service; earlier versions give the default one.
                    val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getSystemService(SmsManager::class.java)
                        else @Suppress("DEPRECATION") SmsManager.getDefault()
                    sms.sendMultipartTextMessage(number, null, sms.divideMessage(message), null, null)
                }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
                thread {
                    runCatching { Api.sms(p, id, if (error == null) "SMS sent to $number" else null, error) }
                }
                Notifications.approvalOutcome(this, notification,
                    if (error == null) getString(R.string.sms_sent) else getString(R.string.sms_not_sent, error))
            }
            finish()
        }
    }
}
