/*
 * Defines the queries run against the local tables. Master data is replaced wholesale by
 * replaceMasters; registration and inspection read the masters and write SNDDAT rows; sending
 * reads SNDDAT by business number and then deletes it. getPdshom treats an empty lower barcode as
 * a wildcard, so ("4901", "") matches the product with the lowest SHOCD among those with BARCD1
 * "4901". searchPdshom with an empty cond matches every product, because each pattern becomes
 * '%%'.
 */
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

    /**
     * 0 AS SELFLG supplies the selection flag that NykYtiListRec needs, so each row starts
     * unselected; as LiveData, the list is queried again whenever NYKYTI changes.
     */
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
        // All four tables are emptied before any insert inside one transaction, so a failing
        // insert, such as a duplicate TOKCD or SHOCD key under the default abort strategy, rolls
        // back to the old masters.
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

    // 商品検索（商品コード・商品名・バーコードの一部）
    @Query("SELECT * FROM PDSHOM WHERE SHOCD LIKE '%' || :cond || '%' OR SHONM LIKE '%' || :cond || '%' OR BARCD1 LIKE '%' || :cond || '%' OR BARCD2 LIKE '%' || :cond || '%' ORDER BY SHOCD")
    suspend fun searchPdshom(cond: String): List<PDSHOM>

    // 検品予定の見出し
    @Query("SELECT * FROM NYKYTI WHERE GYMNO = :gymno AND REGNO = :regno ORDER BY ROWID LIMIT 1")
    suspend fun getNykyti(gymno: String, regno: String): NYKYTI?

    // 検品予定の明細（概要画面: 商品名・指示数・検品数）
    @Query("SELECT M.ROWID, M.SHOCD, IFNULL(P.SHONM, '') AS SHONM, M.PREQTY, M.CHKQTY FROM NYKYTIMEI M LEFT JOIN PDSHOM P ON P.SHOCD = M.SHOCD WHERE M.GYMNO = :gymno AND M.REGNO = :regno ORDER BY M.ROWID")
    fun getKenpinMeiList(gymno: String, regno: String): LiveData<List<KenpinMeiRec>>

    // 検品する商品の明細行
    @Query("SELECT * FROM NYKYTIMEI WHERE GYMNO = :gymno AND REGNO = :regno AND SHOCD = :shocd ORDER BY ROWID LIMIT 1")
    suspend fun getKenpinMei(gymno: String, regno: String, shocd: String): NYKYTIMEI?

    @Query("UPDATE NYKYTIMEI SET CHKQTY = :chkqty WHERE ROWID = :rowid")
    suspend fun updateChkqty(rowid: Int, chkqty: Int)

    /**
     * Removes each unsent row for that product in that plan, whatever its ROWID.
     */
    @Query("DELETE FROM SNDDAT WHERE GYMNO = :gymno AND REGNO = :regno AND SHOCD = :shocd")
    suspend fun deleteKenpinSNDDAT(gymno: String, regno: String, shocd: String)

    // 検品数の更新: 明細の検品数と、その商品の未送信データ（予定・商品ごとに１行）を置き換える
    @Transaction
    suspend fun updateKenpin(rowid: Int, chkqty: Int, row: SNDDAT) {
        // Delete then insert keeps one SNDDAT row per GYMNO, REGNO and SHOCD for rows written
        // here: recording 3 and then 5 for one product leaves a single row holding 5, not two
        // rows. The transaction keeps the detail count and that row in step.
        updateChkqty(rowid, chkqty)
        deleteKenpinSNDDAT(row.GYMNO, row.REGNO, row.SHOCD)
        insertSNDDAT(row)
    }

    // ---- 送信・削除（SendDataClass, DeleteDataClass） ----

    // 未送信データのある業務番号
    @Query("SELECT DISTINCT GYMNO FROM SNDDAT")
    suspend fun getSndDatGymno(): List<String>

    /**
     * Rows come back in insertion order by ROWID; an empty list matches nothing.
     */
    @Query("SELECT * FROM SNDDAT WHERE GYMNO IN (:gymno) ORDER BY ROWID")
    suspend fun getSndDat(gymno: List<String>): List<SNDDAT>

    /**
     * Deleting by the same list used for getSndDat clears what was read, provided nothing was
     * added between the two calls.
     */
    @Query("DELETE FROM SNDDAT WHERE GYMNO IN (:gymno)")
    suspend fun deleteSndDat(gymno: List<String>)
}
