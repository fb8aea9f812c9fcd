/*
 * Launches LoginActivity through a compose rule under Robolectric and asserts that two login nodes
 * are displayed.
 */
package com.TelnoNor.ElTriunfo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// El arranque: LoginActivity (launcher) muestra el campo de usuario y el botón INGRESAR.
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule(order = 0)
    val despachador = RearmarDespachadorCompose()

    @get:Rule(order = 1)
    val regla = createAndroidComposeRule<LoginActivity>()

    @Test
    fun loginMuestraUsuarioEIngresar() {
        // The node must be editable and contain the text Usuario, so a plain label with that text
        // alone does not match.
        regla.onNode(hasSetTextAction() and hasText("Usuario")).assertIsDisplayed()
        regla.onNodeWithText("INGRESAR").assertIsDisplayed()
    }
}
