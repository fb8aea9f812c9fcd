/*
 * Orders products by descripcion using natural, case-sensitive String order.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.ProductoResponse

private class MovimientoMaterialSortedByComparator : Comparator<ProductoResponse> {
    override fun compare(a: ProductoResponse, b: ProductoResponse): Int =
        compareValues(a.descripcion, b.descripcion)
}
