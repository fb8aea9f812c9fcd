/*
 * Chooses a Material 3 color scheme and passes it to MaterialTheme for the given content, so every
 * composable inside reads these colors through MaterialTheme.
 */
package com.TelnoNor.ElTriunfo.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.TelnoNor.ElTriunfo.R

// Tema de la app: los colores de res/values/colors.xml; en Android 12+ los del sistema si dynamicColor.
@Composable
fun ELTRIUNFOTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The context is only needed by the dynamic schemes, which take their colors from the device.
    val context = LocalContext.current
    val colorScheme = when {
        // Branch order matters: dynamicColor defaults to true, so on API 31 and up the
        // resource-based schemes below are used only when a caller passes dynamicColor = false.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        // The dark scheme sets only primary, secondary and tertiary, leaving every other role at
        // the Material default; the light scheme also fixes background and onBackground.
        darkTheme -> darkColorScheme(
            primary = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            tertiary = colorResource(R.color.azul_triunfo)
        )
        else -> lightColorScheme(
            primary = colorResource(R.color.azul_triunfo),
            secondary = colorResource(R.color.teal_700),
            tertiary = colorResource(R.color.purple_500),
            background = colorResource(R.color.white),
            onBackground = colorResource(R.color.black)
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
