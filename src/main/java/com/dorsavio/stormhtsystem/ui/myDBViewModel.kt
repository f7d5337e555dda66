package com.dorsavio.stormhtsystem.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorsavio.stormhtsystem.db.NykYtiListRec

class myDBViewModel(private val repository: myDBRepository) : ViewModel() {
    // 取引先マスタの有無（マスタ受信済みか）
    suspend fun getTokskExist(): Boolean = repository.getTokskExist()

    // 検品予定一覧
    fun getKpnYoteiList(gymno: String, owncd0: String, owncd1: String): LiveData<List<NykYtiListRec>> =
        repository.getKpnYoteiList(gymno, owncd0, owncd1)
}

class myDBViewModelFactory(private val repository: myDBRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = myDBViewModel(repository) as T
}
