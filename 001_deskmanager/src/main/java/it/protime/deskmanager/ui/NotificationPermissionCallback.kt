package it.protime.deskmanager.ui

private object NotificationPermissionCallback : (Boolean) -> Unit {
    /**
     * Granted or denied, nothing changes, so both outcomes behave alike.
     */
    override fun invoke(granted: Boolean) {
        // The result is not used.
    }

}
