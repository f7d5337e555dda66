/*
 * Downloads four master CSV files over FTP, parses each into row objects and hands all four lists
 * to the repository's replaceMasters in one call. Download, parsing and the database write run on
 * the IO dispatcher inside one try block, so a connection error, a missing column or a bad number
 * ends in the failure message. Because all parsing finishes before replaceMasters is called, such
 * a parse error leaves the stored masters as they were. A progress dialog covers the work and is
 * dismissed before the result goes to the message line and a message box.
 */
package com.dorsavio.stormhtsystem.activity

import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.common.FtpIO
import com.dorsavio.stormhtsystem.databinding.ActivityRecieveBinding
import com.dorsavio.stormhtsystem.db.NYKYTI
import com.dorsavio.stormhtsystem.db.NYKYTIMEI
import com.dorsavio.stormhtsystem.db.PDSHOM
import com.dorsavio.stormhtsystem.db.TOKSK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * マスタ受信画面: FTP サーバから各マスタの CSV（UTF-8、見出しなし）を受け取り、全件置き換える
 */
class RecieveDataClass : AppCompatActivity() {

    lateinit var VibService: Vibrator

    private lateinit var binding: ActivityRecieveBinding

    val myApp = StormHTApplication.getInstance()

    val cmnProc = CmnProc()

    private val className: String = this.javaClass.simpleName

    // 処理中表示用ダイアログ
    private val progressDialog: ProgressDialog = ProgressDialog.newInstance(1, "受信中･･･")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecieveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "受信"
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator
        binding.textMessage.text = "マスターデータを受信します。"

        //終了押下
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_logout_24, 0, 0)
        binding.funcPanel1.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            finish()
        }
        binding.funcPanel2.isEnabled = false
        binding.funcPanel3.isEnabled = false

        //受信押下
        binding.funcPanel4.text = "受信"
        binding.funcPanel4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_file_download_24, 0, 0)
        binding.funcPanel4.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            recieveData()
        }
    }

    private fun recieveData() {
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        progressDialog.show(supportFragmentManager, "progress")
        lifecycleScope.launch {
            val message = try {
                withContext(Dispatchers.IO) {
                    // All four files are fetched inside one connection; the result maps each name
                    // in MASTER_FILES to its downloaded text, so rows never looks up a missing
                    // key.
                    val files = FtpIO().let { io ->
                        io.connect(myApp) { ftp -> MASTER_FILES.associateWith { io.download(ftp, it) } }
                    }
                    val toksk = rows(files, "TOKSK.csv").map { TOKSK(it[0], it[1]) }
                    val pdshom = rows(files, "PDSHOM.csv").map { PDSHOM(it[0], it[1], it[2], it[3], it[4]) }
                    val nykyti = rows(files, "NYKYTI.csv").map { NYKYTI(0, it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7]) }
                    // The quantity column must parse as an integer, otherwise toInt throws and the
                    // whole receive fails with that message; the leading 0 in NYKYTI and NYKYTIMEI
                    // fills the first constructor field ahead of the CSV columns. Only partners,
                    // products and schedules are counted in the success message.
                    val nykytimei = rows(files, "NYKYTIMEI.csv").map { NYKYTIMEI(0, it[0], it[1], it[2], it[3].toInt()) }
                    (application as StormHTApplication).repository.replaceMasters(toksk, pdshom, nykyti, nykytimei)
                    "受信しました。\n取引先 ${toksk.size}件 商品 ${pdshom.size}件 予定 ${nykyti.size}件"
                }
            } catch (e: Exception) {
                Log.d("debugTag", "[$className.$methodName] 受信失敗 $e")
                "受信できませんでした。\n${e.message}"
            }
            progressDialog.dismiss()
            binding.textMessage.text = message
            cmnProc.msgbox(this@RecieveDataClass, "受信", message) { }
        }
    }

    /**
     * Splits on line ends, drops blank lines and strips a trailing carriage return before
     * splitting on commas; for the text "A,B\r\n\n" it returns one row ["A", "B"]. Any row shorter
     * than the indexes used by the callers throws and fails the receive.
     */
    private fun rows(files: Map<String, String>, name: String): List<List<String>> =
        files.getValue(name).lines().filter { it.isNotBlank() }.map { it.trimEnd('\r').split(",") }

    /**
     * MASTER_FILES fixes both which files are downloaded and the names rows is called with.
     */
    companion object {
        // 受信するファイル（テーブルごとに１つ）
        val MASTER_FILES = listOf("TOKSK.csv", "PDSHOM.csv", "NYKYTI.csv", "NYKYTIMEI.csv")
    }
}
