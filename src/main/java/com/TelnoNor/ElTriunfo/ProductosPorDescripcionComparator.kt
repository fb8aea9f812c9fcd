/*
 * Orders products by descripcion using compareValues, which places nulls first.
 */
package com.TelnoNor.ElTriunfo

import com.TelnoNor.ElTriunfo.network.ProductoResponse

class ProductosPorDescripcionComparator : Comparator<ProductoResponse> {
    override fun compare(a: ProductoResponse, b: ProductoResponse): Int {
        return compareValues(a.descripcion, b.descripcion)
    }
}
