/*
 * Header entry for the registration businesses: it validates the worker code, a yyyyMMdd date and
 * the partner code, stores them in the shared external variables and opens ShohinRegistClass. The
 * business code chooses the title and whether a partner is asked for; aitskLabel holds that choice
 * and later drives both the partner row's visibility and the master lookup in nextProcess. On
 * return, onResume shows and clears the result message left in RSPSNKMSG.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.databinding.ActivitySetSagyosyaBinding
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.runBlocking

/**
 * 作業者入力画面（登録業務 12, 22, 32, 4, 5, 6 の見出し）: 作業者・日付・相手先を入れて商品登録へ進む。
 * 商品登録から戻ると、その結果メッセージを出して次の登録を待つ
 */
class SetSagyosyaClass : AppCompatActivity() {

    lateinit var VibService: Vibrator

    private lateinit var binding: ActivitySetSagyosyaBinding

    val myApp = StormHTApplication.getInstance()

    val cmnProc = CmnProc()

    private val className: String = this.javaClass.simpleName

    private val myDBViewModel by viewModels<myDBViewModel> {
        myDBViewModelFactory((application as StormHTApplication).repository)
    }

    // 相手先の項目名（相手先を入れない業務は空）
    private var aitskLabel = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[" + className + "." + methodName + "] " + "作業者入力 " + "開始.")
        binding = ActivitySetSagyosyaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator

        // Codes not listed leave the title unchanged and aitskLabel empty, so no partner is asked
        // for.
        when (myApp.appExtVar.GYMNO) {
            "12" -> {
                // With 仕入先指定 off, business 12 keeps aitskLabel empty and asks for no supplier.
                title = getString(R.string.G12Title)
                // 仕入先は仕入先指定のときだけ入れる
                if (myApp.appEnv.FGSRSK) aitskLabel = "仕入先"
            }
            "22" -> {
                title = getString(R.string.G22Title)
                aitskLabel = "出庫元"
            }
            "32" -> {
                title = getString(R.string.G32Title)
                aitskLabel = "出荷先"
            }
            "4" -> title = getString(R.string.G4Title)
            "5" -> {
                title = getString(R.string.G5Title)
                aitskLabel = "移動先"
            }
            "6" -> {
                title = getString(R.string.G6Title)
                aitskLabel = "売上先"
            }
        }

        // 作業者は「作業者の使用」のときだけ入れる
        binding.rowTNTCD.visibility = if (myApp.appEnv.FGSUSE) View.VISIBLE else View.GONE
        // Fields start from the shared variables, so entering again after product registration
        // shows the previous worker and date; ifEmpty fills today's date only when no date is
        // stored yet.
        binding.textTNTCD.setText(myApp.appExtVar.TNTCD)
        // 日付（初期値は今日）
        binding.textSDATE.setText(myApp.appExtVar.SDATE.ifEmpty { LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) })
        binding.rowAITSK.visibility = if (aitskLabel != "") View.VISIBLE else View.GONE
        binding.labelAITSK.text = aitskLabel

        //画面下部パネル
        //終了押下
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_logout_24, 0, 0)
        binding.funcPanel1.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            finish()
        }
        binding.funcPanel2.isEnabled = false
        binding.funcPanel3.isEnabled = false

        //次へ押下（商品登録へ）
        binding.funcPanel4.text = "次へ"
        binding.funcPanel4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_checkbox, 0, 0)
        binding.funcPanel4.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            nextProcess()
        }
    }

    override fun onResume() {
        super.onResume()
        // 商品登録の結果を出す
        binding.textMessage.text = myApp.appExtVar.RSPSNKMSG
        myApp.appExtVar.RSPSNKMSG = ""
        hideSystemUI()
    }

    /**
     * 入力をチェックして外部変数に入れ、商品登録へ進む
     */
    private fun nextProcess() {
        val tntcd = binding.textTNTCD.text.toString().trim()
        val sdate = binding.textSDATE.text.toString().trim()
        val aitskcd = binding.textAITSKCD.text.toString().trim()
        // Checks run in the order worker, date, partner, and the first failure shows its message
        // and returns before any shared variable is changed.
        if (myApp.appEnv.FGSUSE && tntcd == "") {
            message("作業者が入力されていません。")
            return
        }
        try {
            // Only a string that parses as yyyyMMdd passes; blank input or an impossible month
            // throws DateTimeParseException.
            LocalDate.parse(sdate, DateTimeFormatter.BASIC_ISO_DATE)
        } catch (e: DateTimeParseException) {
            message("日付が正しくありません。")
            return
        }
        // 相手先は受信した取引先マスタにあるコードだけ
        var aitsknm = ""
        if (aitskLabel != "") {
            // runBlocking waits for the master lookup; a code with no row returns null and stops
            // here with the field's label in the message.
            val toksk = runBlocking { myDBViewModel.getToksk(aitskcd) }
            if (toksk == null) {
                binding.textAITSKNM.text = ""
                message(aitskLabel + "が登録されていません。")
                return
            }
            aitsknm = toksk.TOKNM
            binding.textAITSKNM.text = aitsknm
        }
        // Unused fields are stored as empty strings, so rows built later by ShohinRegistClass
        // carry no worker or partner left from an earlier entry.
        myApp.appExtVar.TNTCD = if (myApp.appEnv.FGSUSE) tntcd else ""
        myApp.appExtVar.SDATE = sdate
        myApp.appExtVar.AITSKCD1 = if (aitskLabel != "") aitskcd else ""
        myApp.appExtVar.AITSKNM = aitsknm
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[$className.$methodName] 作業者:$tntcd 日付:$sdate 相手先:$aitskcd.")

        val intent = Intent(this, ShohinRegistClass::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun message(msg: String) {
        // The callback passed to msgbox hides the system bars again.
        cmnProc.msgbox(this, "確認", msg) {
            hideSystemUI()
        }
    }

    //　システムUI非表示
    internal fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
