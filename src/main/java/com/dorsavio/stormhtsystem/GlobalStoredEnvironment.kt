package com.dorsavio.stormhtsystem

/**
 * 環境変数（設定値）: MainMenu.loadSystemSetting が onStart ごとに設定から読み込む
 */
class GlobalStoredEnvironment {
    // メニュー
    var SIRNYK = false      // 仕入入荷
    var SIRKPN = false      // 仕入入荷(検品)
    var IDONYK = false      // 移動入荷
    var IDOKPN = false      // 移動入荷(検品)
    var SHKGYM = false      // 出荷
    var SHKKPN = false      // 出荷(検品)
    var TANGYM = false      // 棚卸
    var IDOSHP = false      // 移動
    var URIAGE = false      // 売上

    // 端末
    var FGBUZZ = false      // ブザー音
    var FGVIBR = false      // バイブレーション
    var TERMNO = 0          // 端末番号
    var DEFNUM = 0          // 数値デフォルト

    // バーコード
    var BCDJAN = false      // JAN13
    var BCD39O = false      // CODE39CDあり
    var BCD39X = false      // CODE39CDなし
    var BCD128 = false      // CODE128
    var BCDITF = false      // ITF
    var DANSUU = 0          // 段数

    // 運用規制
    var FGKPN1 = false      // 指示数以外の完了
    var FGSRSK = false      // 仕入先指定
    var FGGBKA = false      // 仕入原価表示
    var FGPCNO = false      // パッキンNo使用
    var FGOFRT = false      // オフ率使用
    var FGSUSE = false      // 作業者の使用
    var FGPSSW = false      // 出荷時にP/S区分の指定を行う

    // 表示・FTP
    var DSPREFFIRSTLINE = 0 // 照会画面 1段目
    var FTPMOD = 0          // 転送モード（1:アクティブ それ以外:パッシブ）
}
