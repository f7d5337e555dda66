package com.dorsavio.stormhtsystem.ui

import com.dorsavio.stormhtsystem.db.CMNDEFDao

class myDBRepository(private val dao: CMNDEFDao) {
    suspend fun getTokskExist() = dao.getTokskExist()

    fun getKpnYoteiList(gymno: String, owncd0: String, owncd1: String) = dao.getKpnYoteiList(gymno, owncd0, owncd1)
}
