package com.dorsavio.stormhtsystem.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CMNDEFDao {
    @Query("SELECT EXISTS(SELECT 1 FROM TOKSK)")
    suspend fun getTokskExist(): Boolean

    @Query("SELECT ROWID, REGNO, YTIDATE, AITSKNM, CFMFLG, 0 AS SELFLG FROM NYKYTI WHERE GYMNO = :gymno AND OWNCD1 = :owncd0 AND OWNCD2 = :owncd1 ORDER BY REGNO")
    fun getKpnYoteiList(gymno: String, owncd0: String, owncd1: String): LiveData<List<NykYtiListRec>>

    // マスタ受信
    @Query("DELETE FROM TOKSK") suspend fun deleteTOKSK()
    @Query("DELETE FROM PDSHOM") suspend fun deletePDSHOM()
    @Query("DELETE FROM NYKYTI") suspend fun deleteNYKYTI()
    @Query("DELETE FROM NYKYTIMEI") suspend fun deleteNYKYTIMEI()
    @Insert suspend fun insertTOKSK(rows: List<TOKSK>)
    @Insert suspend fun insertPDSHOM(rows: List<PDSHOM>)
    @Insert suspend fun insertNYKYTI(rows: List<NYKYTI>)
    @Insert suspend fun insertNYKYTIMEI(rows: List<NYKYTIMEI>)

    // 受信したマスタで全件を置き換える
    @Transaction
    suspend fun replaceMasters(toksk: List<TOKSK>, pdshom: List<PDSHOM>, nykyti: List<NYKYTI>, nykytimei: List<NYKYTIMEI>) {
        deleteTOKSK()
        deletePDSHOM()
        deleteNYKYTI()
        deleteNYKYTIMEI()
        insertTOKSK(toksk)
        insertPDSHOM(pdshom)
        insertNYKYTI(nykyti)
        insertNYKYTIMEI(nykytimei)
    }

    // ---- 商品登録・検品（ShohinRegistClass） ----

    // ---- 送信・削除（SendDataClass, DeleteDataClass） ----
}
