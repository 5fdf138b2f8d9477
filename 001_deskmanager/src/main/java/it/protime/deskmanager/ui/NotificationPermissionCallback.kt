package it.protime.deskmanager.ui

internal object NotificationPermissionCallback : (Boolean) -> Unit {
    /**
     * Granted or denied, nothing changes, so both outcomes behave alike.
     */
    override fun invoke(granted: Boolean) {
        // The result is not used.
    }

}
