package it.protime.deskmanager.ui

import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import it.protime.deskmanager.Sms

/** Once confirmed, enables the given SMS kind and asks for its permission. */
internal class SmsSetCallback(
    private val view: WebView,
    private val kind: String,
    private val act: FragmentActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Declining leaves the stored setting untouched; this callback only ever turns a kind on.
        if (enabled) {
            Sms.setEnabled(view.context, kind, true)
            Sms.askPermission(act, kind)
        }
    }
}
