package it.protime.deskmanager.sms

// Declared permission in the manifest: only the DeskManager app can obtain it.
const val PLUGIN_PERMISSION = "it.protime.deskmanager.permission.SMS_PLUGIN"
