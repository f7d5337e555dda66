/*
 * Turns the unsent rows of one business into a CSV file, uploads it over FTP, then deletes those
 * rows and the file. The file's path is written to the preferences and the application field
 * before the upload and cleared only after it succeeds, so a failed upload leaves it pending, and
 * sendDataProcess sends any pending file before writing a new one. The companion holds the
 * button-to-business table, the button map and the enable rule that DeleteDataClass also uses.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.common.FtpIO
import com.dorsavio.stormhtsystem.common.PrefIO
import com.dorsavio.stormhtsystem.databinding.ActivitySendBinding
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * データ送信画面: 業務ごとの未送信データを CSV ファイル（UTF-8、見出しなし）にして FTP サーバへ送る。
 * 送信中のファイルは check_send_file_path に残し（送信待ち）、送れたら消す。送れなければ次の送信で送り直す
 */
class SendDataClass : AppCompatActivity() {

    lateinit var VibService: Vibrator

    lateinit var binding: ActivitySendBinding

    val myApp = StormHTApplication.getInstance()

    val cmnProc = CmnProc()


    private val className: String = this.javaClass.simpleName

    // 処理中表示用ダイアログ
    val progressDialog: ProgressDialog = ProgressDialog.newInstance(1, "送信中･･･")

    private val viewModel: myDBViewModel by ViewModelLazy(myDBViewModel::class, ViewModelStoreProvider(this), InitialDataViewModelFactoryProvider(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "送信"
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator
        binding.textMessage.text = "送信する業務を選んで下さい。"

        //業務ボタン押下
        binding.bizButton11.setOnClickListener(BizButton11ClickListener(this, binding.bizButton11))
        binding.bizButton12.setOnClickListener(BizButton12ClickListener(this, binding.bizButton12))
        binding.bizButton21.setOnClickListener(BizButton21ClickListener(this, binding.bizButton21))
        binding.bizButton31.setOnClickListener(BizButton31ClickListener(this, binding.bizButton31))
        binding.bizButton41.setOnClickListener(BizButton41ClickListener(this, binding.bizButton41))
        binding.bizButton51.setOnClickListener(BizButton51ClickListener(this, binding.bizButton51))

        //終了押下
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_logout_24, 0, 0)
        binding.funcPanel1.setOnClickListener(CloseClickListener(this))
        binding.funcPanel2.isEnabled = false
        binding.funcPanel3.isEnabled = false
        binding.funcPanel4.isEnabled = false

        lifecycleScope.launch { btnEnable() }
    }

    // 未送信データのある業務のボタンを押せるようにする
    suspend fun initialData() {
        enableBizButtons(binding, viewModel.getSndDatGymno())
    }

    fun bizButtonEvent(btnNo: Int) {
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        if (cmnProc.chkRapidtap(VibService)) return
        // getValue throws for an unknown number; all six button keys exist in BUSINESSES.
        val business = BUSINESSES.getValue(btnNo)
        lifecycleScope.launch {
            // Any exception while sending becomes the failure message; since sendFile deletes
            // nothing until its upload returns, the rows and the pending path remain for the next
            // attempt.
            val message = try {
                ftpwait(btnNo, business.dataName)
                "${business.label}のデータを送信しました。"
            } catch (e: Exception) {
                Log.d("debugTag", "[$className.$methodName] 送信失敗 $e")
                "送信できませんでした。\n${e.message}"
            }
            btnEnable()
            binding.textMessage.text = message
            cmnProc.msgbox(this@SendDataClass, "送信", message) { }
        }
    }

    // 送信処理（IO スレッドで呼ばれる）。送れなかったファイルがあれば先にそれを送り直す
    suspend fun sendDataProcess(btnNo: Int, dataName: String) {
        val pending = myApp.appCheckSendFilePath
        if (pending.isNotEmpty()) {
            val business = BUSINESSES.values.first { it.isFileOf(pending) }
            // first throws when no business's dataName prefixes the pending file name; names made
            // by writeSendFile always start with one of them.
            sendFile(File(pending), business.gymno)
            // 送り直したのがこの業務のファイルなら、その業務のデータはそれで全部
            if (business.dataName == dataName) return
        }
        // Example: with a pending SHKGYM file, pressing 仕入入荷 resends that file and deletes 出荷's
        // rows, then writes and sends a new SIRNYK file; pressing 出荷 itself returns after the
        // resend.
        sendFile(writeSendFile(btnNo, dataName), BUSINESSES.getValue(btnNo).gymno)
    }

    // 業務の未送信データをファイルに書き、送信待ちにする
    private suspend fun writeSendFile(btnNo: Int, dataName: String): File {
        // Rows are read for every business code in the list, e.g. both 11 and 12 for 仕入入荷, so
        // inspection and registration rows share one file.
        val rows = viewModel.getSndDat(BUSINESSES.getValue(btnNo).gymno)
        val dir = File(filesDir, "send")
        dir.mkdirs()
        val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        // Example name: SIRNYK_<TERMNO>_<yyyyMMddHHmmss>.csv, which isFileOf later matches by its
        // SIRNYK_ prefix.
        val file = File(dir, "${dataName}_${myApp.appEnv.TERMNO}_$date.csv")
        // ROWID を除くテーブルの項目順
        file.writeText(rows.joinToString("") {
            // Each row ends with a newline and rows are joined with no separator, so an empty row
            // list writes an empty file.
            listOf(it.GYMNO, it.REGNO, it.TNTCD, it.SDATE, it.AITSKCD, it.SHOCD, it.BARCD1, it.BARCD2, it.NUM1, it.NUM2, it.NUM3).joinToString(",") + "\n"
        })
        // Recorded before any upload, so if the upload throws the path persists and the next send
        // retries this file.
        setSendFilePath(file.path)
        return file
    }

    // ファイルを送り、送ったデータを消して送信待ちを解く
    private suspend fun sendFile(file: File, gymno: List<String>) {
        // If the upload throws, none of the following steps run.
        FtpIO().let { io -> io.connect(myApp) { ftp -> io.upload(ftp, file.name, file) } }
        viewModel.deleteSndDat(gymno)
        setSendFilePath("")
        file.delete()
    }

    private fun setSendFilePath(path: String) = setSendFilePath(this, path)

    // 送信ボタンの業務（dataName: 送信ファイル名の頭 label: 業務名 gymno: 業務番号）
    class Business(val dataName: String, val label: String, val gymno: List<String>) {
        // 送信ファイル（dataName_端末番号_日時.csv）がこの業務のものか
        fun isFileOf(path: String) = File(path).name.startsWith(dataName + "_")
    }

    /**
     * BUSINESSES keys are the main menu's button numbers, and each business lists the business
     * codes whose rows it sends, e.g. button 21 covers 31 and 32.
     */
    companion object {
        // 業務ボタン（送信・削除画面）
        fun bizButtons(binding: ActivitySendBinding) = mapOf(11 to binding.bizButton11, 12 to binding.bizButton12,
            21 to binding.bizButton21, 31 to binding.bizButton31, 41 to binding.bizButton41, 51 to binding.bizButton51)

        // 未送信データのある業務のボタンを押せるようにする（送信・削除画面）
        fun enableBizButtons(binding: ActivitySendBinding, gymno: List<String>) {
            for ((btnNo, button) in bizButtons(binding)) {
                // Example: if only code 12 has rows, button 11 (codes 11 and 12) is enabled and
                // the other five are disabled.
                button.isEnabled = BUSINESSES.getValue(btnNo).gymno.any { it in gymno }
            }
        }

        // 送信待ちのファイル（check_send_file_path）を設定・解除する
        fun setSendFilePath(ctx: Context, path: String) {
            // Written to both the preferences and the application field so the persisted and
            // in-memory values agree; an empty path means nothing is pending, which
            // sendDataProcess checks with isNotEmpty.
            PrefIO().writeSettingS(ctx, "check_send_file_path", path)
            StormHTApplication.getInstance().appCheckSendFilePath = path
        }

        // ボタン番号（メインメニューと同じ）ごとの業務
        val BUSINESSES = mapOf(
            11 to Business("SIRNYK", "仕入入荷", listOf("11", "12")),
            12 to Business("IDONYK", "移動入荷", listOf("21", "22")),
            21 to Business("SHKGYM", "出荷", listOf("31", "32")),
            31 to Business("TANGYM", "棚卸", listOf("4")),
            41 to Business("IDOSHP", "移動", listOf("5")),
            51 to Business("URIAGE", "売上", listOf("6"))
        )
    }
}
