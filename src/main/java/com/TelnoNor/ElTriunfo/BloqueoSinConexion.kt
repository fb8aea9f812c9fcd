package com.TelnoNor.ElTriunfo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.TelnoNor.ElTriunfo.network.SucursalActiva

import kotlinx.coroutines.delay

// Cada cuánto se vuelve a comprobar el servidor de la sucursal activa.
private const val INTERVALO_REVISION_SERVIDOR_MS = 10_000L

/**
 * Bloqueo a pantalla completa mientras el servidor de la sucursal activa no responde. Se comprueba al
 * iniciar y luego periódicamente; el bloqueo se quita solo en cuanto el servidor vuelve a contestar.
 */
@Composable
fun BloqueoSinConexion() {
    val disponible = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        while (true) {
            disponible.value = servidorDisponible()
            delay(INTERVALO_REVISION_SERVIDOR_MS)
        }
    }
    if (disponible.value) return
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xF2041E3A))
            // Consume los toques para que el panel de abajo no responda mientras no hay conexión.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(R.raw.imagen_sinconexion),
                contentDescription = "Sin conexión",
                modifier = Modifier.size(180.dp)
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Sin conexión con el servidor de ${SucursalActiva.actual.nombre}",
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Text(
                "Conéctate a la red de la sucursal. Esta pantalla se quita sola cuando el servidor responda.",
                color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, textAlign = TextAlign.Center
            )
        }
    }
}
