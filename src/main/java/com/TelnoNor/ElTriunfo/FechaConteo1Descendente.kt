package com.TelnoNor.ElTriunfo

// Desempata el orden previo por fecha del conteo 1, de la más reciente a la más antigua.
class FechaConteo1Descendente(
    private val previo: Comparator<ReporteConteoZona>,
) : Comparator<ReporteConteoZona> {
    /**
     * Arguments are swapped in the tie-break to put the newest first; null dates go last.
     */
    override fun compare(a: ReporteConteoZona, b: ReporteConteoZona): Int {
        val previousCompare = previo.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(b.fechaConteo1, a.fechaConteo1)
    }
}
