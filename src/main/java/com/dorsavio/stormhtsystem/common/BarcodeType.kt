/*
 * Maps barcode symbologies to integer ids; fromId returns null for an unlisted id such as 3.
 */
package com.dorsavio.stormhtsystem.common

enum class BarcodeType(val id: Int){
    UPC_A(8),
    UPC_E(9),
    EAN8(10),
    EAN13(11),
    CODE39(1),
    NW7(2),
    ;

    companion object {
        fun fromId(id: Int): BarcodeType? {
            return values().firstOrNull { it.id == id }
        }
    }
}
