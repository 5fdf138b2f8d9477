package it.protime.deskmanager

import com.journeyapps.barcodescanner.CaptureActivity

/** The QR capture screen, declared in the app's manifest. */
class Scan : CaptureActivity()
