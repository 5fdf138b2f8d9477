/*
 * Zero-argument callback that opens the barcode scanner through an activity result launcher. The
 * scan result arrives through the launcher's own callback, not from invoke.
 */
package it.protime.deskmanager.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import it.protime.deskmanager.R
import it.protime.deskmanager.Scan

internal class ScanAction(
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Accepts only QR codes, shows the localized scan_prompt, turns off the beep, locks the
        // orientation and uses the app's Scan activity as the capture screen.
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt(context.getString(R.string.scan_prompt))
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setCaptureActivity(Scan::class.java)
        )
    }

}
