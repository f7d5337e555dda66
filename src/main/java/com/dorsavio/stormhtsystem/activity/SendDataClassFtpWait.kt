/*
 * Shows the progress dialog, runs sendDataProcess on the IO dispatcher, then dismisses the dialog.
 */
package com.dorsavio.stormhtsystem.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SendDataClass.ftpwait(btnNo: Int, dataName: String) {
    try {
        progressDialog.show(supportFragmentManager, "dialog")
        withContext(Dispatchers.IO) {
            sendDataProcess(btnNo, dataName)
        }
    } finally {
        progressDialog.dismiss()
    }
}
