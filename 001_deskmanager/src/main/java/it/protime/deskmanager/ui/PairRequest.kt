/*
 * Holds one pairing request and sends it through Api.pair with phoneName() and the optional FCM
 * token.
 */
package it.protime.deskmanager.ui

import it.protime.deskmanager.Api
import it.protime.deskmanager.Pairing

internal class PairRequest(
    private val url: String,
    private val code: String,
    private val fcm: String?,
) {
    suspend fun invoke(): Pairing {
        return Api.pair(url, code, phoneName(), fcm)
    }

}
