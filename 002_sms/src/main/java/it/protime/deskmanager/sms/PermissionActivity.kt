/*
 * Sets no layout: onCreate opens the system permission dialog, and the result callback closes the
 * activity.
 */
package it.protime.deskmanager.sms

import android.Manifest
import android.app.Activity
import android.os.Bundle

/** The plugin's permission screen: asks READ_SMS, then closes. */
class PermissionActivity : Activity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        requestPermissions(arrayOf(Manifest.permission.READ_SMS), 1)
    }

    /**
     * The activity finishes whether the permission was granted or denied, and grantResults are not
     * read.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        finish()
}
