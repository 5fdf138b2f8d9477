package it.protime.deskmanager

import android.app.KeyguardManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Asks the user to confirm an action with biometrics (weak) or the screen lock (device
 * credential).
 */
object Unlock {
    /** @param outcome true=confirmed or no security configured, false=rejected. */
    fun ask(a: FragmentActivity, reason: String, outcome: (Boolean) -> Unit) {
        val km = a.getSystemService(KeyguardManager::class.java)
        // No secure lock also means no enrolled biometrics, so there is nothing to prompt with.
        if (!km.isDeviceSecure) {
            /* No fingerprint, no lock screen: there is nothing to verify with, so the action
               proceeds. */
            outcome(true); return
        }
        val prompt = BiometricPrompt(
            a, ContextCompat.getMainExecutor(a),
            object : BiometricPrompt.AuthenticationCallback() {
                // Only success and error call outcome: a single unrecognised fingerprint leaves
                // the prompt open for another try, and a user cancel arrives as an error, giving
                // false.
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = outcome(true)
                override fun onAuthenticationError(code: Int, s: CharSequence) = outcome(false)
            },
        )
        // With DEVICE_CREDENTIAL allowed, no negative button may be set; the screen lock is the
        // fallback.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(reason)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build(),
        )
    }
}
