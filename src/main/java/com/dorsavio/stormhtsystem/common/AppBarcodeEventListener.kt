/*
 * Callbacks reporting decode start, decode timeout and the list of decoded barcodes.
 */
package com.dorsavio.stormhtsystem.common

interface AppBarcodeEventListener{
    fun onDecodeStart()
    fun onDecodeTimeout()
    fun onReadData(barcodeData: List<AppBarcodeData>)
}
