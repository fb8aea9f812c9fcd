package com.TelnoNor.ElTriunfo

/**
 * Private, so only code in this file can use it.
 */
private data class VersionDisponible(
    val versionName: String,
    val apk: String,
    val notas: String,
    val obligatoria: Boolean
)
