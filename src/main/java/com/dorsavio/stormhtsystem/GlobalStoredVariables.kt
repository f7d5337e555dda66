package com.dorsavio.stormhtsystem

/**
 * 外部変数（業務の状態）: 画面から画面へ引き継ぐ。MainMenu.onStart ごとに初期化される
 */
class GlobalStoredVariables {
    var GYMNO = ""          // 業務番号
    var REGNO = ""          // 指示番号
    var BARCD1 = ""         // バーコード（上段）
    var BARCD2 = ""         // バーコード（下段）
    var TNTCD = ""          // 作業者コード
    var SDATE = ""
    var DDATE = ""
    var CFMFLG = ""         // 確定フラグ
    var TORKBNCD = ""       // 取引区分コード
    var TORKBNNM = ""       // 取引区分名
    var AITSKCD1 = ""       // 相手先コード
    var AITSKCD2 = ""
    var AITSKNM = ""        // 相手先名
    var AITSKNMS1 = ""
    var AITSKNMS2 = ""
    var PREQTY = 0          // 指示数
    var CHKQTY = 0          // 検品数
    var TDATE = ""
    var TANANO = ""         // 棚番
    var ROWID = 0
    var RSPSNKMSG = ""      // 処理結果メッセージ
    var GDLATE = 0
    var LATEKBN = ""
    var PACKNO = ""         // パッキンNo
    var SNDDTFLG = false    // 送信データフラグ
}
