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

    // 取引先（作業者入力の相手先チェック）
    @Query("SELECT * FROM TOKSK WHERE TOKCD = :tokcd")
    suspend fun getToksk(tokcd: String): TOKSK?

    // 商品（バーコード上段・下段。下段が空なら上段だけで探す）
    @Query("SELECT * FROM PDSHOM WHERE BARCD1 = :barcd1 AND (:barcd2 = '' OR BARCD2 = :barcd2) ORDER BY SHOCD LIMIT 1")
    suspend fun getPdshom(barcd1: String, barcd2: String): PDSHOM?

    // 商品登録（未送信データに１行）
    @Insert suspend fun insertSNDDAT(row: SNDDAT)

    // ---- 送信・削除（SendDataClass, DeleteDataClass） ----

    // 未送信データのある業務番号
    @Query("SELECT DISTINCT GYMNO FROM SNDDAT")
    suspend fun getSndDatGymno(): List<String>

    @Query("SELECT * FROM SNDDAT WHERE GYMNO IN (:gymno) ORDER BY ROWID")
    suspend fun getSndDat(gymno: List<String>): List<SNDDAT>

    @Query("DELETE FROM SNDDAT WHERE GYMNO IN (:gymno)")
    suspend fun deleteSndDat(gymno: List<String>)
}
