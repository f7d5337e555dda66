/*
 * Function object that, on each call, builds a new myDBViewModelFactory around the repository held
 * by the owner's application.
 */
package com.dorsavio.stormhtsystem.activity

import androidx.lifecycle.ViewModelProvider

import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory

internal class InitialDataViewModelFactoryProvider(
    private val owner: SendDataClass,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // The cast throws ClassCastException if the application is not a StormHTApplication.
        val repository = (owner.application as StormHTApplication).repository
        return myDBViewModelFactory(repository)
    }
}
