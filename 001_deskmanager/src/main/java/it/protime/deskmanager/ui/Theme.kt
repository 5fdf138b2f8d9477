/*
 * Builds light and dark Material 3 color schemes and a theme wrapper that picks one from the
 * system dark-mode setting. Roles not listed keep the defaults from lightColorScheme and
 * darkColorScheme.
 */
package it.protime.deskmanager.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Overrides only these roles; any other Material role, such as secondary, keeps the library's
 * light default.
 */
private val Light = lightColorScheme(
    primary = Color(0xFFB5722E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE3CC),
    onPrimaryContainer = Color(0xFF3A1F04),
    background = Color(0xFFF6F7F9),
    onBackground = Color(0xFF14161A),
    surface = Color.White,
    onSurface = Color(0xFF14161A),
    surfaceVariant = Color(0xFFEEF0F3),
    onSurfaceVariant = Color(0xFF5C6370),
    error = Color(0xFFC0392B),
    errorContainer = Color(0xFFFDE4E1),
    onErrorContainer = Color(0xFF5C120A),
    outline = Color(0xFFD5D9DF),
    outlineVariant = Color(0xFFE6E9ED),
)

/**
 * Overrides the same roles as Light, so a mode switch changes their values but never which roles
 * are customized.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFE0A160),
    onPrimary = Color(0xFF2A1700),
    primaryContainer = Color(0xFF4A2F12),
    onPrimaryContainer = Color(0xFFFFDCC0),
    background = Color(0xFF121417),
    onBackground = Color(0xFFECEEF1),
    surface = Color(0xFF1C1F24),
    onSurface = Color(0xFFECEEF1),
    surfaceVariant = Color(0xFF252931),
    onSurfaceVariant = Color(0xFF9AA1AB),
    error = Color(0xFFE5675A),
    errorContainer = Color(0xFF4A1B16),
    onErrorContainer = Color(0xFFFFDAD5),
    outline = Color(0xFF353A43),
    outlineVariant = Color(0xFF2A2E35),
)

/**
 * Green exposed as a plain Compose [Color], outside the Material color roles.
 */
val Green = Color(0xFF2E9E5B)
/**
 * Wraps content in MaterialTheme. isSystemInDarkTheme is read during composition, so the chosen
 * scheme follows the system setting when it changes. Green is not part of either scheme and does
 * not change with the mode.
 */
@Composable
fun DeskManagerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}
