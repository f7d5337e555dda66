package com.dorsavio.stormhtsystem.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface CMNDEFDao {
    @Query("SELECT EXISTS(SELECT 1 FROM TOKSK)")
    suspend fun getTokskExist(): Boolean

    @Query("SELECT ROWID, REGNO, YTIDATE, AITSKNM, CFMFLG, 0 AS SELFLG FROM NYKYTI WHERE GYMNO = :gymno AND OWNCD1 = :owncd0 AND OWNCD2 = :owncd1 ORDER BY REGNO")
    fun getKpnYoteiList(gymno: String, owncd0: String, owncd1: String): LiveData<List<NykYtiListRec>>
}
