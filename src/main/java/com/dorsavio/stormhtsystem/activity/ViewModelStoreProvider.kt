/*
 * Function object that returns the activity's view model store, reading it from the activity at
 * each call.
 */
package com.dorsavio.stormhtsystem.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
