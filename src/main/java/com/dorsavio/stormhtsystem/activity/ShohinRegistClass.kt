/*
 * Shows a product found by barcode (typed, scanned or picked in the search dialog) and saves it as
 * an unsent row. Scan and search entries end in barcodeEntered, which sets the shared
 * BARCD1/BARCD2, calls dispShohin, then dispKenpin and suryoCheck for the inspection businesses
 * 11, 21 and 31, and moves focus to the number field the business edits first. Scans arrive on the
 * reader's thread and are handed to the UI thread by scanDataProcess, while isScanProcessing and
 * the stored dialogFragment keep new scans and searches out until an error alert is answered.
 * ShohinRegist and SuryoUpdate build SNDDAT rows from the shared header variables and the master's
 * barcodes.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.DialogInterface
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.AlertDialogFragmentEx
import com.dorsavio.stormhtsystem.common.AppBarcodeManager
import com.dorsavio.stormhtsystem.common.BarcodeType
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.common.SelectShohinDialog
import com.dorsavio.stormhtsystem.common.SelectShohinViewModel
import com.dorsavio.stormhtsystem.databinding.ActivityShohinRegistBinding
import com.dorsavio.stormhtsystem.db.NYKYTIMEI
import com.dorsavio.stormhtsystem.db.PDSHOM
import com.dorsavio.stormhtsystem.db.SNDDAT
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking

/**
 * 商品登録画面: バーコード（入力・スキャン・商品検索）で商品を出し、数値を入れて登録する。
 * 登録業務（12, 22, 32, 4, 5, 6）は１商品ごとに未送信データへ１行追加して戻る。
 * 検品業務（11, 21, 31）は選んだ予定の明細の検品数を更新し、その商品の未送信データ（１行）を置き換えて戻る
 */
class ShohinRegistClass : AppCompatActivity() {

    companion object {
        /**
         * Request code given to SelectShohinDialog; the chosen product comes back through
         * selectShohinViewModel rather than an activity result.
         */
        private const val REQUEST_SELECT_SHOHIN = 10011
    }

    internal lateinit var vibService: Vibrator

    internal lateinit var binding: ActivityShohinRegistBinding

    internal val myApp = StormHTApplication.getInstance()

    internal val cmnProc = CmnProc()

    private val className: String = this.javaClass.simpleName

    /**
     * A 100 ms one-shot vibration at the default amplitude, played by errorBeepVib.
     */
    private val vibrationEffect: VibrationEffect = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)

    private val myDBViewModel by viewModels<myDBViewModel> {
        myDBViewModelFactory((application as StormHTApplication).repository)
    }

    // 商品検索ダイアログと共有（選んだ商品を受け取る）
    private val selectShohinViewModel: SelectShohinViewModel by viewModels()

    // スキャン処理中フラグ（オンの間は読取・入力を受け付けない）
    @Volatile
    internal var isScanProcessing = false

    // 表示中のダイアログ（OK で null に戻す）
    internal var dialogFragment: DialogFragment? = null

    // 商品表示中フラグ
    internal var flgUPDStts = false

    // 表示中の商品のバーコード（上段・下段）
    internal var gPreBARCD1 = ""
    /**
     * Both barcodes come from the master record, not from the input fields, and go into every
     * saved row; dispShohin empties them when no product is found.
     */
    internal var gPreBARCD2 = ""

    internal var ProgressID = 0

    // 数値項目の名前（業務による）
    internal var gNumFldNm1 = ""
    internal var gNumFldNm2 = ""
    internal var gNumFldNm3 = ""

    // 入力した検品数
    internal val gQuantity: String
        get() = binding.textNumber3.text.toString()

    // 表示中の商品
    private var shohin: PDSHOM? = null

    // 検品する予定明細（検品業務）
    private var kenpinMei: NYKYTIMEI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[" + className + "." + methodName + "] " + "商品登録 " + "開始.")
        binding = ActivityShohinRegistBinding.inflate(layoutInflater)
        setContentView(binding.root)
        vibService = getSystemService(VIBRATOR_SERVICE) as Vibrator

        when (myApp.appExtVar.GYMNO) {
            "11" -> {
                title = getString(R.string.G11Title)
                setNumFldNm("指示数", "検品済数", "検品数")
            }
            "21" -> {
                title = getString(R.string.G21Title)
                setNumFldNm("指示数", "検品済数", "検品数")
            }
            "31" -> {
                title = getString(R.string.G31Title)
                setNumFldNm("指示数", "検品済数", "検品数")
            }
            "12" -> {
                title = getString(R.string.G12Title)
                setNumFldNm("原価", "売価", "数量")
            }
            "22" -> {
                title = getString(R.string.G22Title)
                setNumFldNm("原価", "売価", "数量")
            }
            "32" -> {
                title = getString(R.string.G32Title)
                setNumFldNm("出荷単価", "売価", "数量")
            }
            "4" -> {
                title = getString(R.string.G4Title)
                setNumFldNm("原価", "売価", "数量")
            }
            "5" -> {
                title = getString(R.string.G5Title)
                setNumFldNm("原価", "売価", "数量")
            }
            "6" -> {
                title = getString(R.string.G6Title)
                setNumFldNm("単価", "売価", "数量")
            }
        }
        binding.textAITSKNM.text = myApp.appExtVar.AITSKNM
        // 検品の指示数・検品済数は表示だけ
        if (isKenpin()) {
            binding.textNumber1b.isEnabled = false
            binding.textNumber2b.isEnabled = false
        }

        // バーコード入力（完了・次へで商品を出す）
        binding.textBARCD1b.setOnEditorActionListener(
            ShohinRegistEditorActionListener(this, getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
        )

        //画面下部パネル
        //終了押下（登録せずに戻る）
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_logout_24, 0, 0)
        binding.funcPanel1.setOnClickListener {
            if (cmnProc.chkRapidtap(vibService)) return@setOnClickListener
            finish()
        }
        binding.funcPanel2.isEnabled = false

        //検索押下（商品検索）
        binding.funcPanel3.text = "検索"
        binding.funcPanel3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_upc_scan, 0, 0)
        binding.funcPanel3.setOnClickListener {
            if (cmnProc.chkRapidtap(vibService)) return@setOnClickListener
            if (isScanProcessing || dialogFragment != null) return@setOnClickListener
            SelectShohinDialog.newInstance(REQUEST_SELECT_SHOHIN).show(supportFragmentManager, "SelectShohinDialog")
        }
        // 検索で選んだ商品は、そのバーコードを入れたときと同じに出す
        selectShohinViewModel.dialogResult.observe(this) { result ->
            val item = selectShohinViewModel.selectedItem
            // Only an Ok result with a selected item fills both barcode fields and runs the same
            // lookup as a scan.
            if (result == SelectShohinViewModel.DialogResult.Ok && item != null) {
                binding.textBARCD1b.setText(item.BARCD1)
                binding.textBARCD2b.setText(item.BARCD2)
                barcodeEntered(item.BARCD1, item.BARCD2)
            }
        }

        //登録押下
        binding.funcPanel4.text = "登録"
        binding.funcPanel4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_checkbox, 0, 0)
        binding.funcPanel4.setOnClickListener(ShohinRegistSaveListener(this))
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // 商品登録向けの読取設定とリスナー（前面にいる間だけ）
        AppBarcodeManager.configureShohinRegist()
        // The listener is added on every resume and removed in onPause, so the reader delivers to
        // this screen only while it is in front.
        AppBarcodeManager.addListener(ShohinRegistEventListener(this))
        // With an alert still open on resume, the trigger key stays off.
        if (dialogFragment == null) AppBarcodeManager.enableTriggerKey()
    }

    override fun onPause() {
        super.onPause()
        AppBarcodeManager.disableTriggerKey()
        AppBarcodeManager.stopScan()
        AppBarcodeManager.removeListener()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    private fun setNumFldNm(nm1: String, nm2: String, nm3: String) {
        gNumFldNm1 = nm1
        gNumFldNm2 = nm2
        gNumFldNm3 = nm3
        binding.labelNumber1.text = nm1
        binding.labelNumber2.text = nm2
        binding.labelNumber3.text = nm3
    }

    /**
     * 商品表示中にバーコードを入れ直したとき: 空なら表示中の商品のバーコードに戻す（-1）、それ以外は新しく探す（0）
     */
    internal fun preSaveContorol(): Int {
        // Only the upper barcode field is checked after trimming: blank or spaces give -1, any
        // other text gives 0.
        return if (binding.textBARCD1b.text.toString().trim() == "") -1 else 0
    }

    /**
     * 外部変数 BARCD1/BARCD2 の商品を商品マスタから出す。ないときはメッセージを出して false
     */
    internal fun dispShohin(): Boolean {
        val barcd1 = myApp.appExtVar.BARCD1
        val barcd2 = myApp.appExtVar.BARCD2
        // runBlocking waits on the UI thread for the master lookup by both barcodes.
        val rec = runBlocking { myDBViewModel.getPdshom(barcd1, barcd2) }
        if (rec == null) {
            shohin = null
            kenpinMei = null
            gPreBARCD1 = ""
            gPreBARCD2 = ""
            binding.textSHONM.text = ""
            binding.textNumber1b.setText("")
            binding.textNumber2b.setText("")
            binding.textNumber3.setText("")
            // The barcodes are joined by a space and trimmed, so a missing lower code leaves no
            // trailing space in the message.
            showAlert(10001, "商品が登録されていません。\n" + (barcd1 + " " + barcd2).trim(), ShohinRegistDialogClickListener1(this))
            return false
        }
        shohin = rec
        gPreBARCD1 = rec.BARCD1
        gPreBARCD2 = rec.BARCD2
        // Writing the master's barcodes back replaces what was typed or scanned with the stored
        // values.
        binding.textBARCD1b.setText(rec.BARCD1)
        binding.textBARCD2b.setText(rec.BARCD2)
        binding.textSHONM.text = rec.SHONM
        // For inspection the number fields are left for dispKenpin and suryoCheck to fill.
        if (!isKenpin()) {
            // 単価は商品マスタから（変更できる）
            binding.textNumber1b.setText(rec.TANKA)
            binding.textNumber2b.setText("")
            binding.textNumber3.setText("")
        }
        return true
    }

    /**
     * 表示中の商品の検品予定明細（外部変数 GYMNO, REGNO の予定）を出す。予定にない商品はメッセージを出して false。
     * 登録業務は予定がないので true
     */
    internal fun dispKenpin(): Boolean {
        if (!isKenpin()) return true
        // With no product shown there is nothing to match, so it returns false without an alert.
        val rec = shohin ?: return false
        val mei = runBlocking { myDBViewModel.getKenpinMei(myApp.appExtVar.GYMNO, myApp.appExtVar.REGNO, rec.SHOCD) }
        kenpinMei = mei
        if (mei == null) {
            // 予定にない商品は検品しない
            flgUPDStts = false
            binding.textNumber1b.setText("")
            binding.textNumber2b.setText("")
            binding.textNumber3.setText("")
            showAlert(10002, "予定にない商品です。\n" + rec.SHONM, ShohinRegistDialogClickListener2(this))
            return false
        }
        binding.textNumber1b.setText(mei.PREQTY.toString())
        binding.textNumber2b.setText(mei.CHKQTY.toString())
        binding.textNumber3.setText("")
        return true
    }

    /**
     * 数量チェック（検品業務）: 指示数と検品済数を比べ、残りを検品数に出す。
     * 指示数以外の完了（FGKPN1）がオフなら検品数は残りに決まり（変えられない）、残りがなければ検品済みと知らせる
     */
    internal fun suryoCheck() {
        if (!isKenpin()) return
        // No schedule line, e.g. after a failed product lookup, leaves nothing to check.
        val mei = kenpinMei ?: return
        val rest = mei.PREQTY - mei.CHKQTY
        // Example with FGKPN1 off: PREQTY 10 and CHKQTY 4 give rest 6, so the field shows 6 and is
        // locked; PREQTY 5 and CHKQTY 5 give rest 0 and the 検品済み alert.
        if (!myApp.appEnv.FGKPN1 && rest <= 0) {
            binding.textNumber3.setText("")
            binding.textNumber3.isEnabled = false
            showAlert(10003, "検品済みです。\n" + binding.textSHONM.text, ShohinRegistDialogClickListener3(this))
            return
        }
        // With FGKPN1 on, a rest of 0 or less leaves the field empty and editable, so counts
        // beyond the plan can be entered.
        binding.textNumber3.setText(if (rest > 0) rest.toString() else "")
        binding.textNumber3.isEnabled = myApp.appEnv.FGKPN1
    }

    /**
     * 検品数を更新する: 明細の検品数に入力した検品数を足し、その商品の未送信データ（１行）をその数で置き換える
     */
    internal fun SuryoUpdate() {
        val mei = kenpinMei ?: return
        val rec = shohin ?: return
        // The entry is added to the stored count, and text that is not an integer counts as 0.
        // Example: CHKQTY 4 and entry 6 give 10, saved both in the detail line and as NUM3, so
        // NUM3 holds the running total rather than this entry.
        val chkqty = mei.CHKQTY + (gQuantity.trim().toIntOrNull() ?: 0)
        val row = SNDDAT(
            GYMNO = myApp.appExtVar.GYMNO,
            REGNO = myApp.appExtVar.REGNO,
            TNTCD = myApp.appExtVar.TNTCD,
            SDATE = myApp.appExtVar.SDATE,
            AITSKCD = myApp.appExtVar.AITSKCD1,
            SHOCD = rec.SHOCD,
            BARCD1 = gPreBARCD1,
            BARCD2 = gPreBARCD2,
            NUM1 = mei.PREQTY.toString(),
            NUM2 = "",
            NUM3 = chkqty.toString()
        )
        // The detail line is identified by mei.ROWID; runBlocking waits on the calling thread
        // until the update returns.
        runBlocking { myDBViewModel.updateKenpin(mei.ROWID, chkqty, row) }
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[$className.$methodName] 検品 予定:${row.REGNO} 商品:${row.SHOCD} 検品数:$chkqty/${mei.PREQTY}.")
    }

    /**
     * 表示中の商品を未送信データに１行登録する
     */
    internal fun ShohinRegist() {
        val rec = shohin ?: return
        // NUM1 to NUM3 are the trimmed text of the three fields, so a blank field is saved as an
        // empty string.
        val row = SNDDAT(
            GYMNO = myApp.appExtVar.GYMNO,
            REGNO = myApp.appExtVar.REGNO,
            TNTCD = myApp.appExtVar.TNTCD,
            SDATE = myApp.appExtVar.SDATE,
            AITSKCD = myApp.appExtVar.AITSKCD1,
            SHOCD = rec.SHOCD,
            BARCD1 = gPreBARCD1,
            BARCD2 = gPreBARCD2,
            NUM1 = binding.textNumber1b.text.toString().trim(),
            NUM2 = binding.textNumber2b.text.toString().trim(),
            NUM3 = binding.textNumber3.text.toString().trim()
        )
        runBlocking { myDBViewModel.insertSNDDAT(row) }
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[$className.$methodName] 登録 業務:${row.GYMNO} 商品:${row.SHOCD} 数量:${row.NUM3}.")
    }

    /**
     * スキャンしたバーコードを入れる。最初のコードは上書き、２つ目は追加する。
     * 読取スレッドから呼ばれるので、画面の処理は UI スレッドで行い終わるまで待つ
     */
    internal fun scanDataProcess(data: String, type: Int, isOverwrite: Boolean) {
        // The reader thread blocks on the latch until setScanData has run on the UI thread;
        // countDown in finally releases it even when setScanData throws.
        val done = CountDownLatch(1)
        runOnUiThread {
            try {
                setScanData(data, type, isOverwrite)
            } finally {
                done.countDown()
            }
        }
        done.await()
    }

    private fun setScanData(data: String, type: Int, isOverwrite: Boolean) {
        var scanData = data.trim()
        // Example: the 12-digit "123456789012" becomes "0123456789012"; codes of 13 or more
        // characters are left unchanged.
        if (type == BarcodeType.UPC_A.id && scanData.length < 13) {
            // UPC-A は先頭を０で埋めて13桁にする
            scanData = "000000000000$scanData".takeLast(13)
        }
        // 段数２で段識別コード（上段・下段）があれば２段: 下段の識別コードで始まるコードは下段
        val multi = myApp.appEnv.DANSUU == 2 && myApp.appEnvBCDID[0] != "" && myApp.appEnvBCDID[1] != ""
        // An overwrite scan clears both fields, so a new pair never mixes with the previous
        // product's codes.
        if (isOverwrite) {
            binding.textBARCD1b.setText("")
            binding.textBARCD2b.setText("")
        }
        // Only the lower identifier decides placement; the upper one just has to be non-empty for
        // two tiers to apply.
        if (multi && scanData.startsWith(myApp.appEnvBCDID[1])) {
            binding.textBARCD2b.setText(scanData)
        } else {
            binding.textBARCD1b.setText(scanData)
        }
        // ２段は２つ目のコードが揃ってから探す
        if (!(multi && isOverwrite)) {
            // Example with two tiers: the first, overwriting scan fills one field and skips the
            // lookup; the second scan adds the other code and triggers it.
            barcodeEntered(binding.textBARCD1b.text.toString(), binding.textBARCD2b.text.toString())
        }
        // ダイアログ表示中でなければ次の読取を受け付ける
        if (dialogFragment == null) {
            // When an alert was opened during the lookup, the flag stays set and the trigger stays
            // off, so scans wait for the alert to be answered.
            isScanProcessing = false
            AppBarcodeManager.enableTriggerKey()
        }
    }

    /**
     * バーコード（上段・下段）の商品を出す（入力と同じ順: 商品、検品予定、数量チェック）
     */
    private fun barcodeEntered(barcd1: String, barcd2: String) {
        // Unlocked first because suryoCheck may have locked it for the previous product.
        binding.textNumber3.isEnabled = true
        myApp.appExtVar.BARCD1 = barcd1
        myApp.appExtVar.BARCD2 = barcd2
        // The shared BARCD values are read by dispShohin and emptied again before suryoCheck.
        flgUPDStts = dispShohin()
        var flgKPSearch = true
        if (flgUPDStts) {
            // dispKenpin runs only for a found product; after a miss flgKPSearch stays true, and
            // suryoCheck then returns early because dispShohin cleared kenpinMei.
            flgKPSearch = dispKenpin()
        }
        myApp.appExtVar.BARCD1 = ""
        myApp.appExtVar.BARCD2 = ""
        if (flgKPSearch) {
            suryoCheck()
        }
        // Focus goes to the field the business edits first: the count for inspection and 22, 4, 5;
        // the cost or unit price for 12 and 32; the selling price for 6.
        when (myApp.appExtVar.GYMNO) {
            "11", "21", "31", "22", "4", "5" -> binding.textNumber3.requestFocus()
            "12", "32" -> binding.textNumber1b.requestFocus()
            "6" -> binding.textNumber2b.requestFocus()
        }
    }

    /**
     * Inspection businesses are 11, 21 and 31; every other code is handled as registration.
     */
    private fun isKenpin(): Boolean = myApp.appExtVar.GYMNO == "11" || myApp.appExtVar.GYMNO == "21" || myApp.appExtVar.GYMNO == "31"

    /**
     * エラーのお知らせ（OK で listener が読取を再開する）
     */
    private fun showAlert(requestCode: Int, message: String, listener: DialogInterface.OnClickListener) {
        // OK is passed in the fifth argument, and the given listener is attached with
        // setOnNegativeListener.
        val dialog = AlertDialogFragmentEx.newInstance(requestCode, getString(R.string.Information), message,
            null, getString(R.string.Ok), null)
        dialog.setOnNegativeListener(listener)
        dialog.show(supportFragmentManager, "AlertDialog")
        // タグ付きのダイアログを保持して、OK まで読取と入力を止める
        AppBarcodeManager.disableTriggerKey()
        // Keeping the dialog here makes the search button, onResume and setScanData hold back
        // input until dialogFragment is cleared.
        dialogFragment = dialog
        errorBeepVib()
    }

    //　システムUI非表示
    internal fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    internal fun hideSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root view's window token, so the keyboard is hidden whichever field has focus.
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    internal fun errorBeepVib() {
        // Vibration and beep follow the FGVIBR and FGBUZZ settings; any exception from either is
        // caught and ignored, so the caller carries on.
        try {
            if (myApp.appEnv.FGVIBR) {
                vibService.vibrate(vibrationEffect)
            }
            if (myApp.appEnv.FGBUZZ) cmnProc.beepErrorSingle()
        } catch (e: Exception) {
        }
    }
}
