/*
 * Declares the Room database over the five entity tables and hands out its one DAO, through which
 * the repository reaches all of them.
 */
package com.dorsavio.stormhtsystem.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * アプリのデータベース（受信したマスタと登録データ）
 */
@Database(entities = [TOKSK::class, PDSHOM::class, NYKYTI::class, NYKYTIMEI::class, SNDDAT::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun CMNDEFDao(): CMNDEFDao

    companion object {
        /**
         * Each call builds a new instance on the application context, so callers share one by
         * keeping the returned instance.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "stormht_database").build()
    }
}
