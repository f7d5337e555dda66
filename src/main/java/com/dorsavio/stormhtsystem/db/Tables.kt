package com.dorsavio.stormhtsystem.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 取引先マスタ */
@Entity(tableName = "TOKSK")
data class TOKSK(
    @PrimaryKey val TOKCD: String,
    val TOKNM: String
)

/** 商品マスタ（BARCD1:上段 BARCD2:下段） */
@Entity(tableName = "PDSHOM")
data class PDSHOM(
    @PrimaryKey val SHOCD: String,
    val BARCD1: String,
    val BARCD2: String,
    val SHONM: String,
    val TANKA: String
)

/** 検品予定（GYMNO 11:仕入入荷 21:移動入荷 31:出荷） */
@Entity(tableName = "NYKYTI")
data class NYKYTI(
    @PrimaryKey(autoGenerate = true) val ROWID: Int = 0,
    val GYMNO: String,
    val OWNCD1: String,
    val OWNCD2: String,
    val REGNO: String,
    val YTIDATE: String,
    val AITSKCD: String,
    val AITSKNM: String,
    val CFMFLG: String
)

/** 検品予定明細（PREQTY:指示数 CHKQTY:検品数） */
@Entity(tableName = "NYKYTIMEI")
data class NYKYTIMEI(
    @PrimaryKey(autoGenerate = true) val ROWID: Int = 0,
    val GYMNO: String,
    val REGNO: String,
    val SHOCD: String,
    val PREQTY: Int,
    val CHKQTY: Int = 0
)

/**
 * 未送信データ（登録した商品と検品数）。GYMNO ごとに送信・削除する。
 * NUM1-3 は入力した数値（項目名は業務による。NUM3 が数量）
 */
@Entity(tableName = "SNDDAT")
data class SNDDAT(
    @PrimaryKey(autoGenerate = true) val ROWID: Int = 0,
    val GYMNO: String,
    val REGNO: String,
    val TNTCD: String,
    val SDATE: String,
    val AITSKCD: String,
    val SHOCD: String,
    val BARCD1: String,
    val BARCD2: String,
    val NUM1: String,
    val NUM2: String,
    val NUM3: String
)

/** 検品予定一覧の行（SELFLG は画面での選択） */
data class NykYtiListRec(
    val ROWID: Int,
    val REGNO: String,
    val YTIDATE: String,
    val AITSKNM: String,
    val CFMFLG: String,
    var SELFLG: Int
)

/** 検品予定明細の行（概要画面: SHONM は商品マスタから） */
data class KenpinMeiRec(
    val ROWID: Int,
    val SHOCD: String,
    val SHONM: String,
    val PREQTY: Int,
    val CHKQTY: Int
)
