/*
 * Prints the login screen's texts and saves a screenshot. A compose rule launches LoginActivity;
 * the test waits for idle, reads the unmerged semantics tree, then copies the window pixels into a
 * bitmap and writes a PNG.
 */
package com.TelnoNor.ElTriunfo

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Orden de arranque del README (scripts/arrancar.sh): abre LoginActivity bajo Robolectric, imprime los
// textos de la pantalla y guarda una captura PNG. No es una prueba: surefire solo la corre con -Dtest=ArrancarApp.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArrancarApp {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = createAndroidComposeRule<LoginActivity>()

    @Test
    fun arrancar() {
        regla.waitForIdle()
        // The unmerged tree lists texts separately even when a parent merges its children; a node
        // qualifies with either Text or EditableText.
        val nodos = regla.onAllNodes(SemanticsMatcher("con texto") {
            it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.EditableText) != null
        }, useUnmergedTree = true).fetchSemanticsNodes()
        println("=== Pantalla: ${regla.activity.javaClass.simpleName} ===")
        for (nodo in nodos) {
            // Field contents are printed with a [campo] prefix, and blank strings are dropped.
            val textos = nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[campo] $it" })
            textos.filter { it.isNotBlank() }.forEach { println(it) }
        }
        val ventana = regla.activity.window
        // The bitmap takes the decor view's width and height in ARGB_8888; NATIVE graphics mode
        // lets PixelCopy produce real pixels under Robolectric.
        val captura = Bitmap.createBitmap(ventana.decorView.width, ventana.decorView.height, Bitmap.Config.ARGB_8888)
        // The callback is an empty lambda posted to the main looper; idling that looper lets the
        // copy run before the bitmap is compressed.
        PixelCopy.request(ventana, captura, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The path comes from the eltriunfo.captura system property, else pantalla-login.png
        // relative to the working directory; missing parent folders are created.
        val archivo = File(System.getProperty("eltriunfo.captura", "pantalla-login.png"))
        archivo.absoluteFile.parentFile.mkdirs()
        archivo.outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Captura: ${archivo.absolutePath} ===")
    }
}
