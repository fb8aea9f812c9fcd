package com.TelnoNor.ElTriunfo

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class DisposeEscaner(
    private val barcodeScanner: BarcodeScanner,
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {
    // Releases the scanner and stops the camera analysis thread
    override fun dispose() {
        barcodeScanner.close()
        // shutdown refuses new analysis tasks but lets queued ones finish, and returns without
        // waiting for them.
        cameraExecutor.shutdown()
    }
}
