package com.TelnoNor.ElTriunfo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZzDepurarTest {
    @get:Rule
    val regla = createEmptyComposeRule()

    @Test
    fun depurar() {
        prepararAdmin()
        abrirPanel().use {
            regla.esperar("Luis Mena")
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            regla.onNodeWithText("Luis Mena").performClick()
            regla.esperar("Nuevo administrador")
            val n = regla.onAllNodes(isRoot()).fetchSemanticsNodes().size
            repeat(n) { println("DEPURAR\n" + regla.onAllNodes(isRoot())[it].printToString()) }
        }
    }
}
