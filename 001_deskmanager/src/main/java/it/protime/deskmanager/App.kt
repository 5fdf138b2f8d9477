/*
 * Creates the notification channels, then installs crash recording and reporting, when the
 * application process starts.
 */
package it.protime.deskmanager

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        Crash.install(this)
    }
}
