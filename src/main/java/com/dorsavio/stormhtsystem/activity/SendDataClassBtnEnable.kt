/*
 * Suspending extension that only runs initialData and returns its result.
 */
package com.dorsavio.stormhtsystem.activity

internal suspend fun SendDataClass.btnEnable() = initialData()
