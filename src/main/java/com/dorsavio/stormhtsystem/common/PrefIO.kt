/*
 * Reads and writes settings by key in the default SharedPreferences; each read returns the given
 * default when the key is absent.
 */
package com.dorsavio.stormhtsystem.common

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * 設定の読み書き（アプリ既定の SharedPreferences。設定画面と同じ保存先）
 */
class PrefIO {
    fun readSettingS(ctx: Context, key: String, def: String): String =
        PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def) ?: def

    fun readSettingB(ctx: Context, key: String, def: Boolean): Boolean =
        PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, def)

    // 数値の設定は設定画面が文字列で保存する
    fun readSettingI(ctx: Context, key: String, def: Int): Int =
        PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null)?.toIntOrNull() ?: def

    fun writeSettingS(ctx: Context, key: String, value: String) {
        // commit writes synchronously, so the calling thread waits until the value is stored.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit()
    }
}
