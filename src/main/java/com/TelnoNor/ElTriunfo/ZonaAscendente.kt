package com.TelnoNor.ElTriunfo

import kotlin.comparisons.compareValues

// Ordena los reportes por zona, de menor a mayor.
class ZonaAscendente : Comparator<ReporteConteoZona> {
    /**
     * Null zones sort first, since compareValues puts null before any value.
     */
    override fun compare(a: ReporteConteoZona, b: ReporteConteoZona): Int =
        compareValues(a.zona, b.zona)
}
