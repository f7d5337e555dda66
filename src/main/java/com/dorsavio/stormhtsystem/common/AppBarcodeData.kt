/*
 * Holds one decoded barcode's text and its numeric type code.
 */
package com.dorsavio.stormhtsystem.common

data class AppBarcodeData(
    var data: String? = null,
    var type: Int? = null
)
