/*
 * Fetches the Firebase Messaging token, suspending until it is ready; any failure returns null.
 */
package it.protime.deskmanager.ui

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.tasks.await

internal class FcmTokenFetcher {
    suspend fun invoke(): String? {
        return runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
    }

}
