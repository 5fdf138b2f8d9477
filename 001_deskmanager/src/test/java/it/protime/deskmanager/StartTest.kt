/*
 * Launches MainActivity from the manifest with no pairing and checks the start-up work: the six
 * notification channels, the uncaught exception handler from Crash, the welcome screen's texts and
 * a logo drawable with a real width.
 */
package it.protime.deskmanager

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts from its manifest; with no PC paired the welcome screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheWelcomeScreen() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("service", "alerts", "approvals", "questions", "files", "uploads"), channels.toSet())
        // The handler's class name only has to start with Crash's name, so a nested or anonymous
        // class inside Crash also passes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(Crash::class.java.name))
        for (text in listOf(R.string.app_name, R.string.welcome_subtitle, R.string.f1_title, R.string.f2_text,
            R.string.f3_title, R.string.scan, R.string.where_qr)) {
            compose.onNodeWithText(app.getString(text)).assertExists()
        }
        assertTrue(app.getDrawable(R.drawable.logo)!!.intrinsicWidth > 0)
    }
}
