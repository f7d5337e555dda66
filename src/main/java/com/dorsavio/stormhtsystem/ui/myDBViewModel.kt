/*
 * Exposes the repository's queries to the screens, along with the factory that builds the view
 * model around its repository. Suspend functions must be called from a coroutine, while the
 * LiveData lists are observed directly.
 */
package com.dorsavio.stormhtsystem.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorsavio.stormhtsystem.db.KenpinMeiRec
import com.dorsavio.stormhtsystem.db.NYKYTI
import com.dorsavio.stormhtsystem.db.NYKYTIMEI
import com.dorsavio.stormhtsystem.db.NykYtiListRec
import com.dorsavio.stormhtsystem.db.PDSHOM
import com.dorsavio.stormhtsystem.db.TOKSK
import com.dorsavio.stormhtsystem.db.SNDDAT

/**
 * Keeps no state of its own; each result comes straight from the repository, so screens using it
 * see the database as it currently stands.
 */
class myDBViewModel(private val repository: myDBRepository) : ViewModel() {
    // 取引先マスタの有無（マスタ受信済みか）
    suspend fun getTokskExist(): Boolean = repository.getTokskExist()

    // 検品予定一覧
    fun getKpnYoteiList(gymno: String, owncd0: String, owncd1: String): LiveData<List<NykYtiListRec>> =
        repository.getKpnYoteiList(gymno, owncd0, owncd1)

    // 取引先（相手先チェック）
    suspend fun getToksk(tokcd: String): TOKSK? = repository.getToksk(tokcd)

    // 商品（バーコード上段・下段）
    suspend fun getPdshom(barcd1: String, barcd2: String): PDSHOM? = repository.getPdshom(barcd1, barcd2)

    // 商品登録
    suspend fun insertSNDDAT(row: SNDDAT) = repository.insertSNDDAT(row)

    // 検品予定の見出しと明細
    suspend fun getNykyti(gymno: String, regno: String): NYKYTI? = repository.getNykyti(gymno, regno)

    /**
     * Room reruns this query when NYKYTIMEI or PDSHOM change, so the overview refreshes after
     * updateKenpin without another call.
     */
    fun getKenpinMeiList(gymno: String, regno: String): LiveData<List<KenpinMeiRec>> = repository.getKenpinMeiList(gymno, regno)

    suspend fun getKenpinMei(gymno: String, regno: String, shocd: String): NYKYTIMEI? = repository.getKenpinMei(gymno, regno, shocd)

    // 検品数の更新
    suspend fun updateKenpin(rowid: Int, chkqty: Int, row: SNDDAT) = repository.updateKenpin(rowid, chkqty, row)

    // 未送信データのある業務番号
    suspend fun getSndDatGymno(): List<String> = repository.getSndDatGymno()

    // 未送信データ（業務番号の一覧で）
    suspend fun getSndDat(gymno: List<String>): List<SNDDAT> = repository.getSndDat(gymno)

    /**
     * An empty list deletes nothing.
     */
    suspend fun deleteSndDat(gymno: List<String>) = repository.deleteSndDat(gymno)
}

/**
 * Needed because the view model takes a constructor argument, which the default factory cannot
 * supply.
 */
class myDBViewModelFactory(private val repository: myDBRepository) : ViewModelProvider.Factory {
    /**
     * create returns a myDBViewModel for any modelClass; the suppression covers the unchecked cast
     * to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = myDBViewModel(repository) as T
}
