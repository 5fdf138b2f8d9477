package it.protime.deskmanager.ui

import android.webkit.WebView
import org.json.JSONObject

/**
 * Reports back to the PC page whether the phone actually unlocked.
 */
internal class UnlockResultCallback(
    private val view: WebView,
    private val name: String,
) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        // JSONObject.quote turns name into a valid JS string literal; the Boolean prints as
        // true/false.
        view.evaluateJavascript("unlockResult(${JSONObject.quote(name)},$unlocked)", null)
    }
}
