/*
 * Passes each data request from the view model straight to the DAO, with no caching or thread
 * switching. Suspend functions stay suspend, and the two list queries still return LiveData.
 */
package com.dorsavio.stormhtsystem.ui

import com.dorsavio.stormhtsystem.db.CMNDEFDao
import com.dorsavio.stormhtsystem.db.NYKYTI
import com.dorsavio.stormhtsystem.db.NYKYTIMEI
import com.dorsavio.stormhtsystem.db.PDSHOM
import com.dorsavio.stormhtsystem.db.SNDDAT
import com.dorsavio.stormhtsystem.db.TOKSK

/**
 * The DAO is the only data source; each method has the same name and arguments as the DAO call it
 * forwards.
 */
class myDBRepository(private val dao: CMNDEFDao) {
    suspend fun getTokskExist() = dao.getTokskExist()

    fun getKpnYoteiList(gymno: String, owncd0: String, owncd1: String) = dao.getKpnYoteiList(gymno, owncd0, owncd1)

    suspend fun replaceMasters(toksk: List<TOKSK>, pdshom: List<PDSHOM>, nykyti: List<NYKYTI>, nykytimei: List<NYKYTIMEI>) =
        dao.replaceMasters(toksk, pdshom, nykyti, nykytimei)

    // 商品登録・検品
    suspend fun getToksk(tokcd: String) = dao.getToksk(tokcd)

    suspend fun getPdshom(barcd1: String, barcd2: String) = dao.getPdshom(barcd1, barcd2)

    suspend fun insertSNDDAT(row: SNDDAT) = dao.insertSNDDAT(row)

    suspend fun searchPdshom(cond: String) = dao.searchPdshom(cond)

    suspend fun getNykyti(gymno: String, regno: String) = dao.getNykyti(gymno, regno)

    fun getKenpinMeiList(gymno: String, regno: String) = dao.getKenpinMeiList(gymno, regno)

    suspend fun getKenpinMei(gymno: String, regno: String, shocd: String) = dao.getKenpinMei(gymno, regno, shocd)

    /**
     * Goes to the DAO's transactional update, so the detail count and the unsent row change
     * together or not at all.
     */
    suspend fun updateKenpin(rowid: Int, chkqty: Int, row: SNDDAT) = dao.updateKenpin(rowid, chkqty, row)

    suspend fun getSndDatGymno() = dao.getSndDatGymno()

    suspend fun getSndDat(gymno: List<String>) = dao.getSndDat(gymno)

    suspend fun deleteSndDat(gymno: List<String>) = dao.deleteSndDat(gymno)
}
