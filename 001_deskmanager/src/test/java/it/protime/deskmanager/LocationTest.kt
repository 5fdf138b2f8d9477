/*
 * Drives LocationActivity through one position request that the Office PC queues by command, with
 * its id taken from the reply. Each pass first sets Robolectric's permissions and location
 * providers, then launches the activity and waits for the toast it shows. The passes run in a
 * fixed order because they share one request id, so the last pass only holds once an earlier fix
 * has answered that id.
 */
package it.protime.deskmanager

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A position asked by the PC. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Builds and sets up a new LocationActivity on each call, so every pass makes its own
     * permission request and location listener.
     */
    private fun share(p: Pairing, id: String) = Robolectric.buildActivity(LocationActivity::class.java,
        Intent(app, LocationActivity::class.java).putExtra("pc", p.id).putExtra("id", id)).setup().get()

    /**
     * Polls through waitFor, idling the main looper between checks, until the latest toast equals
     * the resource's text.
     */
    private fun toast(id: Int) = waitFor(app.getString(id)) { ShadowToast.getTextOfLatestToast() == app.getString(id) }

    @Test fun aFixGoesToThePcAndFailuresAreTold() {
        val p = pair(Pcs.office)
        // Takes the first "id":"…" pair in the command reply; a reply holding "id":"r7" yields r7,
        // which later keys Pcs.office.requests.
        val id = Pcs.office.command("position Where?").substringAfter("\"id\":\"").substringBefore('"')
        val denied = share(p, id)
        val asked = shadowOf(denied).lastRequestedPermission
        // Answers each requested permission with -1, the denied result, for however many
        // permissions were asked.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        toast(R.string.location_permission_denied)

        // Coarse location alone is granted; with all three providers switched off, the activity
        // has no source for a fix.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for (provider in listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            lm.setProviderEnabled(provider, false)
        }
        share(p, id)
        toast(R.string.location_unavailable)

        // Turning only GPS back on lets the next launch register for a fix, and simulateLocation
        // then delivers one.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        share(p, id)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5; longitude = 9.2; accuracy = 12f })
        toast(R.string.location_sent)
        val fix = Pcs.office.requests[id]!!.answer!!
        assertEquals(45.5, fix.getDouble("lat"), 0.0)
        assertEquals(9.2, fix.getDouble("lon"), 0.0)

        // The same id was already answered by the fix above, and this pass expects the activity to
        // report the request as no longer open.
        share(p, id)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0 })
        toast(R.string.no_longer_open)
    }
}
